package com.sollevel.auth.flt2.states;

import com.sollevel.auth.flt2.data.CredentialsPayload;
import com.sollevel.auth.flt2.events.AuthenticationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtils;

import java.net.URLEncoder;

import app.net.OMHttpClient;

/**
 * Validates the solved captcha with the portal: posts the credentials, with the portal session
 * cookie, to the captcha validation API. The portal answers with a GIS message whose next URL
 * (or login results URL) leads to authentication; code 100 means bad credentials (17100).
 */
public class CaptchaValidationState extends com.sollevel.auth.gis.state.GisBaseState
{
	public CaptchaValidationState(StateMachine stateMachine)
	{
		super("FLT2CaptchaValidationState: ", stateMachine);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		CredentialsPayload creds = (CredentialsPayload) getPayload();
		// Without a validation URL nothing is posted, and the failure is 17300.
		if (creds.getCaptchaValidationApi() == null || StringUtils.isNullOrEmpty(creds.getCaptchaValidationApi().url))
		{
			ConnectionLog.e(ownerName, displayName, "no captcha validation URL");
			fail(17300);
			return;
		}
		String url = creds.getCaptchaValidationApi().url.trim();
		String userAgent = StringUtils.isNullOrEmpty(creds.getCaptchaValidationApi().userAgent)
				? Constants.appName : creds.getCaptchaValidationApi().userAgent;
		OMHttpClient client = new HttpClientFactory().getApacheInstance(userAgent, creds.getTlsProtocols());
		// Sent only when lookup found a session cookie, so the post joins that portal session.
		if (creds.getJSessionId() != null)
			client.setHeader("Cookie", "JSESSIONID=" + creds.getJSessionId());
		// Form-encoded body; null fields are sent empty, as in
		// "UserName=&Password=&OriginatingServer=".
		String postData = "UserName=" + URLEncoder.encode(StringUtils.null2Empty(creds.getUsername()))
				+ "&Password=" + URLEncoder.encode(StringUtils.null2Empty(creds.getPassword()))
				+ "&OriginatingServer=" + URLEncoder.encode(StringUtils.null2Empty(creds.getOriginatingServer()));
		ConnectionLog.i(ownerName, displayName, "validating captcha at ", url);
		client.sendHttpRequest(url, 1, postData, new AsyncResponseHandler() {
			@Override
			public void onSuccess(HttpResponse resp)
			{
				addFLT2ResponseDataToLoginAccumulator("captchaValidation", resp);
				handleReply(resp);
			}

			@Override
			public void onError(HttpResponse resp)
			{
				addFLT2ResponseDataToLoginAccumulator("captchaValidation", resp);
				int code = resp.getResponseCode();
				// -3 becomes 17506 and -4 becomes 23420; any other error becomes 17507.
				fail(code == -3 ? 17506 : code == -4 ? 23420 : 17507);
			}
		});
	}

	private void handleReply(HttpResponse resp)
	{
		// A non-200 reply fails with the same code as an error other than -3 or -4.
		if (resp.getResponseCode() != 200)
		{
			fail(17507);
			return;
		}
		GisMessage msg = new GisUtil(ownerName).getGISInfo(resp.getResponseBody());
		if (msg == null)
		{
			fail(17001);
			return;
		}
		// NextURL is preferred; the login results URL is the fallback.
		String nextUrl = !StringUtils.isNullOrEmpty(msg.getNextURL()) ? msg.getNextURL() : msg.getLoginResultsURL();
		// Code 100 is checked first, so it fails even when a next URL is present.
		if (msg.getResponseCode() == 100)
			fail(17100);
		else if (StringUtils.isNullOrEmpty(nextUrl))
			fail(17301);
		else
		{
			StateMachineEvent evt = new AuthenticationEvent(nextUrl);
			evt.setAccumulator(accumulator);
			postEvent(evt);
		}
	}

	private void fail(int errorCode)
	{
		// The result is recorded before the event is posted.
		addAuthenticationResult(errorCode, "0");
		StateMachineEvent evt = new CaptchaValidationFailedEvent(errorCode);
		evt.setAccumulator(accumulator);
		postEvent(evt);
	}
}
