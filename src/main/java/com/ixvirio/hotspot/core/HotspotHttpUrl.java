/*
 * Performs one HTTP GET or POST at a time over HttpURLConnection and packs the outcome into a
 * four-element string array of status code, body text, final URL and redirect Location.
 * httpTransaction resets per-request state, then under a lock dispatches to httpGet or httpPost,
 * which call openHttpConnection; that opens the connection, applies timeouts, headers, certificate
 * handling and any POST body in connect, and follows 3xx redirects itself by recursion. readStream
 * or failedStream then builds the result from the fields mResCode, mUrl and mRedirectLocation,
 * which the steps share instead of passing values. The single mConnection field means each
 * instance holds one live connection at a time.
 */
package com.ixvirio.hotspot.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Provides methods to make HTTP GET and POST calls using HTTP URLConnection.
 *
 */
public class HotspotHttpUrl implements IHotspotHttp, Closeable {

    static final String TAG = "HotspotHttpUrl";

    /**
     * Captured by the first constructor call in the process and used by verifyCertificates to
     * restore the platform factory on HTTPS connections.
     */
    private static SSLSocketFactory sDefaultSocketFactory = null;

    /**
     * Name/value pairs kept across transactions; addHeaders copies them onto GETs that carry a
     * non-empty X-DS-ALIVE header.
     */
    private ArrayList<String[]> mAliveCheckHeaders = new ArrayList<String[]>();

