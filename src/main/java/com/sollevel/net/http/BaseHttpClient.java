/*
 * Turns the state of an OMHttpClient subclass into an HttpResponse and posts it once to an Android
 * handler. getHttpResponse reads the mapped status code, body, exception message and redirect
 * target from the subclass. Codes below zero or from 400 up become failures that carry a
 * Throwable; other codes get the stored headers copied in. onResponsehandler then picks message
 * type 1 or 2, and dispatchResult sends it and clears the handler, so one handler receives one
 * result. The setters just record timeout and redirect values.
 */
package com.sollevel.net.http;

import android.os.Message;

import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Represents HTTP client
 */
public class BaseHttpClient {

    // Setting this flag true makes the client follow http redirects.
    protected boolean followHttpRedirects = false;

    /**
     * Receives at most one result per setHandler call, because dispatchResult nulls it after
     * sending.
     */
    protected AsyncResponseHandler handler;

    /**
     * Headers copied into successful responses; when null, no headers are copied.
     */
    protected Header[] headers;


    /**
     * Informs handler of the result of an HTTP request
     *
     * @param responseCode Message type sent to the handler (1 = success, 2 = error)
     * @param response Response passed to the handler
     */
    private void dispatchResult(int responseCode, HttpResponse response) {
        // Sending and then clearing the handler makes a second dispatch a no-op until setHandler
        // supplies a new one.
        if (handler != null) {
            Message notify = handler.obtainMessage();
            notify.what = responseCode;
            // arg1 is always -1 here; the result travels in what and obj.
            notify.arg1 = -1;
            notify.obj = response;
            handler.sendMessage(notify);
            handler = null;
        }
    }

    private void fillResponse(int code, String contentData, HttpResponse response) {
        if (response != null) {
            // Setting response code
            response.setResponseCode(code);
            // Setting HTTP body
            response.setResponseBody(contentData);
        }
    }

    /**
     * Groups header values by exact name in arrival order, so two Set-Cookie headers become one
     * key with a two-item list. Null entries are skipped, and the map is only set on the response
     * once a non-null header is seen.
     */
    private void copyHeaders(Header[] apacheHeaderFields, HttpResponse response) {
        if (apacheHeaderFields != null) {
            Map<String, List<String>> headerFields
                    = new HashMap<String, List<String>>();
            for (int i = 0; i < apacheHeaderFields.length; i++) {
                Header header = apacheHeaderFields[i];
                if (header != null) {
                    String name = header.getName();
                    String value = header.getValue();
                    List<String> values = headerFields.get(name);
                    if (values == null) {
                        values = new ArrayList<String>();
                        headerFields.put(name, values);
                    }
                    values.add(value);
                    response.setHeaderFields(headerFields);
                }
            }
        }
    }

    /**
     * Returns null when this object is not an OMHttpClient.
     */
    public HttpResponse getHttpResponse(OMHttpRequest httpRequest) {

        HttpResponse response = null;

        if (this instanceof OMHttpClient) {

            OMHttpClient client = (OMHttpClient) this;

            int responseCode = client.getMappedStatusCode();
            String body = client.getResponseData();

            response = new HttpResponse(httpRequest.getRequestUrl());

            // Example: 404 or -1 take this branch and get a Throwable built from the client's
            // exception message but no headers; 200 or 302 take the other branch.
            if (responseCode < 0 || responseCode >= 400) {
                fillResponse(responseCode, body, response);
                response.setThrowable(new Exception(client.getExceptionMessage()));
            } else {
                // Fill the response
                fillResponse(responseCode, body, response);
                // Copy the stored headers into the response
                copyHeaders(headers, response);
            }

            // The redirect target is recorded whatever the status code.
            if (client.isFollowHtmlRedirect()) {
                response.setRedirectUrl(client.getTargetUri());
            }
        }
        return response;
    }

    /**
     * Builds the response for the given request and dispatches it to the handler.
     * Only applies when this client is an OMHttpClient.
     * @param httpRequest The request that was sent
     */
    protected void onResponsehandler(final OMHttpRequest httpRequest) {
        // Locking on this, together with dispatchResult clearing the handler, keeps two threads
        // from both delivering a result to the same handler.
        synchronized (this) {
            if (handler != null) {
                if (this instanceof OMHttpClient) {

                    final HttpResponse response  = getHttpResponse(httpRequest);
                    final int responseCode = response.getResponseCode();

                    // Uses the same failure test as getHttpResponse, so a response carrying a
                    // Throwable always goes out as message 2.
                    if (responseCode < 0 || responseCode >= 400) {
                        // Notify handler of a failure
                        dispatchResult(2, response);
                    } else {
                        // Notify handler of success
                        dispatchResult(1, response);
                    }
                }
            }
        }
    }

    /**
     * If true, redirects are followed automatically
     * @param followHttpRedirects
     */
    public void setFollowHttpRedirects(boolean followHttpRedirects) {
        this.followHttpRedirects = followHttpRedirects;
    }

    /**
     * Set response handler
     * @param handler
     */
    protected void setHandler(AsyncResponseHandler handler) {
        // A null argument is ignored, so this cannot clear the handler.
        if (handler != null) {
            this.handler = handler;
        }
    }

    protected int connectTimeout = 20 * 1000;

    protected int readTimeout = 20 * 1000;

    /**
     * Set connect timeout
     * @param connectTimeout
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Set read timeout
     * @param readTimeout
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
