package app.net;

/**
 * Implementers receive the request object the callback refers to, with its id and retry count.
 */
public interface HttpCallback {
	public void httpInterfaceCallback(HttpRequest2 request2);
}