    /**
     * Replaced by every openConnection call, including each redirect hop, so after a redirect
     * chain it refers to the last connection opened, and close and disconnect act only on that
     * one.
     */
    private HttpURLConnection mConnection = null;
    private static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
        private void displayCert(String prologue, X509Certificate[] chain,
                String postscript) {
            for (int i = 0; i < chain.length; i++) {
                Hotspot.hotspotLog(TAG,prologue
                        + chain[i].toString());
            }
            Hotspot.hotspotLog(TAG,prologue + postscript);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            displayCert("checkClientTrusted:", certs, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
            displayCert("checkServerTrusted:", certs, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    } };

    /**
     * Status reported when no response code was read, for example after a connect failure, or
     * after a read failure in httpGetResponseText resets it.
     */
    private final int default_http_response = 999;

    /**
     * Reset to the default at the start of each transaction and overwritten by connect; readStream
     * and failedStream turn it into element 0.
     */
    private int mResCode = default_http_response;

    /**
     * Set from the Location header after each connect, so after a followed redirect it holds the
     * value from the last hop.
     */
    private String mRedirectLocation = null;

    /**
     * The URL given to httpTransaction, used by getUrlString when the connection's own URL cannot
     * be read.
     */
    private String mUrl = null;

    private int mRedirectCount = 0;

    /**
     * openHttpConnection follows a redirect only while mRedirectCount <= 10; counts 0 through 10
     * each allow one hop, so up to 11 redirects are followed before the next 3xx is left with no
     * stream.
     */
    private int mRedirectMaxCount = 10;

    /**
     * Held around the GET/POST dispatch in httpTransaction so two threads using one instance do
     * not interleave on mConnection.
     */
    final Object OneTransactionAtATime = new Object();

    public HotspotHttpUrl() {
        // Remember the platform socket factory so certificate checking can be restored
        if (sDefaultSocketFactory == null) {
            sDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            Hotspot.hotspotLog(TAG,"Caching default socket factory object: " + sDefaultSocketFactory);
        }
    }

    /**
     * Establish connection by using HttpURLConnection and postData as input stream.
     *
     * @param post If true, perform an HTTP POST, and issue an HTTP GET otherwise.
     * @param followRedirects If true, follow HTTP redirects by re-requesting URL.
     * @param ignoreCertificate If true, ignore HTTPS certificate validation errors.
     * @param headerNames Array of HTTP header names.
     * @param headerValues Array of HTTP header values, corresponding to headerNames.
     * @param postData String containing HTTP POST data to include.
     */
    private void connect(boolean post, boolean followRedirects,
            boolean ignoreCertificate, String[] headerNames,
            String[] headerValues, String postData) throws IOException {
        // Both timeouts are 30 seconds; a timeout while connecting or reading the status ends in
        // openHttpConnection's catch and a null stream, while one during the body is handled in
        // httpGetResponseText.
        mConnection.setReadTimeout(30 * 1000);
        mConnection.setConnectTimeout(30 * 1000);
        // The platform may follow some redirects itself; any 3xx it returns instead reaches the
        // switch in openHttpConnection.
        mConnection.setInstanceFollowRedirects(followRedirects);
        mConnection.setRequestMethod(post ? "POST" : "GET");

        // Request properties must be set before the output stream is requested or connect runs,
        // because they can no longer change once the connection is made.
        addHeaders(post, headerNames, headerValues);
        // The socket factory only matters for HTTPS; on plain HTTP ignoreCertificate has no
        // effect.
        if (mConnection instanceof HttpsURLConnection) {
            if (ignoreCertificate) {
                ignoreAllCertificates();
            } else {
                verifyCertificates();
            }
        }

        mConnection.setDoInput(true);
        // Output is enabled only for POST, which addPostData needs before it can obtain the output
        // stream.
        mConnection.setDoOutput(post);

        if (post) {
            // Requesting the output stream connects implicitly, so for a POST the following
            // connect() call has nothing left to do.
            addPostData(postData);
        }

        // Connect
        mConnection.connect();

        // Get HTTP response code
        mResCode = mConnection.getResponseCode();
    }

    /**
     * Get HTTP response data from URL connection.
     *
     * @param is InputStream.
     * @return String contents of the InputStream.
     */
    private String getResponseText(InputStream is) {
        // Any Throwable while reading becomes an empty body, so readStream always gets a non-null
        // string.
        String responseText = "";
        try {
            responseText = httpGetResponseText(is);
        } catch (Throwable e) {
            responseText = "";
        }
        return responseText;
    }

    /**
     * Return the URL and handle fetchUrl case where url is null.
     *
     * @return URL.
     */
    private String getUrlString() {
        String urlString = null;
        try {
            // After redirects followed by the platform this is the final URL rather than the one
            // requested; a null mConnection throws here and falls back to mUrl.
            urlString = mConnection.getURL().toString();
        } catch (Throwable e) {
            urlString = mUrl;
        }
        if (urlString == null || urlString.length() < 1) {
            // handle fetchUrl case where url = null
            urlString = mUrl;
        }
        return urlString;
    }

    @Override
    public void addAliveCheckHeader(String name, String value) {
        // Duplicate names are all kept; when they are sent, each setRequestProperty replaces the
        // previous value, so the last one added wins.
        String[] header = {name, value};
        mAliveCheckHeaders.add(header);
    }

    /**
     * Add a request headers to connection.
     *
     * @param post If true, add headers for HTTP POST.
     * @param headerNames Array of HTTP header names.
     * @param headerValues Array of HTTP header values, corresponding to headerNames.
     */
    void addHeaders(boolean post, String[] headerNames, String[] headerValues) {
        // Names and values are paired by index; a shorter headerValues throws
        // ArrayIndexOutOfBoundsException, which openHttpConnection's catch turns into a null
        // stream and so a failedStream result.
        if (headerNames != null) {
            for (int i = 0, numHeaders = headerNames.length; i < numHeaders; i++) {
                mConnection.setRequestProperty (headerNames[i], headerValues[i]);
            }
        }
        // Set after the caller's headers, so it replaces any User-Agent passed in headerNames.
        mConnection.setRequestProperty("User-Agent", Hotspot.userAgent());
        String aliveKey = mConnection.getRequestProperty("X-DS-ALIVE");
        // Alive-check headers are added only for a GET whose caller-supplied headers include a
        // non-empty X-DS-ALIVE.
        if (!post && aliveKey != null && aliveKey.length() > 0) {
            // GET headers
            if (mAliveCheckHeaders.size() > 0) {
                // Add alive check headers
                for (String[] header : mAliveCheckHeaders) {
                    // setRequestProperty replaces an existing value, so a stored header overrides
                    // a caller header of the same name.
                    mConnection.setRequestProperty(header[0], header[1]);
                }
            }

            Map<String,List<String>> headers = mConnection.getRequestProperties();
            for (String key : headers.keySet()) {
                StringBuilder sb = new StringBuilder(key);
                char separator = '\072'; // :
                List<String> values = headers.get(key);
                for (String value : values) {
                    sb.append(separator);
                    sb.append(value);
                    separator = '\054'; // ,
                }
            }
        }
    }
    /**
     * Add the post data upfront to the URL Connection.
     *
     * @param post String containing values for HTTP POST input
     */
    protected void addPostData(String post) {
        OutputStream os = null;
        try {
            os = mConnection.getOutputStream();
            // The body is encoded as UTF-8; I/O errors are only printed, so the request goes on to
            // connect and read a status code.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(post);
            writer.flush();
            writer.close();
        } catch (UnsupportedEncodingException e) {
            Hotspot.hotspotLogStackTrace(TAG,e);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the writer already closes os; this close covers the case where the
                // writer was never built or writing failed.
                if( os != null ) {
                    os.close();
                }
            } catch (IOException e) {
                Hotspot.hotspotLogStackTrace(TAG,e);
            }
        }
    }

