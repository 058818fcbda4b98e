/*
 * Runs the login when the state is entered. It posts the credentials as JSON to the
 * activate-device URL and reads back a TransactionID. It appends that ID to the activation-state
 * URL and polls that URL with GET every 5 seconds until it is active, in error, or gives no usable
 * reply. Each outcome is first recorded via addAuthenticationResult, then posted as an
 * AuthSuccessEvt or AuthFailureEvt that the machine's transition table acts on. HTTP calls and
 * sleeps are synchronous, so onEnter blocks its thread for the whole exchange.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.payload.AuthPayload;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.StringUtils;

import accumulator.LeafAccumulator;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateState extends AuthBaseState
{
	/**
	 * Connect and read each time out after 20 seconds per request.
	 */
	OkHttpClient httpClient = new OkHttpClient.Builder()
	.connectTimeout(20, TimeUnit.SECONDS)
	.readTimeout(20, TimeUnit.SECONDS)
	.build();

	public AuthenticateState(StateMachine stateMachine)
	{
		this("AuthenticateState: ", stateMachine);
	}

	public AuthenticateState(String name, StateMachine stateMachine) 
	{
		super(name, stateMachine);
	}

	private void notifyAuthSuccess()
	{
		ConnectionLog.i(ownerName, displayName, "notify auth success");
		// The same code 26050 goes to the accumulator and to the event, so the broadcast
		// notification carries it too.
		addAuthenticationResult(26050, "1");
		StateMachineEvent event = new AuthSuccessEvt(26050);
		event.setAccumulator(accumulator);
		super.postEvent(event);
	}

	private void handleTransactionSuccess(String txnId, String url)
	{
		ConnectionLog.i(ownerName, displayName, "onTransactionSuccess");
		if (StringUtils.isNullOrEmpty(url))
		{
			ConnectionLog.e(ownerName, displayName, "Error!! no auth response url");
			notifyAuthFailure(26004);
		}
		else
		{
			ConnectionLog.d(ownerName, displayName, "activation state url: ", url);
			super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", url));

			// the transaction id is appended to the poll url, adding a separating / if missing
			if (!url.endsWith("/"))
				url += "/";
			// For example, a URL ending in "state" with ID "42" becomes "state/42", and "state/"
			// gives the same result.
			url += txnId;
			continuePolling(url);
		}
	}

	private void handleTransactionFailure(JSONObject json)
	{
		ConnectionLog.i(ownerName, displayName, "onTransactionFailure");
		// -1 marks "no usable code": a null json, a missing key or a non-numeric value all leave
		// it, which leads to the protocol error branch and 26010.
		int errorCode = -1;

		try
		{
			if (json != null)
			{
				String errorCodeStr = json.getString("ErrorCode");
				// If ErrorMessage is missing, this throws after ErrorCode was read but before it
				// is parsed, so errorCode stays -1.
				String message = json.getString("ErrorMessage");
				ConnectionLog.i(ownerName, displayName, "Error (", errorCodeStr, "), Message:", message);
				// trim lets values like " 5005 " parse.
				if (errorCodeStr != null)
					errorCode = Integer.parseInt(errorCodeStr.trim());
			}
		}
		catch (NumberFormatException nfe)
		{
			ConnectionLog.e(ownerName, displayName, "NumberFormatException", nfe.getMessage());
		}
		catch (JSONException je)
		{
			ConnectionLog.e(ownerName, displayName, "JSONException:", je.getMessage());
		}

		if (errorCode != -1) 
		{
			if (errorCode == 5005) 
			{
				ConnectionLog.i(ownerName, displayName, "Not supported");
				notifyAuthFailure(26009);
				return;
			}
			else if (errorCode == 5500)
			{
				// the device is already activated, which counts as auth success
				ConnectionLog.i(ownerName, displayName, "Device already activated");
				notifyAuthSuccess();
				return;
			}
			else
			{
				ConnectionLog.i(ownerName, displayName, "unknown error");
			}
		}
		else
		{
			ConnectionLog.e(ownerName, displayName, "server protocol error ");
		}

		// any other error
		notifyAuthFailure(26010);
	}

	/**
	 * Send a GET request to check activation state, if the state is processing, activating or pending,
	 * do a re-try in 5 seconds, if active, auth success; if error, auth failure
	 * @param pollUrl url to poll for the activation state
	 */
	protected void continuePolling(String pollUrl)
	{
		String response = sendGetRequest(pollUrl);
		if (response != null)
		{
			String productDetail = null;
			String activationState = null;
			JSONObject json = null;
			try
			{
				json = new JSONObject(response);
				productDetail = json.getString("ProductDetail");
				// ProductDetail is read first, so if it is missing the JSONException skips this
				// line and activationState stays null even when present.
				activationState = json.getString("ActivationState");
			}
			catch (JSONException je)
			{
				ConnectionLog.e(ownerName, displayName, "JSONException:", je.getMessage());
			}

			ConnectionLog.i(ownerName, displayName, "product Details:", productDetail, "activation state:", activationState);
			if (activationState == null)
			{
				// nothing to poll...report failure
				ConnectionLog.e(ownerName, displayName, "no activation state found");
				// json is null when the body is not valid JSON, or it is the parsed object when
				// keys were missing, which lets server ErrorCode fields still be used.
				handleTransactionFailure(json);
			}
			else if (activationState.equals("active"))
			{
				notifyAuthSuccess();
			}
			else if (activationState.equals("error"))
			{
				notifyAuthFailure(26005);
			}
			else if (activationState.equals("processing") || activationState.equals("activating") || 
					activationState.equals("pending"))
			{
				// need to poll again to check auth
				try
				{
					Thread.sleep(5*1000);
				}
				catch (InterruptedException ie)
				{
					// An interrupt only cuts the wait short; polling still continues.
					ConnectionLog.i(ownerName, displayName, "polling sleep interrupted");
				}
				ConnectionLog.d(ownerName, displayName, "polling to check auth");
				// Each pending reply adds one stack frame until a final state arrives or the state
				// times out.
				continuePolling(pollUrl); // recursive call
			}
		}
		else  // no response from server
		{
			notifyAuthFailure(26005);
		}
	}

	protected void notifyAuthFailure(int connectCode)
	{
		// Records the code with status "0" before posting, so the accumulator holds the result
		// even before the event is handled.
		addAuthenticationResult(connectCode, "0");
		StateMachineEvent event = new AuthFailureEvt(connectCode);
		event.setAccumulator(accumulator);
		super.postEvent(event);
	}

	@Override
	public void onEnter() 
	{
		super.onEnter();
		startAuthentication();
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.e(ownerName, displayName, "FLT1 auth timeout occurred!");
		// The posted failure maps back to idle, so a later login can retry.
		notifyAuthFailure(26102);
	}

	protected String postCredentials(String loginURL, String username, String password)
	{
		super.addLeafAccumulator(new LeafAccumulator("LoginURL", loginURL));

		JSONObject json = new JSONObject();
		try 
		{
			json.put("Uid", username);
			json.put("Pwd", password);
		}
		catch (JSONException je)
		{
			ConnectionLog.e(ownerName, displayName, "failed to post credentials, JSONException:", je.getMessage());
			// A failure is already posted here, so the null return needs no further report.
			notifyAuthFailure(26001);
			return null;
		}

		return sendPostRequest(loginURL, json.toString());
	}

	protected String sendGetRequest(String requestUrl)
	{
		ConnectionLog.i(ownerName, displayName,  "request url:", requestUrl);
		
		try
		{
			Request request = new Request.Builder()
			.url(requestUrl)
			.addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID")
			.build();

			Response response = httpClient.newCall(request).execute();
			ResponseBody body = response.body();
			// The status code is only logged; a body from an error status is still returned and
			// parsed by the caller.
			ConnectionLog.i(ownerName, displayName, "status code:", response.code());
			String bodyStr = body.string();
			if (bodyStr != null)
			{
				ConnectionLog.i(ownerName, displayName, "response:", bodyStr);
				return bodyStr;
			}
		}
		catch (IOException ie)
		{
			ConnectionLog.i(ownerName, displayName, ie.getMessage());
		}
		// null means an IOException occurred; continuePolling turns it into failure 26005.
		return null;
	}

	protected String sendPostRequest(String requestUrl, String jsonReqBody)
	{
		final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody requestBody = RequestBody.create(JSON, jsonReqBody);

		try
		{
			Request request = new Request.Builder()
			.url(requestUrl)
			.addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID")
			.post(requestBody)
			.build();

			Response response = httpClient.newCall(request).execute();
			ConnectionLog.i(ownerName, displayName, "status code:", response.code());
			// string() reads the whole body into memory.
			String bodyStr = response.body().string();
			if (bodyStr != null)
			{
				ConnectionLog.i(ownerName, displayName, "response:", bodyStr);
				return bodyStr;
			}
		}
		catch (IOException ie)
		{
			ConnectionLog.i(ownerName, displayName, ie.getMessage());
		}
		return null;
	}

	protected void startAuthentication() 
	{
		AuthPayload payload = (AuthPayload)super.getPayload();
		ApiInfo apiInfo = payload.getActivateDeviceApi();
		String activateDeviceUrl = null;

		if (apiInfo != null)
		{
			activateDeviceUrl = payload.getActivateDeviceApi().url;
		}
		// Both a missing ApiInfo and an empty URL land here and fail with 26003, with "empty"
		// logged as LoginURL.
		if (StringUtils.isNullOrEmpty(activateDeviceUrl))
		{
			// cannot login without a login url
			ConnectionLog.i(ownerName, displayName, "LoginUrl is null/empty, so aborting login attempt");
			super.addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));
			notifyAuthFailure(26003);
		}
		else
		{
			String username = payload.getNai();
			String password = payload.getPassword();
			String activationStateUrl = null;
			ApiInfo actStateUrl = payload.getActivationStateApi();
			if (actStateUrl != null)
			{
				// It may stay null; handleTransactionSuccess then fails with 26004 after a
				// successful post.
				activationStateUrl = payload.getActivationStateApi().url;
			}

			ConnectionLog.i(ownerName, displayName,  "Logging in with NAI =",
					CoreUtil.obfuscateUsername(username, 2, true, appContext));
			String response = postCredentials(activateDeviceUrl, username, password);
			if (response != null)
			{				
				JSONObject json = null;   
				String txnId = null;

				try
				{
					json = new JSONObject(response);
					// A missing TransactionID key throws here, leaving txnId null and sending the
					// body to handleTransactionFailure.
					txnId = json.getString("TransactionID");
				}
				catch (JSONException je)
				{
					ConnectionLog.e(ownerName, displayName, "JSONException:", je.getMessage());
				}

				if (txnId == null)
				{
					handleTransactionFailure(json); // some kind of error occurred from server
				}
				else
				{
					handleTransactionSuccess(txnId, activationStateUrl);
				}
			}
		}
	}
}
