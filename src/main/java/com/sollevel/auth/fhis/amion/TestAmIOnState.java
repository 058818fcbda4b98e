/*
 * Checks whether the connection reaches the network by fetching a lookup URL and searching the
 * response for known text, then reports a result code as a state-machine event. onEnter resets the
 * attempt counter and loads the URL, the entry list and the accumulator from the base state; it
 * then makes the first startTestAmIOn call with the code read from the ErrorPayload. Each request
 * is answered by an AmIOnCallback, which either posts the result or schedules another
 * startTestAmIOn after 3000 ms. The attempts field is shared by every request and callback: an
 * error stops retrying once it reaches 2, and an unmatched body once it reaches 6.
 */
package com.sollevel.auth.fhis.amion;

import com.sollevel.auth.fhis.payload.ErrorPayload;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;

import accumulator.CompositeAccumulator;
import app.net.OMHttpClient;

import java.util.ArrayList;

public class TestAmIOnState extends FhisState
{	
	/**
	 * Incremented by each startTestAmIOn call and reset only in onEnter. Both retry limits
	 * therefore count all requests made during this visit to the state, errors and mismatches
	 * together.
	 */
	int 							attempts;
	private String 					lookUpUrl;
	ArrayList<AmIOnEntry> 			amIOnList;
	private CompositeAccumulator 	accumulator;

	public TestAmIOnState(StateMachine machine)
	{
		this("FHISTestAmIOnState: ", machine);	
	}

	public TestAmIOnState(String name, StateMachine machine)
	{
		super(name, machine);
	}

	private void postResult(int fhisResultCode)
	{		
		// Only 22000 is recorded as "1"; every other code, including 22100, 22200 and 22300, is
		// recorded as "0".
		String res = (fhisResultCode == 22000) ? "1" : "0";
		addAuthenticationResult(fhisResultCode, res);
		
		StateMachineEvent smEvent = new TestAmIOnResultEvt(fhisResultCode);
		smEvent.setAccumulator(accumulator);
		super.postEvent(smEvent);
	}
	
	/**
	 * 
	 * @param fhisErrorCode, if == -1, the result becomes 22005 if the AmIOn test fails.
	 * Any other code is kept as the result if the AmIOn test fails.
	 */
	final void startTestAmIOn(int fhisErrorCode)
	{
		JsonLog.ConnectionLog.info(ownerName, displayName, "startTestAmIOn: errorCode = ", fhisErrorCode);
		attempts++;
		OMHttpClient httpClient = new HttpClientFactory().getApacheInstance("");
		httpClient.setAllowHtmlRedirect(true);
		httpClient.setFollowHttpRedirects(true);
		// The callback captures the incoming code, so each retry reuses it and the final result is
		// derived from the same value.
		httpClient.sendHttpRequest(lookUpUrl, 0, null, new AmIOnCallback(fhisErrorCode), false, 10);
	}

	class AmIOnCallback extends AsyncResponseHandler
	{
		final int errorCode;
		AmIOnCallback(int errCode)
		{
			super();
			this.errorCode = errCode;
		}

		@Override
		public void onError(final HttpResponse response)
		{
			// Example with input -1: the first error sees attempts 1 and retries after 3000 ms;
			// the second error sees 2 and posts 22005.
			if (attempts >= 2)
			{
				JsonLog.ConnectionLog.debug(ownerName, displayName, "AmIon fail");
				if (errorCode == -1)
					 postResult(22005);
				else postResult(errorCode);
			}
			else
			{
				postDelayed(new Runnable()
				{
					public void run()
					{
						startTestAmIOn(errorCode);
					}
				}, 3000);
			}			
		}	

		@Override
		public void onSuccess(final HttpResponse response)
		{
			JsonLog.ConnectionLog.debug(ownerName, displayName, "AmIon success");
			String responseBody = response.getResponseBody();			
			if (responseBody != null && amIOnList != null) 
			{
				int listSize = amIOnList.size();
				for (int i = 0; i < listSize; i++) {
					String responseMatch = amIOnList.get(i).getResponse();
					// Plain substring match, not a regex; the first entry whose response text
					// occurs in the body decides the result and ends the scan.
					if (responseBody.contains(responseMatch)) 
					{
						// Input codes map to their success codes: -1 to 22000, 22101 to 22100,
						// 22201 to 22200, 22301 to 22300. Any other input is posted as it is.
						if (errorCode == -1) {
							postResult(22000);
							JsonLog.ConnectionLog.info(ownerName, displayName, "onSuccess - FHIS_LOGIN_SUCCEEDED with ",
							                           22000);
						}
						else if (errorCode == 22101) {
							postResult(22100);
							JsonLog.ConnectionLog.info(ownerName, displayName, "onSuccess - FHIS_LOGIN_SUCCEEDED with ",
							                           22100);
						}
						else if (errorCode == 22201) {
							postResult(22200);
							JsonLog.ConnectionLog.info(ownerName, displayName, "onSuccess - FHIS_LOGIN_SUCCEEDED with ",
							                           22200);
						}
						else if (errorCode == 22301) {
							postResult(22300);
							JsonLog.ConnectionLog.info(ownerName, displayName, "onSuccess - FHIS_LOGIN_SUCCEEDED with ",
							                           22300);
						}
						else {
							postResult(errorCode);
						}
						return;
					}
				}
				JsonLog.ConnectionLog.debug(ownerName, displayName,
				                            "onSuccess - responsebody do not match retry");
				// Each unmatched body counts as one attempt, so with input 22101 and no match the
				// sixth request posts 22101 unchanged.
				if (attempts >= 6) 
				{
					if (errorCode == -1)
						 postResult(22005);
					else postResult(errorCode);
				}
				else 
				{
					postDelayed(new Runnable() 
					{
						public void run() 
						{
							startTestAmIOn(errorCode);
						}
					}, 3000);
				}
			}
		}
	}	

	@Override
	public void onEnter()
	{
		super.onEnter();
		attempts = 0;

		lookUpUrl = super.getLookUpUrl();		
		amIOnList = super.getAmIOnList();
		accumulator = super.getFhisAccumulator();

		ErrorPayload payload = (ErrorPayload) getPayload();
		startTestAmIOn(payload.getmErrorCode());
	}	
}
