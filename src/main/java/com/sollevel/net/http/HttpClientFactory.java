/*
 * Creates a new HTTP client or builder on every call and keeps no state between calls; only the
 * ServiceHttpClient builder is static, so the other methods need a factory instance.
 */
package com.sollevel.net.http;

import app.net.OMHttpClient;

/**
 *  Creates HTTP clients based on the required client type.
 */
public final class HttpClientFactory {
    public static ServiceHttpClient.Builder getIpassHttpClientBuilder() {
        return new ServiceHttpClient.Builder();
    }

    public OMHttpClient getApacheInstance (String userAgent) {
        return new OMHttpClient(null, userAgent);
    }

    /**
     * Works like the one-argument form, but also passes the given method list to the client.
     */
    public OMHttpClient getApacheInstance (String userAgent , String[] supportedMethodList) {
        return new OMHttpClient(null, userAgent, supportedMethodList);
    }
    public AsyncHttpClient getURLConnectionInstance() {
        return new AsyncHttpClient();
    }
}
