/*
 * Runs the lookup phase of a GIS login as a state. On entry it either processes an HTTP response
 * already carried in the StartPayload or fetches the start URL. It then follows 302 Location
 * headers, meta refreshes and proxy next-URLs through asynchronous requests until a page yields a
 * GIS message. An INITIAL_REDIRECT with response code 0 posts AuthenticateEvt, a page matching the
 * am-I-on text posts AuthSuccessEvt, and failures post LookupFailedEvt through
 * notifyLookupFailure. The per-lookup fields are reset in onEnter and shared by the response
 * callbacks, and subclasses can take over 503 responses by overriding canHandle503Errors,
 * responseContains503 and handle503Retry.
 */
package com.sollevel.auth.gis.state;

import java.net.HttpURLConnection;

import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.payload.StartPayload;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.StringUtils;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;

public class LookupState extends GisBaseState {

	/**
	 * Static, so every instance shares it; extractWisprTags lowers it to 2 when it falls back to
	 * gisUrl, and nothing in this class sets it back.
	 */
	protected static int	maxRetries		= 5;

	/**
	 * Reset to 0 in onEnter and counted on 302 responses and meta refreshes; the seventh in one
	 * lookup fails with 17502.
	 */
	protected int	redirectCount;
	/**
	 * URL last handed on after a PROXY_DETECTED message, empty after onEnter; extractWisprTags
	 * returns it when a 503 response came from that same URL.
	 */
	protected String	proxyUrl;
	/**
	 * Most recent URL passed to continueLookup, empty until the first request; followProxyUrl
	 * falls back to it when a proxy message has no next URL, and extractWisprTags uses it as its
	 * second choice.
	 */
	private String	lookupUrl;
	/**
	 * Set in onEnter and then replaced in startLookup by the payload's start URL or the supplied
	 * response's URL; AuthenticateEvt carries it.
	 */
	private String	gisUrl;
	/**
	 * Read from the payload in startLookup and passed to every HTTP client built here and to
	 * AuthenticateEvt.
	 */
	private String[] tlsProtocols;

	public LookupState(StateMachine stateMachine) {
		this("LookupState: ", stateMachine);
	}

	public LookupState(String name, StateMachine stateMachine) {
		super(name, stateMachine);
	}

	/**
	 * The base state declines 503 handling, so encodeResponseBody returns false here and each
	 * caller goes on to its failure path.
	 */
	protected boolean canHandle503Errors() {
		return false;
	}

	/**
	 * A response already present in the payload is processed without sending a request, and its
	 * URL becomes gisUrl instead of the start URL.
	 */
	private void startLookup(StartPayload payload) {
		HttpResponse resp = payload.getHttpResonseData();
		tlsProtocols = payload.getTLSProtocols();
		if (resp == null) { // response not provided in payload
			gisUrl = payload.getStartUrl();
			continueLookup(gisUrl);
		} else {
			gisUrl = resp.getURL();
			handleResponse(resp);
		}
	}

	/**
	 * One hop of the lookup: records the current redirect count and URL in the accumulator, then
	 * sends a request whose result arrives later in the handler below. Only 200 and 302 reach
	 * handleResponse; any other status is either claimed by a subclass 503 retry or fails with
	 * 17402.
	 */
	protected void continueLookup(String url) {
		ConnectionLog.i(ownerName, new Object[] { displayName,
				String.format("lookup URL: %s", url) });

		super.getAccumulator().updateLeafAccumulator(
				new LeafAccumulator("GISRedirectCount", String
						.valueOf(redirectCount)));
		super.addLeafAccumulator(new LeafAccumulator("LookupURL", url));
		new HttpClientFactory().getApacheInstance(Constants.appName, tlsProtocols)
				.sendHttpRequest(url, 0, null, new AsyncResponseHandler() {
					@Override
					public void onError(HttpResponse resp) {
						int code = resp.getResponseCode();
						ConnectionLog.e(ownerName, displayName, String
								.format("Http error. Code = %d", code));
						addGisResponseDataToLoginInfoAccumulator("lookup", resp);
						addErrorTrace(String.valueOf(code), resp.getThrowable().getMessage());
						// Transport error -4 maps to 23420 and every other error code to 17402.
						if (code == -4)
							notifyLookupFailure(23420);
						else
							notifyLookupFailure(17402);
					}

					@Override
					public void onSuccess(HttpResponse resp) {
						int respCode = resp.getResponseCode();

						if (respCode == 200 || respCode == 302) // OK response
							handleResponse(resp);
						else if (!encodeResponseBody(resp))
							buildGisResponseData(resp);
					}
				});
		// Recorded after the request is issued; this is the URL followProxyUrl and
		// extractWisprTags fall back to.
		lookupUrl = url;
	}