    @Override
    public void clearAliveCheckHeaders() {
        mAliveCheckHeaders.clear();
    }

    @Override
	public void close() {
        // Logged at ERROR level; it always disconnects whatever connection mConnection currently
        // holds.
        Hotspot.hotspotLog(TAG,Log.ERROR,"Closeable called close");
        disconnect(true);
	}

    /**
     * disconnect the httpurlconnection object
     *
     */
    protected void disconnect(boolean disconnect) {
        // httpGet and httpPost pass their own disconnect flag here from their finally blocks;
        // false leaves the connection open.
        if (disconnect) {
            mConnection.disconnect();
        }
    }
    /**
     * On timeout return rescode = default timeout rescode and urlString equal
     * to mUrl
     *
     * @return four-element String array containing status code, empty response text, URL and redirect location.
     */
    protected String[] failedStream() {
        // Used when no stream is available: the body is empty and the status is whatever mResCode
        // holds, so a 404 gives {"404", "", url, null}, while a connect failure gives "999".
        // Element 3 stays null without a Location header.
        String[] response = new String[4];

        // On timeout return rescode = default timeout rescode and
        // urlString equal
        // to mUrl
        response[0] = Integer.toString(mResCode);
        response[1] = "";
        response[2] = getUrlString();
        if (null != mRedirectLocation) {
            response[3] = mRedirectLocation;
        }
        return response;
    }

    /**
     * Perform HTTP GET to the given URL.
     *
     * @param url URL to fetch.
     * @param followRedirects If true, follow HTTP redirects by re-requesting URL.
     * @param disconnect whether to disconnect the connection afterwards
     * @param ignoreCertificate If true, ignore HTTPS certificate validation errors.
     * @param headerNames Array of HTTP header names.
     * @param headerValues Array of HTTP header values, corresponding to headerNames.
     * @return String four-element array containing status code, response text, URL and redirect location.
     */
    protected String[] httpGet (String url, boolean followRedirects, boolean disconnect,
            boolean ignoreCertificate,String[] headerNames,String[] headerValues) {
        String[] response = null;
        InputStream is = null;
        try {
            is = openHttpConnection (url, false, followRedirects, ignoreCertificate,
                    headerNames, headerValues, null);
            // A null stream means the status was neither 200 nor a 3xx left unfollowed, the
            // redirect limit was reached, or opening failed.
            if (is != null) {
                response = readStream(is);
            } else {
                Hotspot.hotspotLog(TAG,Log.ERROR,"Not reading from stream");
                response = failedStream();
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG,e);
            response = failedStream();
        } finally {
            try {
                // Runs whether reading succeeded or not; the connection is disconnected before the
                // stream is closed.
                disconnect(disconnect);
                if (null != is) {
                    is.close();
                }
            } catch (IOException exception) {
                Hotspot.hotspotLog(TAG,"Exception in httpGet finally: " + exception.toString());
            }
        }
        return response;
    }

