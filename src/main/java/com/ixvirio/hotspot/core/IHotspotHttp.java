package com.ixvirio.hotspot.core;

/**
 * HTTP transport used by HotspotHttp on behalf of the native hotspot library.
 */
public interface IHotspotHttp {

    /**
     * Performs one GET (postData null) or POST request.
     *
     * @return status code, response text, URL and redirect location, or null on failure.
     */
    String[] httpTransaction(String url, boolean followRedirects, boolean disconnect,
            boolean ignoreCertificate, String[] headerNames, String[] headerValues, String postData);

    /**
     * Headers added here are kept until clearAliveCheckHeaders removes them all.
     */
    void addAliveCheckHeader(String name, String value);

    void clearAliveCheckHeaders();
}
