/*
 * Sends one HTTP request per call through an Apache DefaultHttpClient, either on a new named
 * thread (run calls sendRequest) or directly on the caller's thread, and keeps the outcome in
 * instance fields that callers read through the getters. Every sendHttpRequest overload stores an
 * OMHttpRequest in requestInfo and then reaches sendRequest, which builds a POST, PUT or GET from
 * the method index, applies queued headers, content type and timeouts, executes it and reads the
 * body unless the status is 404. Failures become negative status codes (-1 general, -2 aborted, -3
 * timeout, -4 SSL). For asynchronous requests the callback and response handler are invoked from
 * sendRequest's finally block. A GET that fails with a ClientProtocolException is retried once
 * through a URLConnection-based client.
 */
package app.net;

import com.sollevel.net.http.AsyncHttpClient;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.BaseHttpClient;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.HttpUtils;
import com.sollevel.util.Constants;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class OMHttpClient extends BaseHttpClient implements Runnable {
    private String userAgent;
    private String targetUri;
    /**
     * Body of the latest response; assigned only when a body is actually read, so a 404 or an
     * error leaves the previous value in place.
     */
    private String responseData;
    private String exceptionMessage;
    /**
     * Holds either the HTTP status of the last response or a negative code set in sendRequest's
     * finally block.
     */
    private int statusCode;
    private boolean stackTraceEnabled = true;
    private boolean aborted = false;
    private boolean timedOut = false;
    /**
     * When true after an IOException, the finally block leaves statusCode unchanged instead of
     * setting -1.
     */
    private boolean connectionReset = false;
    private boolean sslError = false;
    private boolean cookieLogging = false;
    private boolean logUrl = true;
    private boolean logPostData = false;
    private boolean logResponseData = true;
    private boolean followHtmlRedirect = false;
    private static String logTag = "OM.OMHttpClient";
    private static String threadName = logTag;
    private static String contentTypeHeader = "Content-Type";
    private static String defaultContentType = "application/x-www-form-urlencoded";
    private static String acceptEncodingHeader = "Accept-Encoding";
    private static String contentEncodingHeader = "Content-Encoding";
    /**
     * Indexed by OMHttpRequest's request method; index 2 falls into the else branch of sendRequest
     * and is sent as an HttpGet.
     */
    private static String[] requestMethods = {"GET", "POST", "HEAD", "PUT"};
    private String contentType = defaultContentType;
    private OMHttpRequest requestInfo = null;
    /**
     * One client per instance, so its cookie store carries cookies across every request made
     * through this object.
     */
    DefaultHttpClient httpClient = null;
    private String[] tlsProtocols;
    private SslHelper sslHelper;
    /**
     * Queued extra headers; sendRequest removes each entry as it applies it, so they affect only
     * the next request.
     */
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    /**
     * Sent as Accept-Encoding only when it equals exactly "gzip", and only on the GET branch.
     */
    private String acceptEncoding = null;
    /**
     * The request most recently built by sendRequest; getViaUrlConnection copies its headers.
     */
    HttpUriRequest request;
    private HttpCallback callback;

    /**
     * Fallback GET used after a ClientProtocolException: copies the current Apache request's
     * headers, adds a user-agent from Constants.appName, and asks for Apache-style headers so
     * sendRequest can store them in headers. Any exception is logged and yields null.
     */
    private HttpResponse getViaUrlConnection(String url) {
        HttpResponse httpResponse = null;
        try {
            AsyncHttpClient ahc = new HttpClientFactory().getURLConnectionInstance();
            Header[] headerArray = request.getAllHeaders();
            HttpHeaders htpHeaders = new HttpHeaders();
            htpHeaders.addHeader("user-agent",Constants.appName);
            if(headerArray != null){
                for (Header hdr : headerArray) {
                    htpHeaders.addHeader(hdr.getName(), hdr.getValue());
                }
            }
            ahc.setConvertToApacheHeaders(true);
            httpResponse = ahc.get(url,htpHeaders);
        } catch (Exception ex) {
            Logger.e(logTag,ex.getMessage());
            if (ex.getCause() != null) {
                Logger.e(logTag,ex.getCause());
            }
        }
        return httpResponse;
    }
    /**
     * With stackTraceEnabled the trace is appended to the error log; otherwise the error log gets
     * only the message and the trace goes to the verbose log.
     */
    private void logException(Exception ex) {
        Logger.e(logTag, "SendRequest: " + ex.getMessage() +
                (stackTraceEnabled ? "\n" + Logger.getStackTraceString(ex) : ""));
        if (!stackTraceEnabled) {
            Logger.v(logTag, Logger.getStackTraceString(ex));
        }
    }

    /**
     * configureHttpClient reads userAgent and tlsProtocols, so both must be assigned before it
     * runs.
     */
    public OMHttpClient(HttpCallback callback, String ua) {
        this.callback = callback;
        userAgent = ua;
        tlsProtocols = null;
        configureHttpClient();
    }

    public OMHttpClient(HttpCallback callback, String ua, boolean forTunnel) {
        this.callback = callback;
        userAgent = ua;
        tlsProtocols = null;
        configureHttpClient();
    }

    /**
     * protocols is kept in tlsProtocols and handed to SslHelper while the client is configured.
     */
    public OMHttpClient(HttpCallback callback, String ua, String[] protocols) {
        this.callback = callback;
        userAgent = ua;
        tlsProtocols = protocols;
        configureHttpClient();
    }

    // TLS protocol version logging
    private HandshakeCompletedListener handshakeListener = new HandshakeCompletedListener() {
        // Logs the negotiated TLS protocol per handshake. The URL comes from requestInfo, so it
        // reports whichever request is current, and it is replaced by a placeholder when URL
        // logging is off. The local logUrl shadows the field, hence OMHttpClient.this.logUrl.
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            if (event != null) {
                try {
                    SSLSession session = event.getSession();
                    String logUrl = "##hidden##";
                    if (OMHttpClient.this.logUrl) {
                        logUrl = requestInfo.getRequestUrl();
                    }
                    if (session != null) {
                        String selectedProtocol = session.getProtocol();
                        Logger.i(logTag, String.format("Tls protocol version used for url => %s =  %s", logUrl, selectedProtocol));
                    }
                } catch (Exception ex) {
                    Logger.e(logTag, "Exception ocurred: " + ex.getMessage());
                }
            }
        }
    };

    /**
     * Disabling stale checking and installing NoConnectionReuseStrategy means each request opens a
     * fresh connection. Turning off expect-continue sends bodies without waiting for a 100
     * Continue reply.
     */
    private void configureHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        params.setBooleanParameter("http.protocol.expect-continue", false);
        httpClient = new DefaultHttpClient(params);
        httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
        sslHelper = new SslHelper();
        sslHelper.httpClientAllowAllSSL(httpClient, tlsProtocols, handshakeListener);
        // executionCount starts at 1, so a request runs at most three times. A
        // NoHttpResponseException on the first or second attempt is retried, and an SSL handshake
        // failure never is. Any other IOException is retried only for requests without an entity,
        // so GETs are resent but POST and PUT are not.
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                if (executionCount >= 3) {
                    // Do not retry if over max retry count
                    return false;
                }
                if (exception instanceof org.apache.http.NoHttpResponseException) {
                    // Connection closed without a response; retry the request
                    return true;
                }
                if (exception instanceof SSLHandshakeException) {
                    Logger.e(logTag, exception.getMessage());
                    return false;
                }
                HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
                if (idempotent) {
                    // Retry if the request is considered idempotent
                    return true;
                }
                return false;
            }
        };
        httpClient.setHttpRequestRetryHandler(retryHandler);
    }

    /**
     * Works on the headers stored from the current response, so it must run after sendRequest
     * assigns headers.
     */
    private boolean isGzipResponse() {
        // Check if response is zipped
        boolean isZipped = false;
        String encoding = getResponseHeader(contentEncodingHeader);
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            isZipped = true;
        }
        return isZipped;
    }

    private void logCookies() {
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                Logger.i(logTag, "cookie: " + cookie.toString());
            }
        }
    }

    /**
     * Resets aborted, connectionReset, exceptionMessage and targetUri for each call before
     * building the request. The finally block turns any caught failure into a status code and
     * notifies listeners for asynchronous requests.
     */
    private void sendRequest() {
        long startTime = System.currentTimeMillis();
        Logger.i(logTag, String.format("sendRequest started after %d ms",
                (startTime - requestInfo.getTS())));
        aborted = false;
        connectionReset = false;
        int reqMethod = requestInfo.getRequestMethod();
        // The method index must be 0 to 3; any other value throws here, outside the try, so no
        // status mapping or callback happens.
        String methodString = requestMethods[reqMethod];
        exceptionMessage = "";
        targetUri = "";
        URI uri = null;
        String requestUrl = null;

        int errCode = 0;
        try {
            // A null URL throws NullPointerException here; the generic Exception catch handles it
            // and the status becomes -1.
            requestUrl = requestInfo.getRequestUrl().trim();
            try {
                if (logUrl)
                    Logger.i(logTag, "requestUrl:" + requestUrl);
                uri = new URI(requestUrl);
            } catch (URISyntaxException e1) {
                Logger.i(logTag, "requestUrl:" + e1.getMessage());
                // A URL the URI parser rejects is encoded and parsed once more; if that also
                // fails, the outer URISyntaxException catch sets errCode.
                requestUrl = new UrlEncoder().encodeUrl(requestUrl);

                Logger.i(logTag, "encoded requestUrl:" + requestUrl);
                uri = new URI(requestUrl);
            }

            // Handle the method and find out the request type
            if (requestMethods[1].equals(methodString)) {
                HttpPost httpPostRequest = new HttpPost(uri);
                request = httpPostRequest;
                // Content-Type is set before the queued headers, so a Content-Type entry in
                // requestHeaders replaces it.
                httpPostRequest.setHeader(contentTypeHeader, contentType);
                //Set additional headers
                for (Iterator<Map.Entry<String, String>> iterator = requestHeaders.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    httpPostRequest.setHeader(entry.getKey(), entry.getValue());
                    iterator.remove();
                }

                String postData = requestInfo.getPostData();
                if (postData != null) {
                    // getBytes() uses the platform default charset, not the UTF-8 content charset
                    // set on the client params.
                    ByteArrayEntity be = new ByteArrayEntity(postData.getBytes());
                    httpPostRequest.setEntity(be);
                    if (logPostData) {
                        Logger.d(logTag, "POST data: " + postData);
                    }
                }
            } else if (requestMethods[3].equals(methodString)) {
                HttpPut httpPutRequest = new HttpPut(uri);
                request = httpPutRequest;
                httpPutRequest.setHeader(contentTypeHeader, contentType);
                //Set additional headers
                for (Iterator<Map.Entry<String, String>> iterator = requestHeaders.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    httpPutRequest.setHeader(entry.getKey(), entry.getValue());
                    iterator.remove();
                }
                File requestFile = requestInfo.getFile();
                // An existing regular file takes priority as the PUT body; otherwise the post data
                // string is sent, and with neither the PUT has no body.
                if (requestFile != null && requestFile.isFile()) {
                    FileEntity fileEntity = new FileEntity(requestFile, contentType);
                    httpPutRequest.setEntity(fileEntity);
                    if (logPostData) {
                        Logger.d(logTag, "File uploading using PUT. filename is " + requestFile.getAbsolutePath());
                    }
                } else {
                    String postData = requestInfo.getPostData();
                    if (postData != null) {
                        ByteArrayEntity be = new ByteArrayEntity(postData.getBytes());
                        httpPutRequest.setEntity(be);
                        if (logPostData) {
                            Logger.d(logTag, "PUT data: " + postData);
                        }
                    }
                }
            } else {
                // GET or HEAD request
                request = new HttpGet(uri);
                // GET requests carry the Content-Type header as well, though they have no body.
                request.setHeader(contentTypeHeader, contentType);
                //Set additional headers
                for (Iterator<Map.Entry<String, String>> iterator = requestHeaders.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    request.setHeader(entry.getKey(), entry.getValue());
                    iterator.remove();
                }
                if (acceptEncoding != null && acceptEncoding.equals("gzip")) {
                    // Request compression
                    request.setHeader(acceptEncodingHeader, acceptEncoding);
                }

            }
            // uri.getPort() is -1 when the URL has no port, and HttpClient then uses the scheme's
            // default port.
            HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

            if (logUrl)
                Logger.i(logTag, "sendRequest user-agent:" + httpClient.getParams().getParameter(CoreProtocolPNames.USER_AGENT) + " " +request.getMethod() + " " + uri);

            if (cookieLogging) {
                logCookies();
            }

            // Redirect and timeout settings from the base class are applied to this request's
            // params, so changes made before a send take effect on the next request.
            HttpClientParams.setRedirecting(request.getParams(), followHttpRedirects);
            HttpConnectionParams.setConnectionTimeout(request.getParams(), connectTimeout);
            HttpConnectionParams.setSoTimeout(request.getParams(), readTimeout);
            org.apache.http.HttpResponse response = null;

            // With HTML redirect following, a context records the final target host after
            // redirects. toURI() gives only scheme, host and port, which becomes targetUri.
            if (followHtmlRedirect) {
                Logger.i(logTag, "FollowHtmlRedirect is", followHtmlRedirect);
                HttpContext context = new BasicHttpContext();
                response = httpClient.execute(targetHost, request, context);
                String finalTarget = ((HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST)).toURI();
                if (!StringUtils.isNullOrEmpty(finalTarget)) {
                    targetUri = finalTarget;
                }
            } else {
                // Default behavior
                response = httpClient.execute(targetHost, request);
            }
            if (response != null) {
                // headers is inherited; getResponseHeader and isGzipResponse read it afterwards.
                headers = response.getAllHeaders();
                statusCode = response.getStatusLine().getStatusCode();
            } else {
                Logger.e("Response is null");
            }

            // The body is read for every status except 404
            if (statusCode != 404) {
                HttpEntity entity = response.getEntity();
                // Gzip is detected from the Content-Encoding header just stored; if it is gzip,
                // the raw stream is unwrapped before conversion to text.
                if (isGzipResponse()) {
                    // For gzip responses
                    InputStream instream = entity.getContent();
                    responseData = HttpUtils.convertStreamToString(new GZIPInputStream(instream));
                } else {
                    // For uncompressed responses
                    responseData = EntityUtils.toString(entity, "UTF-8");
                }
                if (entity != null) {
                    // Consuming the entity releases the underlying connection resources after the
                    // body has been read.
                    entity.consumeContent();
                }
            }

        } catch (URISyntaxException e) {
            exceptionMessage = e.getMessage();
            Logger.e(logTag, "URISyntaxException in SendRequest: " + e.getMessage());
            errCode = 1;
        } catch (ClientProtocolException protocolException) {
            exceptionMessage = protocolException.getMessage();
            Logger.e(logTag, "ClientProtocolException in SendRequest: " + protocolException.getMessage());
            if (protocolException.getCause() != null) {
                Logger.e(logTag, "ClientProtocolException in SendRequest: " + protocolException.getCause().getMessage());
            }

            // Only GET (index 0) gets the URLConnection fallback. On success errCode stays 0, so
            // the fallback's status code and headers stand and callbacks fire as for a normal
            // response.
            if (requestMethods[0].equals(methodString)) {
 Logger.i(logTag,"Trying alternate connection using URLConnection");
 HttpResponse response = getViaUrlConnection(requestUrl);
 if(response != null){
  Logger.i(logTag,"Received response using URLConnection");
  responseData = response.getResponseBody();
  statusCode = response.getResponseCode();
  headers = response.getApacheHeaders();
 }else{
  Logger.i(logTag,"Tried alternate connection using URLConnection, received null response");
  errCode = 1;
 }
            } else {
 Logger.e(logTag,"Yet, No alternate API for HTTP post available");
 errCode = 1;
            }
        } catch (SSLException ex) {
            // This catch must come before IOException because SSLException is a subclass; swapping
            // them would route SSL failures to the generic IOException handling.
            errCode = 1;
            sslError = true;
            logException(ex);
        } catch (IOException ioExcep) {
            exceptionMessage = ioExcep.getMessage();
            // Timeouts and resets are recognised only by message text. For example, "Connection
            // reset by peer" sets connectionReset, and the finally block then leaves statusCode as
            // it was.
            if (ioExcep.getMessage() != null && ioExcep.getMessage().contains("timed out")) {
                timedOut = true;
            }
            if (ioExcep.getMessage() != null && (ioExcep.getMessage().contains("The connection was reset") ||
                    ioExcep.getMessage().contains("Connection reset by peer") ||
                    ioExcep.getMessage().toLowerCase().contains("connection reset"))) {
                connectionReset = true;
            }
            logException(ioExcep);
            errCode = 1;
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            logException(ex);
            errCode = 1;
        } finally {
            // Precedence is aborted (-2), then timeout (-3), then SSL error (-4), then -1 unless
            // the connection was reset. timedOut is cleared once used, so it does not affect the
            // next request.
            if (aborted) {
                aborted = false;
                statusCode = -2;
                Logger.e(logTag, "Http request aborted ");
            } else if (errCode != 0) {
                Logger.e(logTag, "Encountered exception");
                if (timedOut) {
                    timedOut = false;
                    statusCode = -3;
                } else if (sslError) {
                    statusCode = -4;
                } else if (!connectionReset) {
                    statusCode = -1;
                }
            }
            // Aborted requests and synchronous ones trigger no notification; a synchronous caller
            // reads the results from the getters after sendHttpRequest returns. When both a
            // callback and a handler are set, both are invoked.
            if (statusCode != -2 && !requestInfo.getSync()) {
                if (callback != null) {
                    callback.httpInterfaceCallback(requestInfo);
                }
                if (handler != null) {
                    onResponsehandler(requestInfo);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        // Elapsed time is measured from the timestamp carried by requestInfo, so it includes time
        // spent waiting for the thread to start.
        String endLogStr = String.format("sendRequest end after %d ms" , (endTime - requestInfo.getTS()));
        if (logUrl) {
            endLogStr += " url=" + uri;
        }
        Logger.i(logTag, endLogStr);
    }

    /**
     * Every asynchronous send starts its own thread on this same instance. A later send therefore
     * replaces requestInfo and the result fields that an earlier thread also writes.
     */
    private void startRequestThread() {
        NamedThread thread = new NamedThread(this, threadName);
        thread.start();
    }

    // Clears the cookies in the httpclient
    public void clearCookies() {
        httpClient.getCookieStore().clear();
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * Collapses the redirect statuses to 302; for example 307 returns 302 while 200, 404 and
     * negative codes are returned as stored.
     */
    public int getMappedStatusCode() {
        int retCode = statusCode;
        switch (statusCode) {
            case 302:
            case 303:
            case 301:
            case 307:
            case 308:
                retCode = 302;
                break;
        }
        return retCode;
    }

    public String  getResponseData() {
        if (logResponseData)
            Logger.i(logTag, "got Http Response Data: " + responseData);
        return responseData;
    }

    /**
     * The loop does not stop at the first match, so when a name repeats the last header's value
     * wins. The result is null when no response headers are stored or none match.
     */
    public String getResponseHeader(String name) {
        String hdrValue = null;
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header hdr = headers[i];
                // Case insensitive compare
                if (hdr.getName().compareToIgnoreCase(name) == 0) {
                    hdrValue = hdr.getValue();
                }
            }
            Logger.i(logTag, "got Header name:" + name + "value:" + hdrValue + " end");
        }

        return hdrValue;
    }

    public int getStatusCode() {
        Logger.i(logTag, "got Http Response Code: " + String.valueOf(statusCode));
        return statusCode;
    }

    public String getTargetUri() {
        return targetUri;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isFollowHtmlRedirect() {
        return followHtmlRedirect;
    }
    // Chooses whether stack traces go to the error log or to the verbose log
    public void printStackTrace(boolean isEnabled) {
        this.stackTraceEnabled = isEnabled;
    }
    public void run() {
        sendRequest();
    }

    /**
     * Always starts a thread, even when the request's sync flag is set; that flag then only
     * suppresses the callbacks.
     */
    public void sendHttpRequest(OMHttpRequest httpRequest2_) {
        this.requestInfo = httpRequest2_;
        startRequestThread();
    }

    public void
    sendHttpRequest(String urlStr, int context, String postDataStr) {
        sendHttpRequest(urlStr, context, postDataStr, 0);
    }

    public void
    sendHttpRequest(String urlStr, int context, String postDataStr, int retries) {
        Logger.i(logTag,"HttpInterface::sendHttpInterface starting the thread...");
        // Method index 1 selects POST in requestMethods, so these string overloads always POST. A
        // null postDataStr produces a POST with no body.
        requestInfo = new OMHttpRequest(1, urlStr, context, postDataStr, retries, false);
        startRequestThread();
    }

    public void sendHttpRequest(String urlStr, int context, String postDataStr, AsyncResponseHandler responseHandler) {
        setHandler(responseHandler);
        sendHttpRequest(urlStr, context, postDataStr, 0);
    }

    public void sendHttpRequest(String urlStr, int context, String postDataStr, AsyncResponseHandler responseHandler, boolean isSync, int timeOutSeconds) {
        setHandler(responseHandler);
        sendHttpRequest(urlStr, context, postDataStr,isSync, timeOutSeconds);
    }

    public boolean sendHttpRequest(String urlStr, int context, File file, boolean isSync, int timeOutSeconds) {
        // Only the connect timeout is changed, in milliseconds; for example 30 seconds becomes
        // 30000. The read timeout keeps its current value.
        setConnectTimeout(timeOutSeconds * 1000);
        requestInfo = new OMHttpRequest(1, urlStr, context, file, 0, isSync);
        if (isSync) {
            // The synchronous path runs the whole request on the caller's thread, and the method
            // returns true whatever the outcome.
            sendRequest();
        } else {
            startRequestThread();
        }
        return true;
    }

    /**
     * Same flow as the file overload, but the body is the post data string; the method index is
     * again 1, so this is a POST.
     */
    public boolean sendHttpRequest(String urlStr, int context, String postDataStr, boolean isSync, int timeOutSeconds) {
        setConnectTimeout(timeOutSeconds * 1000);
        requestInfo = new OMHttpRequest(1, urlStr, context, postDataStr, 0, isSync);
        if (isSync) {
            sendRequest();
        } else {
            startRequestThread();
        }
        return true;
    }

    public void setAllowHtmlRedirect(boolean allowHtmlRedirect) {
        this.followHtmlRedirect = allowHtmlRedirect;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The header is held only until the next request is built, which applies it and removes it
     * from the queue.
     */
    public void setHeader(String headerName, String headerValue) {
        requestHeaders.put(headerName, headerValue);
    }

    public void setLogPostData(boolean logPostData) {
        this.logPostData = logPostData;
    }

    // Enables/disables response data logging
    public void setLogResponseData(boolean isEnabled) {
        this.logResponseData = isEnabled;
    }

    public void setLogUrl(boolean logUrl) {
        this.logUrl = logUrl;
    }
}
