/*
 * Apache HTTP client interceptor that hands outgoing requests to an object held by its owner and
 * leaves the request unchanged.
 */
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
        // The field is read once into a local, so the null check and the later calls all use the
        // same object even if the owner's field changes in between.
        e configuration = this.owner.f;

        // only URI requests are passed on while the owner's handler is active
        if (configuration != null && e.access$1700(configuration) && (request instanceof HttpUriRequest)) {
            e.access$1600(configuration, a.access$1700((HttpUriRequest) request));
        }
    }
}
