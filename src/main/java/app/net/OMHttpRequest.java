/*
 * Carries one queued HTTP request: its URL, method code, id, sync flag and either a file or a POST
 * body, plus a creation time and a retry counter that callers bump. Everything except the retry
 * count is fixed once the object is built, so the same object can be submitted again as it is.
 */
package app.net;

import java.io.File;

// Holds info about HTTP request to be processed.
public class OMHttpRequest {
	private String requestUrl = null;	// Full URL string to be used on the request.
	/**
	 * The meaning of 4 is not defined here; both constructors overwrite it with requestType.
	 */
	private int requestMethod = 4;      // Request method type.
	private int requestId = 0;          // Internal identification number of the request.
	private String postData = null;     // Data to send within a POST request.
	/**
	 * Only one of file or postData is set, depending on which constructor was used; the other
	 * stays null.
	 */
	private File file = null;
	private long timestamp;             // When this request was created.
	private int retryCount;             // Number of already retried attempts.
	private boolean sync = false;		// If synchronous request

	// Request carrying a file
	public OMHttpRequest(int connectivityType, String requestUrl, int requestType,
			File file, int requestId, boolean isSync) {

		this.requestUrl = requestUrl;
		// requestType is stored without any check, so the method code means whatever the code that
		// reads getRequestMethod makes of it.
		requestMethod = requestType;
		this.file = file;
		this.requestId = requestId;
		// Set when the object is built, not when the request is sent, so retries keep this
		// original time.
		timestamp = System.currentTimeMillis();
		// Starts at zero, and only incrementRetryCount raises it; after two retries getRetryCount
		// returns 2.
		retryCount = 0;
		this.sync = isSync;
	}

	// Request carrying post data
	public OMHttpRequest(int connectivityType, String requestUrl,
			int requestType, String data, int requestId, boolean isSync) {

		this.requestUrl = requestUrl;
		requestMethod = requestType;
		postData = data;
		this.requestId = requestId;
		timestamp = System.currentTimeMillis();
		retryCount = 0;
		this.sync = isSync;
	}

	public File getFile() {
		return file;
	}

	public String getPostData() {
		return postData;
	}

	public int getRequestId() {
		return requestId;
	}

	public int getRequestMethod() {
		return requestMethod;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public boolean getSync() {
		return sync;
	}

	/**
	 * The value is the construction time in milliseconds since the epoch, taken from
	 * System.currentTimeMillis.
	 */
	public long getTS() {
		return timestamp;
	}

	/**
	 * Callers decide when to retry; this class has no upper limit on the count.
	 */
	public void incrementRetryCount() {
		retryCount++;
	}

}
