package app.common.net;

/**
 * Marker of the https client AsyncHttpClient makes for each request; the request itself runs on
 * the HttpURLConnection, so the client holds nothing.
 */
public class HttpsClient {
}