	/**
	 * Failure path for a status other than 200 or 302 that no 503 handler claimed: logs it, traces
	 * the body and fails with 17402.
	 */
	private void buildGisResponseData(HttpResponse resp) {
		int code = resp.getResponseCode();
		ConnectionLog.e(ownerName, displayName, String.format(
				"GIS failure: HTTP code = %d", code));
		addErrorTrace(String.valueOf(resp.getResponseCode()), resp
				.getResponseBody());
		addGisResponseDataToLoginInfoAccumulator("lookup", resp);
		notifyLookupFailure(17402);
	}

	/**
	 * Handle GIS tags if present in response
	 */
	protected void processHttpResponse(HttpResponse resp) {
		String body = resp.getResponseBody();
		ConnectionLog.i(ownerName, new Object[] { displayName,
				"AP/Gateway response: ",
				CoreUtil.getLogFilteredString(body, 1) });
		// A null result means the body had no GIS tags, which is normal for redirect pages;
		// handleNoGisTags then decides how to continue.
		GisMessage msg = new GisUtil(ownerName).getGISInfo(body);
		if (msg != null) {
			ConnectionLog.i(ownerName, new Object[] { displayName,
					String.format("Parsed info: %s", msg.toString()) });
			handleGisMessage(msg, resp);
		} else { // no GIS tags found..
			addDiscoveryTrace(resp.getURL(), body);
			handleNoGisTags(resp);
		}
	}

	/**
	 * Chooses the next hop for a page without a GIS message. Requests made by continueLookup
	 * arrive here only as 200 or 302, but a response supplied in the payload may carry any code,
	 * which the 503 and default branches cover.
	 */
	protected void handleNoGisTags(HttpResponse resp) {
		int code = resp.getResponseCode();
		String url;
		switch (code) {
			case HttpURLConnection.HTTP_UNAVAILABLE: // 503
				if (encodeResponseBody(resp))
					return;
				handleUnhandledStatus(resp, code);
				break;
			case HttpURLConnection.HTTP_OK:
                String body = resp.getResponseBody();

                // if we get a successful response from gis and amIOnResponse indicates
                // we are logged in, notify success.
				StartPayload payload = (StartPayload) super.getPayload();
				String amIOnResponse = payload.getAmIOnresponse();
				// The am-I-on check runs before the meta refresh lookup, so a page that shows the
				// user is already logged in ends with AuthSuccessEvt 14407 even if it also
				// refreshes.
				if (!StringUtils.isNullOrEmpty(amIOnResponse) && body != null && body.contains(amIOnResponse)) {
					ConnectionLog.logDiagInfoEx(ownerName, displayName, "GIS already logged in");
					StateMachineEvent evt = new AuthSuccessEvt(null, 14407, null);
					evt.setAccumulator(accumulator);
					postEvent(evt);
					break;
				}

				url = new GisUtil(ownerName).getMetarefreshURL(body);
				// The increment sits after the && so only pages with a refresh URL are counted.
				// Example: with redirectCount at 6, a further refresh makes it 7 and fails with
				// 17502, while a page with no refresh URL leaves it at 6.
				if (!StringUtils.isNullOrEmpty(url) && ++redirectCount > 6) {
					ConnectionLog.logDiagInfoEx(ownerName, displayName,
							"GIS failure, redirect count exceeded!!!");
					notifyLookupFailure(17502);
				} else if (!StringUtils.isNullOrEmpty(url)) {
					ConnectionLog.i(ownerName, new Object[] { displayName,
							"got metarefresh URL: " + url });
					continueLookup(url);
				} else {
					// With no refresh URL, an empty body fails with 17508; otherwise a subclass
					// may claim the response as a 503 before it fails with 17103.
					if (StringUtils.isNullOrEmpty(resp.getResponseBody())) {
						ConnectionLog.logDiagInfoEx(ownerName, displayName,
								"Error: Empty page.");
						notifyLookupFailure(17508);
					} else if (!encodeResponseBody(resp)) {
						ConnectionLog.logDiagInfoEx(ownerName, displayName,
								"Error: no gis tags found");
						notifyLookupFailure(17103);
					}
				}
				break;
			case HttpURLConnection.HTTP_MOVED_TEMP: // 302
				// 302s and meta refreshes share one counter, so any mix of the two hits the limit
				// on the seventh.
				if (++redirectCount > 6) {
					ConnectionLog.logDiagInfoEx(ownerName, displayName,
							"GIS failure, redirect count exceeded!!!");
					notifyLookupFailure(17502);
				} else {
					url = new GisUtil(ownerName).getRedirectURL(resp);
					if (!StringUtils.isNullOrEmpty(url)) {
						ConnectionLog.i(ownerName, new Object[] {
								displayName, "got redirect URL: " + url });
						continueLookup(url);
					} else if (!encodeResponseBody(resp)) {
						// Did not find redirect URL.. not sure how to continue
						// parsing
						ConnectionLog.logDiagInfoEx(ownerName, displayName,
								"Error: 302 Location header not found");
						notifyLookupFailure(17302);
					}
				}
				break;
			default:
				handleUnhandledStatus(resp, code);
		}
	}

