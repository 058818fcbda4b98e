/*
 * Wraps OkHttp for sync and async GET and POST calls that produce this package's HttpResponse. The
 * nested Builder gathers settings, and the constructor turns them into a stored
 * OkHttpClient.Builder. Every execute builds a fresh OkHttpClient from that builder, optionally
 * evicting pooled connections first. prepareRequest sets the URL, numeric tag and headers; on a
 * bad URL or header it reports an error response instead of sending. buildResponse turns either an
 * OkHttp Response or an IOException into an HttpResponse, which postSync returns directly and
 * ResponseCallback hands to the listener for async calls.
 */
package com.sollevel.net.http;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A simple HTTP client wrapper around OkHttp.
 */
public class ServiceHttpClient {
    /**
     * Rebuilt on each execute; evictConnections reads the pool from it.
     */
    private OkHttpClient okHttpClient;
    /**
     * Holds the timeouts, redirect policy and socket setup for every client built from it.
     */
    private final OkHttpClient.Builder builder;

    private final boolean logRequest;
    private final boolean logResponse;
    /**
     * Replaced by each async call; prepareRequest also reports errors to whatever listener is
     * stored here.
     */
    private HttpResponseListener responseListener;
    /**
     * When true, every execute evicts all pooled connections before sending.
     */
    private final boolean closeConnectionPool;

