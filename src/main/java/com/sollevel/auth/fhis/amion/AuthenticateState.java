/*
 * Performs the HTTP authentication step of the FHIS flow when the state is entered. onEnter reads
 * the AuthenticatePayload, finds the FhisAction for its action id and, for a GET action, sends an
 * asynchronous request to that action's URL. The reply reaches AuthResponseHandler, which holds
 * the state only weakly and ignores the reply if the state is gone. A 200 reply whose body is
 * empty or matches the action's response regex posts a TestAmIOn event; every other outcome posts
 * an AuthenticationFailedEvt with a code. Both events carry the state's accumulator.
 */
package com.sollevel.auth.fhis.amion;

import com.sollevel.auth.fhis.payload.AuthenticatePayload;
import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisDataBase;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtils;

import java.lang.ref.WeakReference;

public class AuthenticateState extends FhisState
{
	public AuthenticateState(StateMachine session)
	{
		super("FHISAuthenticateState: ", session);
	}

	/**
	 * Post a TestAmIOn event.
	 * 
	 * @param errorCode -1 if authentication was successful, success/fail if coming from the webview, specific error code via redirect.
	 */
	private void postTestAmIOn(int errorCode)
	{		
		StateMachineEvent evt = new TestAmIOnReqEvt(errorCode);
		evt.setAccumulator(super.getAccumulator());
		super.postEvent(evt);
	}

	private void sendAuthRequest(String url, int httpMethodType, String authRegex)
	{
		// Method type 0 is what startAuthentication passes for a GET action; the handler keeps the
		// response regex so the body can be checked when the reply arrives.
		new HttpClientFactory().getApacheInstance(Constants.appName).sendHttpRequest(url, httpMethodType, null, new AuthResponseHandler(this, authRegex));
	}

	private void postAuthFailure(int reason)
	{
		AuthenticationFailedEvt evt = new AuthenticationFailedEvt(reason);
		evt.setAccumulator(super.getAccumulator());
		super.postEvent(evt);
	}

	private void startAuthentication()
	{
		AuthenticatePayload payload = (AuthenticatePayload)super.getPayload();
		//get actionid for authenticateState
		FhisDataBase fhisData = payload.getFhisData();
		if (fhisData != null && fhisData instanceof FhisData) {
			String actionid = payload.getActionId();
			FhisAction fhisAction = ((FhisData)fhisData).getFhisAction(actionid);
			String redirectUrl = fhisAction.getAction();
			String actionMethod = fhisAction.getMethod();
			String authRegex = fhisAction.getResponseRegex();
			// The comparison ignores case, so "GET" and "get" both send the request; any other
			// method fails with 22501 without sending anything.
			if(actionMethod.equalsIgnoreCase("get"))
				sendAuthRequest(redirectUrl, 0, authRegex);
			else
			{
				ConnectionLog.error(ownerName, displayName,
						String.format("%s currently not supported! Failing Auth", actionMethod));
				postAuthFailure(22501);
			}
			// Returning here leaves the failure post at the end of the method to the wrong-data
			// case only.
			return;
		} else {
			// Data that is null or not FhisData is logged here and falls through to the 22501
			// failure below.
			ConnectionLog.error(ownerName, "Wrong type of FHIS data. Cannot support V2");
		}
		
		postAuthFailure(22501);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		startAuthentication();
	}

	/** An async callback for Authentication requests. */
	private static class AuthResponseHandler extends AsyncResponseHandler
	{
		private final String authRegex;
		/**
		 * Weak reference: a reply arriving after the state has been collected is still logged but
		 * posts no event.
		 */
		private final WeakReference<AuthenticateState> stateRef;

		AuthResponseHandler(AuthenticateState state, String authReg)
		{
			this.stateRef = new WeakReference<AuthenticateState>(state);
			this.authRegex = authReg;
		}

		private String extractBody(HttpResponse result)
		{
			return (result != null ? result.getResponseBody() : null);
		}

		/**
		 * Invoked on error.
		 */
		@Override
		public void onError(HttpResponse r)
		{
			ConnectionLog.error("FHISAuthenticateState: ", String.format("ResponseCode = %d", r.getResponseCode()));
			ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseBody: %s", extractBody(r)));
			AuthenticateState state = stateRef.get();
			if (state != null)
			{
				// The response code and body are recorded as an ErrorTrace entry before failing
				// with 17001.
				state.addErrorTrace(String.valueOf(r.getResponseCode()), r.getResponseBody());
				state.postAuthFailure(17001);
			}	
			return;
		}

		/**
		 * Invoked when a HTTP response is received.
		 */
		@Override
		public void onSuccess(HttpResponse r)
		{
			int statusCode = r.getResponseCode();
			ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseCode = %d", statusCode));

			String body = extractBody(r);
			ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseBody: %s", body));

			AuthenticateState state = stateRef.get();
			if (state != null)
			{
				// Stays -1 on the regex-match path, so TestAmIOn receives -1, the value used for
				// success.
				int pamErrorCode = -1; 
				if (statusCode == 200)
				{
					if (StringUtils.isNullOrEmpty(body))
					{
						ConnectionLog.error("FHISAuthenticateState: ", "Response is empty!");
						// A null or empty 200 body is not treated as a failure; it posts TestAmIOn
						// with -1, exactly like a match.
						state.postTestAmIOn(-1);
					}
					else if (state.foundRegexMatch(body, authRegex))
					{
						state.postTestAmIOn(pamErrorCode);
					}
					else
					{
						ConnectionLog.error("FHISAuthenticateState: ", "Response does not contain expected data");
						pamErrorCode = 22500;
						state.postAuthFailure(pamErrorCode);
					}
				}
				else // no caching of response, and failtrace for all failures for Auth
				{
					state.addErrorTrace(String.valueOf(r.getResponseCode()), r.getResponseBody());
					pamErrorCode = 17001;
					// Example: 404 or 500 gives 17510, while 204 or 302 lies outside 400 to 600
					// and keeps 17001.
					if (statusCode >= 400 && statusCode <= 600)
					{
						pamErrorCode = 17510;
					}
					state.postAuthFailure(pamErrorCode);
				}
				return;
			}
			return;
		}
	}
}
