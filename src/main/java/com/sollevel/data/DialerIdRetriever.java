/*
 * Fetches an identifier over HTTP, checks its characters and passes it to a caller-supplied
 * callback. The constructor fixes the client's URL, key header and content type. getDialerId
 * stores the callback and sends the request. The HTTP client later calls httpInterfaceCallback,
 * which reads the status and body from the shared client. A body is delivered only on status 200,
 * and only while the callback reports RETRIEVING_CLIENT_ID. Any other status resets the callback
 * state to INIT.
 */
package com.sollevel.data;

import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class DialerIdRetriever implements HttpCallback {

	private final String headerName = "X-OM-ACA-Key";
	private final String keyValue;

	public interface DialerIdCallback {
		public void handleReceivedDialerId(String string);
		public void setState(ApplicationPrefs.EnumClientIdState state);
		public ApplicationPrefs.EnumClientIdState getState();
	}

	DialerIdCallback callback;
	OMHttpClient client = null;

	/**
	 * Returns false for null or empty input; otherwise every character must be an underscore, a
	 * caret, an ASCII letter or an ASCII digit, so "ab_1" passes and "ab-1" fails on the hyphen.
	 */
	static boolean isValidDialerId(String string) {
		if (StringUtils.isNullOrEmpty(string))
			return false;
		String allowedChars = "_^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		for (int i = 0; i < string.length(); i++) {
			if (allowedChars.indexOf(string.charAt(i)) < 0)
				return false;
		}
		return true;
	}

	public DialerIdRetriever(String url, String contentType, String key) {
		super();
		keyValue = key;
		client = new OMHttpClient(this, url, true);
		client.setHeader(headerName, keyValue);
		client.setContentType(contentType);
	}

	public void getDialerId(String url, int requestId, DialerIdCallback callback) {
		// Each call replaces the stored callback, so the response handler reports to whichever
		// callback was set last.
		this.callback = callback;
		client.sendHttpRequest(url, requestId, null);

	}

	@Override
	public void httpInterfaceCallback(OMHttpRequest rqst) {
		synchronized (this) {
			int responseCode = client.getStatusCode();
			Logger.info("DialerIdRetriever", "received response code: " + responseCode);
		
			// Any status other than 200 ignores the body and puts the callback back to INIT,
			// whatever state it was in.
			if (responseCode != 200) {
				callback.setState(ApplicationPrefs.EnumClientIdState.INIT);
			} else if (callback.getState() == ApplicationPrefs.EnumClientIdState.RETRIEVING_CLIENT_ID) {
				
				String dialerId = client.getResponseData();
				// A body that fails the character check is only logged; the callback state is left
				// as it was.
				if (isValidDialerId(dialerId))
					callback.handleReceivedDialerId(dialerId);
				else
					Logger.error("DialerIdRetriever", "invalid dialerid: ",
							dialerId);
			}
		}
	}

}