    /**
     * Timeout values are in seconds. When secure is false the builder comes from
     * buildTrustAllBuilder, the only place protocols is used; otherwise only the socket factory is
     * passed on.
     */
    private ServiceHttpClient(SocketFactory socketFactory,
                            boolean followRedirects,
                            String[] protocols,
                            boolean secure,
                            int connectTimeout,
                            int readTimeout,
                            boolean logRequest,
                            boolean logResponse,
                            boolean closeConnectionPool) {
        this.logRequest = logRequest;
        this.logResponse = logResponse;
        this.closeConnectionPool = closeConnectionPool;

        builder = secure ? OkHttpUtil.getInstance().buildBuilder(socketFactory)
                : OkHttpUtil.getInstance().buildTrustAllBuilder(null, socketFactory, protocols);

        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS)
               .readTimeout(readTimeout, TimeUnit.SECONDS)
               .followRedirects(followRedirects);
    }

    /**
     * Bridges OkHttp's callback thread to the listener. Both outcomes go through buildResponse, so
     * failures arrive as an HttpResponse with a Throwable rather than as exceptions.
     */
    private static class ResponseCallback implements Callback {
        private ServiceHttpClient serviceClient;
        private final HttpResponseListener listener;

        public ResponseCallback(ServiceHttpClient serviceClient) {
            this.serviceClient = serviceClient;
            // Copies the listener now, so a later async call that replaces the client's field does
            // not redirect this call's result.
            this.listener = serviceClient != null ? serviceClient.responseListener : null;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (serviceClient != null && listener != null) {
                HttpResponse response = serviceClient.buildResponse(call.request().url().toString(), call, null, e);
                listener.onResponse(response);
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (serviceClient != null && listener != null) {
                HttpResponse result = serviceClient.buildResponse(call.request().url().toString(), call, response, null);
                listener.onResponse(result);
            }
        }
    }

    /**
     * Only an Integer tag, which prepareRequest sets when the id is not -1, yields a real id;
     * untagged calls and other tag types give -1.
     */
    private int getRequestTag(Call call) {
        Object requestId = call.request().tag();

        if ((requestId != null) && (requestId instanceof Integer)) {
            return (int)requestId;
        }

        return -1;
    }

    /**
     * Carries only the URL and a Throwable with the exception's message; the code, headers and
     * body stay unset.
     */
    private HttpResponse createErrorResponse(String url, Exception e) {
        HttpResponse response = new HttpResponse(url);
        response.setThrowable(new Throwable(e.getMessage()));
        return response;
    }

    /**
     * Expects either apiResponse or ex. With a response it records the code, the headers as a
     * multimap and the body; with an exception it records only the message as a Throwable. Every
     * built response is logged.
     */
    private HttpResponse buildResponse(String url, Call call, Response apiResponse, Exception ex) {
        HttpResponse response = new HttpResponse(url);
        response.setRequestId(getRequestTag(call));

        if (apiResponse != null) {
            // Setting response code
            response.setResponseCode(apiResponse.code());

            // Copy the headers
            Headers okHeaders = apiResponse.headers();
            if (okHeaders != null) {
                response.setHeaderFields(okHeaders.toMultimap());
            }

            // readBody consumes the body, so the body can be read only once, here.
            response.setResponseBody(readBody(apiResponse));
        }

        if (ex != null) {
            response.setThrowable(new Throwable(ex.getMessage()));
        }

        logResponseDetails(response);

        return response;
    }

    /**
     * Fills the caller's builder in place. OkHttp throws IllegalArgumentException for an
     * unparseable URL or an invalid header name or value. That exception becomes ok = false plus
     * an error response, which also goes to the listener stored by the latest async call, if any.
     */
    private PreparedRequest prepareRequest(int requestId, String url, String userAgent, HttpHeaders headers, Request.Builder builder) {
        HttpResponse errorResponse;
        boolean success;

        try {
            builder.url(url);

            // -1 is the no-id marker, matching the -1 that getRequestTag returns for untagged
            // calls.
            if (requestId != -1) {
                builder.tag(requestId);
            }

            // Create OkHttp headers
            Headers.Builder headersBuilder = new Headers.Builder();

            // Add the user agent if one was given
            if (!StringUtils.isNullOrEmpty(userAgent)) {
                headersBuilder.add("User-Agent", userAgent);
            }

            if (headers != null) {
                // Get the header fields and convert into okHttpHeaders
                for (Map.Entry<String, List<String>> entry : headers.getHeaders().entrySet()) {
                    // Adds each value of a multi-valued header separately, so Accept -> [a, b]
                    // sends two Accept lines.
                    for (String string : entry.getValue()) {
                        headersBuilder.add(entry.getKey(), string);
                    }
                }
            }

            // Replaces any headers already on the builder with the set built here, so User-Agent
            // comes first.
            builder.headers(headersBuilder.build());
            success = true;
            errorResponse = null;
        } catch (IllegalArgumentException e) {
            errorResponse = createErrorResponse(url, e);
            if (responseListener != null) {
                responseListener.onResponse(errorResponse);
            }
            Logger.error("SMC.iPassHttpClient", e.getMessage());
            success = false;
        }

        return new PreparedRequest(builder, errorResponse, success);
    }

    /**
     * Returns null when there is no body or reading it fails; the failure is logged, not thrown.
     */
    private String readBody(Response apiResponse) {
        final ResponseBody body = apiResponse.body();
        String stringBody = null;

        // Read the whole body into a string
        if (body != null) {
            try {
                stringBody = body.string();
            } catch (IOException e) {
                Logger.error("SMC.iPassHttpClient", e.getMessage());
            }
        }

        return stringBody;
    }

    /**
     * Errors while evicting are logged and swallowed, so the request still goes out.
     */
    private void evictConnections() {
        try {
            ConnectionPool connectionPool = okHttpClient.connectionPool();
            if (connectionPool != null) {
                Logger.info("SMC.iPassHttpClient", "connection count:", connectionPool.connectionCount());
                connectionPool.evictAll();
                Logger.info("SMC.iPassHttpClient", "after evict, connection count:", connectionPool.connectionCount());
            }
        } catch (Exception e) {
            Logger.error("SMC.iPassHttpClient", "Exception:", e.getMessage());
        }
    }

    private void logResponseDetails(HttpResponse response) {
        // The success or failure summary is always logged; the full response text only when
        // logResponse is on.
        Logger.info("SMC.iPassHttpClient", String.format("%s received response for %s",
                response.isSuccess() ? "Successful" : "Failure", response.getURL()));
        if (logResponse) {
            Logger.info("SMC.iPassHttpClient", String.format("Response : %s", response.toString()));
        }
    }

    private void executeAsync(Request request) {
        logRequestDetails(request);

        // A new client per call picks up the builder's settings as they are now.
        okHttpClient = builder.build();

        if (closeConnectionPool) {
            evictConnections();
        }

        // Returns at once; the result reaches the listener later, on an OkHttp worker thread.
        okHttpClient.newCall(request).enqueue(new ResponseCallback(this));
    }

    private HttpResponse executeSync(Request request) {
        Response apiResponse = null;
        Exception exception = null;
        Call call = null;

        okHttpClient = builder.build();

        if (closeConnectionPool) {
            evictConnections();
        }

        try {
            logRequestDetails(request);

            call = okHttpClient.newCall(request);
            // Blocks until a response arrives or an IOException such as a timeout occurs; that
            // exception becomes the response's Throwable instead of propagating.
            apiResponse = call.execute();
        } catch (IOException e) {
            exception = e;
            Logger.error("SMC.iPassHttpClient", e.getMessage());
        }

        return buildResponse(request.url().toString(), call, apiResponse, exception);
    }

    private void logRequestDetails(Request request) {
        if (logRequest) {
            Logger.info("SMC.iPassHttpClient", String.format("Request : %s", request.toString()));
        }
    }

    /**
     * Submit a get request.
     * @param id The ID to be associated with the request.
     * @param url The URL.
     * @param userAgent The user agent string.
     * @param headers Additional header information.
     * @param responseListener The response listener.
     */
    public void getAsync(int id, final String url,
                        final String userAgent,
                        final HttpHeaders headers,
                        final HttpResponseListener responseListener) {

        // Async calls need a listener; without one nothing is sent.
        if (responseListener == null) {
            Logger.error("SMC.iPassHttpClient", "Callback cannot be null for async requests");
            return;
        }
        // Stored before preparing so that a preparation error also reaches this listener.
        this.responseListener = responseListener;

        Request.Builder builder = new Request.Builder();
        PreparedRequest preparedRequest = prepareRequest(id, url, userAgent, headers, builder);

        // When preparation failed, the listener has already been told, so nothing more is done.
        if (preparedRequest.ok) {
            builder.get();
            try {
                // Runtime errors while building or enqueueing are only logged; the listener then
                // hears nothing.
                executeAsync(builder.build());
            } catch (Exception e) {
                Logger.error("SMC.iPassHttpClient", e.getMessage());
            }
        }
    }

    /**
     * Submit a get request.
     * @param id The ID to be associated with the request.
     * @param url The URL.
     * @param userAgent The user agent string.
     * @param responseListener The response listener.
     */
    public void getAsync(int id, final String url,
                         final String userAgent,
                         final HttpResponseListener responseListener) {

        // null headers means only the User-Agent, if one is given, is sent.
        getAsync(id, url, userAgent, null, responseListener);
    }

    /**
     * Submit a get request.
     * @param url The URL.
     * @param userAgent The user agent string.
     * @param headers Additional header information.
     * @param responseListener The response listener.
     */
    public void getAsync(final String url, final String userAgent,
                         final HttpHeaders headers,
                         final HttpResponseListener responseListener) {

        // -1 leaves the request untagged, so its response carries id -1.
        getAsync(-1 /*request Id*/, url, userAgent, headers, responseListener);
    }

    /**
     * Submit a get request.
     * @param url The URL.
     * @param userAgent The user agent string.
     * @param responseListener The response listener.
     */
    public void getAsync(final String url, final String userAgent,
                         final HttpResponseListener responseListener) {

        getAsync(url, userAgent, null, responseListener);
    }

    /**
     * Submit a post request.
     * @param id The ID to be associated with the request.
     * @param url The URL.
     * @param body The body of the request.
     * @param mediaType The media type e.g. "application/xml".
     * @param userAgent The user agent string.
     * @param headers Additional header information.
     * @param responseListener The response listener.
     */
    public void postAsync(int id, final String url,
                          final String body,
                          final String mediaType,
                          final String userAgent,
                          final HttpHeaders headers,
                          final HttpResponseListener responseListener) {

        if (responseListener == null) {
            Logger.error("SMC.iPassHttpClient", "Callback cannot be null for async requests");
            return;
        }
        this.responseListener = responseListener;

        Request.Builder builder = new Request.Builder();
        PreparedRequest preparedRequest = prepareRequest(id, url, userAgent, headers, builder);

        if (preparedRequest.ok) {
            // body and mediaType go straight to RequestBody.create, and OkHttp parses the media
            // type string.
            builder.post(RequestBody.create(MediaType.parse(mediaType), body));

            try {
                executeAsync(builder.build());
            } catch (Exception e) {
                Logger.error("SMC.iPassHttpClient", e.getMessage());
            }
        }
    }

    /**
     * Returns a response synchronously
     * @param id The ID to be associated with the request.
     * @param url The URL.
     * @param body The body of the request.
     * @param mediaType The media type e.g. "application/xml".
     * @param userAgent The user agent string.
     * @param headers Additional header information.
     * @return The response.
     */
    public HttpResponse postSync(final int id, final String url,
                                 final String body,
                                 final String mediaType,
                                 final String userAgent,
                                 final HttpHeaders headers) {

        // Needs no listener, because it returns the response. There are three outcomes: the built
        // response; an error response when building or executing throws; or the preparation error
        // response when the URL or headers were rejected.
        Request.Builder builder = new Request.Builder();
        PreparedRequest preparedRequest = prepareRequest(id, url, userAgent, headers, builder);

        if (preparedRequest.ok) {
            builder.post(RequestBody.create(MediaType.parse(mediaType), body));

            try {
                return executeSync(builder.build());
            } catch (Exception e) {
                Logger.error("SMC.iPassHttpClient", e.getMessage());
                return createErrorResponse(url, e);
            }
        }

        // Only reached when preparation failed, so this is the error response from prepareRequest.
        return preparedRequest.response;
    }

    /**
     * Result of prepareRequest: ok says whether sending may go ahead, and response holds the error
     * when it may not.
     */
    private static class PreparedRequest {
        HttpResponse response;
        boolean ok;

        private PreparedRequest(Request.Builder builder, HttpResponse response, boolean ok) {
            this.response = response;
            this.ok = ok;
        }
    }

    /**
     * Defaults are no redirects, both logs on, 20-second connect and read timeouts, no socket
     * factory and no eviction. The two create methods differ only in the secure flag.
     */
    public static class Builder {
        private boolean followRedirects = false;
        private String[] protocols;
        private boolean logRequest = true;
        private boolean logResponse = true;
        private int connectTimeoutSeconds = 20;
        private int readTimeoutSeconds = 20;
        private SocketFactory socketFactory = null;
        private boolean closeConnectionPool = false;

        /**
         * Creates an HTTP client
         * @return The client.
         */
        public ServiceHttpClient createIpassHttpClient() {
            // secure is true here, so the constructor uses buildBuilder.
            return new ServiceHttpClient(socketFactory, followRedirects, protocols, true, connectTimeoutSeconds, readTimeoutSeconds,
                    logRequest, logResponse, closeConnectionPool);
        }

        /**
         * true makes every request from the built client evict pooled connections first.
         */
        public Builder setCloseConnectionPool(boolean close) {
            closeConnectionPool = close;
            return this;
        }

        /**
         * Creates an HTTP client which bypasses certificate checks
         * @return The client.
         */
        public ServiceHttpClient createUnsafeIpassHttpClient() {
            // secure is false here, so the constructor takes the buildTrustAllBuilder branch.
            return new ServiceHttpClient(socketFactory, followRedirects, protocols, false, connectTimeoutSeconds, readTimeoutSeconds,
                    logRequest, logResponse, closeConnectionPool);
        }

        /**
         * @param seconds Set the number of seconds to wait to connect to the server.
         * @return This object to help build.
         */
        public Builder setConnectionTimeout(int seconds) {
            // The value is in seconds, not milliseconds, so 30 means a 30-second connect timeout.
            connectTimeoutSeconds = seconds;
            return this;
        }

        /**
         * @param followRedirects True to follow redirects and false otherwise.
         * @return This object to help build.
         */
        public Builder setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        /**
         * @param doLog True to log the request and false otherwise.
         * @return This object to help build.
         */
        public Builder setLogRequest(boolean doLog) {
            logRequest = doLog;
            return this;
        }

        /**
         * @param doLog True to log the response and false otherwise.
         * @return This object to help build.
         */
        public Builder setLogResponse(boolean doLog) {
            logResponse = doLog;
            return this;
        }

        public Builder setReadTimeout(int readTimeoutSeconds) {
            // Also in seconds.
            this.readTimeoutSeconds = readTimeoutSeconds;
            return this;
        }

        public Builder setSocketFactory(SocketFactory factory) {
            // null is the default and is passed on to OkHttpUtil either way.
            socketFactory = factory;
            return this;
        }
    }
}
