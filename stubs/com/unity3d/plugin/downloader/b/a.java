// Replacement for the Unity downloader plugin's HTTP client: registers RequestInterceptor and writes requests as curl commands.
package com.unity3d.plugin.downloader.b;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;

public final class a extends DefaultHttpClient {
    // the curl-logging configuration; null while curl logging is off
    e f;

    public a() {
        addRequestInterceptor(new RequestInterceptor(this, (byte) 0));
    }

    static String access$1700(HttpUriRequest request) {
        StringBuilder curl = new StringBuilder("curl -X ").append(request.getMethod());
        for (Header header : request.getAllHeaders()) {
            curl.append(" --header \"").append(header.getName()).append(": ").append(header.getValue()).append('"');
        }
        // the client hands interceptors a wrapper whose URI is relative: the original holds the full one
        HttpRequest original = request instanceof RequestWrapper ? ((RequestWrapper) request).getOriginal() : request;
        return curl.append(" \"").append(((HttpUriRequest) original).getURI()).append('"').toString();
    }
}
