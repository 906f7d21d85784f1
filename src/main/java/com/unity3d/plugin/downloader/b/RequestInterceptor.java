package com.unity3d.plugin.downloader.b;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class RequestInterceptor implements HttpRequestInterceptor {
    final a owner;

    private RequestInterceptor(a owner) {
        this.owner = owner;
    }

    RequestInterceptor(a owner, byte unused) {
        this(owner);
    }
    
    public final void process(HttpRequest request, HttpContext context) {
        e generator = this.owner.f;

        // only URI requests are passed on while the owner's handler is active
        if (generator != null && e.access$1700(generator) && (request instanceof HttpUriRequest)) {
            e.access$1600(generator, a.access$1700((HttpUriRequest) request));
        }
    }
}