	/**
	 * Returns true when a subclass has taken over the response as a 503 retry, and callers then
	 * stop without posting a failure. Both canHandle503Errors and responseContains503 must return
	 * true.
	 */
	private boolean encodeResponseBody(HttpResponse resp) {
		if (canHandle503Errors() && responseContains503(resp)) {
			ConnectionLog.i(ownerName, new Object[] { displayName,
					"Handling 503 error for response : ", resp.getResponseBody() });
			handle503Retry(resp, extractWisprTags(resp));
			return true;
		}
		ConnectionLog.i(ownerName, new Object[] { displayName,
				"Will not handle 503" });
		return false;
	}

	/**
	 * This should never be called unless a subclass handles 503 errors.
	 */
	protected void handle503Retry(HttpResponse resp, String respBody) {
		ConnectionLog.e(ownerName,"Should never come here. Something is wrong!!");
	}

	/**
	 * Subclasses that handle 503 responses override this.
	 */
	protected boolean responseContains503(HttpResponse resp) {
		return false;
	}

	private void handleResponse(HttpResponse resp) {
		addGisResponseDataToLoginInfoAccumulator("lookup", resp);
		processHttpResponse(resp);
	}

	private void handleUnhandledStatus(HttpResponse resp, int code) {
		// The same -4 to 23420, otherwise 17402 mapping used for transport errors in
		// continueLookup.
		int errorCode = (code == -4) ? 23420
				: 17402;
		ConnectionLog.logDiagInfoEx(ownerName, displayName, String.format(
				"unhandled Http status code: %d", code));
		super.addErrorTrace(String.valueOf(code), resp.getResponseBody());
		notifyLookupFailure(errorCode);
	}

	/**
	 * Same steps as buildGisResponseData, but the caller chooses the failure code.
	 */
	protected void handleLookupFailed(HttpResponse resp, int ccErrorCode) {
		int code = resp.getResponseCode();
		ConnectionLog.e(ownerName, displayName, String.format(
				"GIS failure: HTTP code = %d", code));
		addErrorTrace(String.valueOf(resp.getResponseCode()), resp
				.getResponseBody());
		addGisResponseDataToLoginInfoAccumulator("lookup", resp);
		notifyLookupFailure(ccErrorCode);
	}

	/**
	 * Picks the URL to retry: the proxy URL if the response came from it, otherwise the last
	 * lookup URL, otherwise gisUrl. Example: for a response supplied in the payload before any
	 * request, proxyUrl and lookupUrl are both empty, so gisUrl is returned and maxRetries drops
	 * to 2.
	 */
	private String extractWisprTags(HttpResponse resp) {

		if (proxyUrl != null && resp.getURL().equals(proxyUrl))
			return proxyUrl;
		else if (!StringUtils.isNullOrEmpty(lookupUrl))
			return lookupUrl;
		else {
			LookupState.maxRetries = 2;
			return gisUrl;
		}
	}

	/**
	 * processes the Proxy url sent from GIS - sends the url back to GIS
	 */
	private void followProxyUrl(GisMessage gisMsg) { // message type: 110
		super.handleDelay(gisMsg.getDelay());

		String url = gisMsg.getNextURL();
		ConnectionLog.logDiagInfoEx(ownerName, displayName,
				"processing next url from proxy: ",
				StringUtils.isNullOrEmpty(url) ? "empty next url" : url);
		if (StringUtils.isNullOrEmpty(url))
			url = lookupUrl; // send proxy the last lookup url
		CompositeAccumulator acc = new CompositeAccumulator("AuthLoginURLTrace");
		acc.addLeafAccumulator(new LeafAccumulator("URL", url));
		super.addAccumulator(acc);
		// Stored so extractWisprTags can recognise a 503 that came back from this proxy URL.
		proxyUrl = url;
		ConnectionLog.i(ownerName, String.format("Proxy URL = %s", url));
		continueLookup(url);
	}

