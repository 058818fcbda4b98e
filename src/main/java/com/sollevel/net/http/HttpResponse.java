package com.sollevel.net.http;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

/**
 * Represents an HTTP response. Each HttpResponse corresponds to one request.
 */

public class HttpResponse implements Serializable {

    /**
     * Null until setHeaderFields is called.
     */
    private Map<String, List<String>> mHeaderFields;

    // Response body
    private String mResponseBody;

    // Received response code
    private int mResponseCode = -1;

    /**
     * Stays 0 with the String constructor unless setRequestId is called.
     */
    private int mRequestId;

    private String mResponseMessage;

    // Set when the request failed
    private Throwable mThrowable;

    private final String mUrl;

    private BasicHeader[] apacheHeaders;

    /**
     * method is dereferenced, so a null method throws NullPointerException.
     */
    protected HttpResponse(int requestId, AsyncHttpClient.Method method, String url) {
        this.mRequestId = requestId;
        method.toString();
        this.mUrl = url;
    }

    public HttpResponse(String url) {
        this.mUrl = url;
        System.currentTimeMillis();
    }

    /*package*/ void setStatusCode(int statusCode) {

    }

    /*package*/ void setContentLength(long contentLength) {

    }

    /*package*/ void setBodyStream(InputStream inputStream) {

    }

    /*package*/ void setBody(String string) {

    }

    /*package*/ void setRawHeaders(Map<String, List<String>> headerMap) {

    }

    /*package*/ void setApacheHeaders(BasicHeader[] apacheHeader) {
        apacheHeaders = apacheHeader;
    }

    /*package*/ void setRequestId(int id) {
        mRequestId = id;
    }

    /*package*/ void setElapsedTime(long elapsedTime) {

    }

    /*package*/ void setRequestMethod(String method) {

    }

    /*package*/ void setTimestamp(long timeStamp) {

    }

    /*package*/ void setResponseMessage(String statusMessage) {
        mResponseMessage = statusMessage;
    }

    /*package*/ void setRetryDelay(long retryDelay) {

    }

    /*package*/ void setRedirectUrl(String redirectUrl) {

    }

    /**
     * Return response headers
     * @return Headers
     */
    public BasicHeader[] getApacheHeaders() {
        return apacheHeaders;
    }

    /**
     * Return response header fields as a map
     * @return Map response headers
     */
    public Map<String, List<String>> getHeaderFields() {
        return mHeaderFields;
    }

    /**
     * Return request id
     * @return Request id
     */
    public int getRequestId() {
        return mRequestId;
    }

    /**
     * Return response body
     * @return Response body
     */
    public String getResponseBody() {
        return mResponseBody;
    }

    /**
     * Return an HTTP code received from the server; all redirect codes are reported as 302
     * @return HTTP code
     */
    public int getResponseCode() {
        // 301, 302, 303, 307 and 308 all come back as 302. Any other value is returned unchanged,
        // including the default -1 when no code was ever set.
        switch (mResponseCode) {

            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:

            case 307: // temporary redirect
            case 308: // permanent redirect

                return HttpURLConnection.HTTP_MOVED_TEMP;
        }
        return mResponseCode;
    }

    /**
     * Return an HTTP status message received from the server. E.g. "OK" for 200
     * @return HTTP status message
     */
    public String getResponseMessage() {
        return mResponseMessage;
    }

    /**
     * If not null it means exception occurred through communication dialog with the server
     * @return Exception that has occurred
     */
    public Throwable getThrowable() {
        return mThrowable;
    }

    /**
     * Return end point
     * @return End point
     */
    public String getURL() {
        return mUrl;
    }

    /**
     * In case of no returned exception the response considered to be a successful one
     * @return TRUE if response does not have exception
     */
    public boolean isSuccess() {
        // Depends only on the Throwable, not on the code. A 404 received without an exception
        // counts as success.
        return mThrowable == null;
    }

    /**
     * Set header fields to Map
     * @param headerFields
     */
    public void setHeaderFields(Map<String, List<String>> headerFields) {
        mHeaderFields = headerFields;
    }

    /**
     * Set response body
     * @param responseBody Server response
     */
    public void setResponseBody(String responseBody) {
        mResponseBody = responseBody;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public void setThrowable(Throwable throwable) {
        mThrowable = throwable;
    }

    /**
     * A request id of -1 is left out, while a response built with the String constructor and no
     * setRequestId shows 0. Failures print only the exception message, with no code or body.
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        if (getRequestId() != -1) {
            buffer.append(String.format("RequestID : %s\n", this.getRequestId()));
        }
        if (isSuccess()) {
            buffer.append(String.format("Response code : %s\n", this.getResponseCode()));
            buffer.append(String.format("Response body : %s\n", this.getResponseBody()));
        } else {
            buffer.append(String.format("Exception : %s\n", this.getThrowable().getMessage()));
        }
        return buffer.toString();
    }
}