    /**
     * Read the input stream and return its content.
     *
     * @param in InputStream.
     * @return String the contents of the InputStream.
     */
    protected String httpGetResponseText(InputStream in) {
        String responseText = null;
        try {
            // No charset is given, so the platform default decodes the body; readLine strips line
            // endings and a "\n" is appended after every line, including the last.
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                responseText = sb.toString();
            } catch (Exception e) {
                //note java.net.SocketTimeoutException thrown by r.readline here
                Hotspot.hotspotLogStackTrace(TAG,e);
                // A failure partway through the body discards the partial text and sets the status
                // back to 999, so the result reports 999 with an empty body even though a status
                // was received.
                mResCode = default_http_response;
                responseText = "";
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG,e);
            // Reached when the reader cannot be built, for example from a null stream; the body
            // then carries this error message instead of server text.
            responseText = "httpGetResponseText failed: " + e.toString();
        }
        return responseText;
    }

    /**
     * Perform HTTP POST with the provided data to the given URL.
     *
     * @param url URL to fetch.
     * @param followRedirects If true, follow HTTP redirects by re-requesting URL.
     * @param disconnect is disconnected after the request completes
     * @param ignoreCertificate If true, ignore HTTPS certificate validation errors.
     * @param headerNames Array of HTTP header names.
     * @param headerValues Array of HTTP header values, corresponding to headerNames.
     * @param postData POST data.
     * @return String four-element array containing status code, response text, URL and redirect location.
     */
    protected String[] httpPost (String url, boolean followRedirects, boolean disconnect,
            boolean ignoreCertificate,String[] headerNames,String[] headerValues,String postData) {
        String[] response = null;
        InputStream is = null;
        try {
            is = openHttpConnection (url, true, followRedirects, ignoreCertificate,
                    headerNames, headerValues, postData);
            // Same flow as httpGet; an IOException while closing is ignored here without logging.
            if (is != null) {
                response = readStream(is);
            } else {
                Hotspot.hotspotLog(TAG,Log.ERROR,"Not reading from stream");
                response = failedStream();
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG,e);
            response = failedStream();
        } finally {
            try {
                disconnect(disconnect);
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        return response;
    }

    @Override
    public String[] httpTransaction(String url, boolean followRedirects,
            boolean disconnect, boolean ignoreCertificate,
            String[] headerNames, String[] headerValues, String postData) {
        String[] rspData = null;
        // These fields are reset for each transaction because readStream, failedStream and the
        // redirect check read them instead of taking parameters.
        mUrl = url;
        mRedirectCount = 0;
        mResCode = default_http_response;
        synchronized(OneTransactionAtATime) {
            // A null postData selects GET, so a POST with no body cannot be expressed; an empty
            // string still posts.
            if( null == postData ) {
                rspData = httpGet (url, followRedirects, disconnect, ignoreCertificate,
                        headerNames, headerValues);
            } else {
                rspData = httpPost (url, followRedirects, disconnect, ignoreCertificate,
                        headerNames, headerValues, postData);
            }
        }
        return rspData;
    }

    /**
     * Ignore HTTPS certificate verification by injecting a SocketFactory
     * implementation that ignores certificates.
     */
    protected void ignoreAllCertificates() {
        try {
            // Install the all-trusting trust manager for this connection only
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            if (mConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) mConnection).setSSLSocketFactory(sc.getSocketFactory());
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Hotspot.hotspotLogStackTrace(TAG,e);
        }
    }

    /**
     * open connection to the given URL.
     *
     * @param url to fetch
     * @return true if the connection was opened successfully
     */
    boolean openConnection(String url) {
        if (null != url && url.length() >= "http://".length()) {
            try {
                // openConnection returns URLConnection but
                // the URL is "http:" or "https:" so it really
                // is HttpURLConnection or HttpsURLConnection
                // Note Caller might use above knowledge to cast.
                mConnection =
                    (HttpURLConnection) (new URL(url)).openConnection();
            } catch (IOException e) {
                // MalformedURLException is an IOException, so a URL rejected as written gets one
                // retry in sanitized form.
                try {
                    mConnection =
                            (HttpURLConnection)
                            (new URL(sanitize(url))).openConnection();
                } catch (IOException ioe) {
                    Hotspot.hotspotLogStackTrace(TAG,ioe);
                    return false;
                }
            }

            if( null != mConnection) {
                mConnection.setAllowUserInteraction (false); // assume instant reply
            } else {
                return false;
            }
            return true;
        }

        // url is null or too short
        return false;

    }

    /**
     * Open an HTTP connection to the given URL.
     *
     * @param url URL to fetch.
     * @param post If true, perform an HTTP POST, and issue an HTTP GET otherwise.
     * @param followRedirects If true, follow HTTP redirects by re-requesting URL.
     * @param ignoreCertificate If true, ignore HTTPS certificate validation errors.
     * @param headerNames Array of HTTP header names.
     * @param headerValues Array of HTTP header values, corresponding to headerNames.
     * @param postData String containing HTTP POST data to include.
     * @return InputStream.
     */
    protected InputStream openHttpConnection (String url, boolean post, boolean followRedirects,
            boolean ignoreCertificate,String[] headerNames,String[] headerValues,String postData) {
        // Returns a stream only for 200 or a 3xx that is not followed, or for the final hop of a
        // followed chain; every other case returns null.
        InputStream is = null;
        try {
            if (openConnection(url)) {
                connect(post, followRedirects, ignoreCertificate,
                        headerNames, headerValues, postData);

                // Check for 300s redirects
                mRedirectLocation = mConnection.getHeaderField("Location");

                switch (mResCode) {
                case HttpURLConnection.HTTP_OK:
                    is = mConnection.getInputStream();
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307: // temporary redirect
                    // The next hop is always a GET without body, carrying the same headers and
                    // certificate choice; a POST answered with 303 is re-requested as a GET to the
                    // Location.
                    if( followRedirects ) {
                        // With no Location, or once the limit is reached, the stream stays null
                        // and the caller reports the 3xx code through failedStream.
                        if (null != mRedirectLocation &&
                                mRedirectCount <= mRedirectMaxCount) {
                            Hotspot.hotspotLog(TAG,Log.DEBUG,"Redirecting to " + mRedirectLocation
                                    + " count " + mRedirectCount);
                            mRedirectCount++;
                            is = openHttpConnection(mRedirectLocation,
                                    false, followRedirects, ignoreCertificate,
                                    headerNames, headerValues, null);
                        }
                    } else {
                        // We return the InputStream from the 302 HTTP headers
                        is = mConnection.getInputStream();
                    }
                    break;
                default:
                    // Any other code, including 4xx, 5xx and 2xx codes other than 200 such as 204,
                    // leaves the stream null.
                    Hotspot.hotspotLog(TAG,Log.ERROR,"failed to get input stream - mResCode:"
                            + mResCode);
                }
            }
        } catch (Throwable e) {
            Hotspot.hotspotLogStackTrace(TAG,e);
        }
        return is;
    }

    /**
     * Read the InputStream and return a four-element String array containing status code,
     * response text, URL and redirect location.
     *
     * @param is InputStream.
     * @return four-element String array containing status code, response text, URL and redirect location.
     */
    protected String[] readStream(InputStream is) {
        String[] response = new String[4];

        // The body is read before the status is formatted because a read failure resets mResCode
        // to 999, and the result must reflect that.
        response[1] = getResponseText(is);
        response[0] = Integer.toString(mResCode);
        response[2] = getUrlString();
        if (null != mRedirectLocation) {
            response[3] = mRedirectLocation;
        }
        return response;
    }

    /**
     * Sanitize the input url by replacing all spaces.
     *
     * @param url to sanitize
     * @return sanitized input url
     */
    protected String sanitize(String url) {
        String sanitizedUrl = url;
        // Spaces and "#" become escapes and backslashes become "/"; "a b#c" gives "a%20b%23c", and
        // the "%20" and "%23" added here are valid escapes, so the percent rules below leave them
        // alone.
        sanitizedUrl = sanitizedUrl.replace(" ", "%20");
        sanitizedUrl = sanitizedUrl.replace("\\", "/");
        sanitizedUrl = sanitizedUrl.replace("#", "%23");

        // Sanitize URL by mangling abusive percents: the percent is NOT
        // converted to %25 if and only if the percent has two valid hex digits
        // following it for any valid hex-digit value. Any such percent is
        // presumed to be an existing escape sequence in the url. Otherwise, it
        // is converted to %25.
        sanitizedUrl = sanitizedUrl.replaceAll("%([^0-9A-Fa-f][^0-9A-Fa-f])", "%25$1");
        sanitizedUrl = sanitizedUrl.replaceAll("%([^0-9A-Fa-f])", "%25$1");
        sanitizedUrl = sanitizedUrl.replaceAll("%([0-9a-fA-F][^0-9a-fA-F])", "%25$1");
        Hotspot.hotspotLog(TAG,"Sanitized URL: " + sanitizedUrl);
        return sanitizedUrl;
    }

    /**
     * Verify HTTPS certificates by installing the default SSLSocketFactory.
     */
    protected void verifyCertificates() {
        // Sets the captured factory explicitly on each HTTPS connection that should check
        // certificates; if none was captured the connection keeps the factory it was created with.
        if (null != sDefaultSocketFactory) {
            Hotspot.hotspotLog(TAG,"Switching to default SSL socket factory");
            if (mConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) mConnection).setSSLSocketFactory(sDefaultSocketFactory);
            }
        } else {
            Hotspot.hotspotLog(TAG,"Default SSL socket factory is NULL");
        }
    }
}