	/**
	 * Maps message type and response code to the next step. Only PROXY_DETECTED with 200 continues
	 * the lookup, and only INITIAL_REDIRECT with 0 completes it. A 255 under either type fails
	 * with 17255, 105 under INITIAL_REDIRECT with 17105, and anything else with 17001.
	 */
	protected void handleGisMessage(GisMessage gisMsg, HttpResponse resp) {

		super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMsg.toString()));
		int msgType = gisMsg.getMessageType();
		int respCode = gisMsg.getResponseCode();

		ConnectionLog.i(ownerName, new Object[] { displayName,
				String.format("message type:%s, responseCode %s", msgType, respCode) });

		switch (msgType) {
			case 110: // PROXY_DETECTED
				switch (respCode) {
					case 200:
						ConnectionLog.logDiagInfoEx(ownerName, displayName, String
								.format("message type: PROXY_DETECTED, response code: %d", respCode));
						followProxyUrl(gisMsg);
						break;
					case 255:
						ConnectionLog.logDiagInfoEx(ownerName, displayName,
								String.format("message type: PROXY_DETECTED, response code: %d", respCode));
						notifyLookupFailure(17255);
						break;
					default:
						ConnectionLog.logDiagInfoEx(ownerName, displayName, String
								.format("unhandled GIS response code for message PROXY_DETECTED: %d", respCode));
						notifyLookupFailure(17001);
						break;
				}
				break;
			case 100: // INITIAL_REDIRECT
				switch (respCode) {
					case 0:
						processFinalResponse(gisMsg, resp);
						break;
					case 105:
						ConnectionLog.logDiagInfoEx(ownerName, displayName, String
								.format("message type: INITIAL_REDIRECT, response code: %d", respCode));
						notifyLookupFailure(17105);
						break;
					case 255:
						ConnectionLog.logDiagInfoEx(ownerName, displayName, String
								.format("message type: INITIAL_REDIRECT, response code: %d", respCode));
						notifyLookupFailure(17255);
						break;
					default:
						ConnectionLog.logDiagInfoEx(ownerName, displayName, String
								.format("unhandled GIS response code during INITIAL_REDIRECT: %d", respCode));
						notifyLookupFailure(17001);
						break;
				}
				break;
			default:
				ConnectionLog.logDiagInfoEx(ownerName, displayName, String
						.format("unhandled message type: %s", msgType));
				notifyLookupFailure(17001);
				break;
		}
	}

	/**
	 * Successful end of the lookup: the login URL, location id and location name go into the
	 * accumulator. AuthenticateEvt then carries gisUrl, the login and abort URLs, the TLS
	 * protocols and the payload's secure-login flag.
	 */
	protected void processFinalResponse(GisMessage gisMsg, HttpResponse resp) {
		super.addLeafAccumulator(new LeafAccumulator("loginUrl", gisMsg.getLoginURL()));
		super.addLeafAccumulator(new LeafAccumulator("locationId", gisMsg.getAccessLocation()));
		super.addLeafAccumulator(new LeafAccumulator("locationDescription", gisMsg.getLocationName()));

		StartPayload payload = (StartPayload) super.getPayload();
		StateMachineEvent evt = new AuthenticateEvt(gisUrl, gisMsg.getLoginURL(), gisMsg.getAbortLoginURL(), tlsProtocols,
													payload.getAllowedInSecureLogin());
		evt.setAccumulator(accumulator);
		postEvent(evt);
	}

	/**
	 * Records the code as the authentication result and posts LookupFailedEvt with the shared
	 * accumulator, so the traces gathered so far travel with the event.
	 */
	protected void notifyLookupFailure(int errorCode) {
		addAuthenticationResult(errorCode, "0");
		StateMachineEvent evt = new LookupFailedEvt(errorCode);
		evt.setAccumulator(accumulator);
		postEvent(evt);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// Resets every per-lookup field before startLookup, so no values from an earlier entry
		// affect this lookup's redirect limit or URL fallbacks.
		redirectCount = 0;
		lookupUrl = "";
		// Both branches of startLookup overwrite this, so the configured URL lasts only until
		// then.
		gisUrl = Config.getInstance(appContext).getAmIOnUrl();
		proxyUrl = "";
		startLookup((StartPayload) getPayload());
	}

}
