/*
 * Shared base for the GIS authentication states, holding helpers that record results and traces
 * and that pause the calling thread. Results go to the state's own accumulator and also, when the
 * state machine is a GisAuthenticator with a non-null login-info accumulator, to that accumulator.
 * Response snapshots are composites of URL, status code and a body value, where the body is either
 * the whole text in CDATA or only its WISPr tags, and is JSONObject.NULL for unsuccessful
 * responses. The delay helpers sleep in whole seconds on the caller's thread.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtils;
import com.sollevel.util.TimeUtils;
import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;

import org.json.JSONObject;

public abstract class GisBaseState extends State
{
	public GisBaseState(String ownerName, StateMachine machine)
	{
		super(ownerName, machine);
	}

	/**
	 * Returns the WISPr tags found by GisUtil; if extraction throws, the message is logged and an
	 * empty string is returned.
	 */
	private String extractWisprTags(HttpResponse response)
	{
		try
		{
			String respBody = response.getResponseBody();
			GisUtil gisUtil = new GisUtil(ownerName);
			return gisUtil.extractWISPrTags(respBody);
		}
		catch (Exception ex)
		{
			ConnectionLog.error(ownerName, ex.getMessage());
		}
		return "";
	}

	/**
	 * Adds a composite under tag to the login-info accumulator only; when the machine is not a
	 * GisAuthenticator, or that accumulator is null, nothing is recorded.
	 */
	private void addResponseAccumulator(String tag, HttpResponse response, Object obj)
	{
		CompositeAccumulator respAccumulator = new CompositeAccumulator(tag); 
		respAccumulator.addLeafAccumulator(new LeafAccumulator("requestURL",response.getURL()));
		respAccumulator.addLeafAccumulator(new LeafAccumulator("httpResponseCode", response.getResponseCode()));
		respAccumulator.addLeafAccumulator(new LeafAccumulator("response", obj)); 

		StateMachine stateMachine = machine;
		if (stateMachine != null && stateMachine instanceof GisAuthenticator)
		{
			CompositeAccumulator acct = ((GisAuthenticator)stateMachine).getLoginInfoAccumulator();
			if (acct != null)
				acct.addAccumulator(respAccumulator);
		}
	}

	/**
	 * Example: a successful response with body <x/> gives that body wrapped in CDATA, an empty
	 * body gives an empty string, and an unsuccessful response gives JSONObject.NULL, which
	 * serialises as JSON null.
	 */
	private Object encodeResponseBody(HttpResponse response)
	{
		if (!response.isSuccess())
			return JSONObject.NULL;

		Object obj = "";
		return StringUtils.isNullOrEmpty(response.getResponseBody()) ? obj : 
				StringUtils.encloseWithinCData(response.getResponseBody());
	}

	private void sleepSeconds(final int seconds)
	{
		try
		{
			// Zero or negative values return at once; an interrupt is logged and ends the wait.
			if (seconds > 0)
			{
				ConnectionLog.info(ownerName, "Sleeping for ", seconds);
				Thread.sleep(seconds * 1000);
			}
		}
		catch (final InterruptedException e)
		{
			ConnectionLog.error(ownerName, e.getMessage());
		}
	}

	/**
	 * Unlike encodeResponseBody, this reduces a non-empty body to its WISPr tags. When no tags are
	 * found, or extraction fails, the result is an empty CDATA section, while an empty body gives
	 * a plain empty string.
	 */
	private Object buildGisResponseData(final HttpResponse response)
	{
		Object responseData = "";
		if (!response.isSuccess())
			return JSONObject.NULL;
		
		if (!StringUtils.isNullOrEmpty(response.getResponseBody()))
		{
			final String wisprTags = extractWisprTags(response);
			responseData = StringUtils.isNullOrEmpty(wisprTags) ? StringUtils.encloseWithinCData("") :
																  StringUtils.encloseWithinCData(wisprTags);
		}

		return responseData;
	}
	
	/**
	 * Puts the digit 9 in front of the decimal code, so 20004 becomes 920004; the result must fit
	 * in an int or parseInt throws.
	 */
	int toNinePrefixedCode(int stausCode)
	{
		return Integer.parseInt("9" + String.valueOf(stausCode));
	}

	/**
	 * Records one AuthLoginPollTrace entry per call, using the body passed in, which may differ
	 * from the response's own body.
	 */
	void addPollTrace(HttpResponse response, String responseBody, int redirectCount)
	{
		CompositeAccumulator pollTraceAcct = new CompositeAccumulator("AuthLoginPollTrace");
		pollTraceAcct.addLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));
		pollTraceAcct.addLeafAccumulator(new LeafAccumulator("URL", response.getURL()));
		pollTraceAcct.addLeafAccumulator(new LeafAccumulator("Resp", responseBody));
		super.addAccumulator(pollTraceAcct);
	}

	void addDiscoveryTrace(final String url, final String responseBody)
	{
		CompositeAccumulator apnPollTraceAcct = new CompositeAccumulator("AuthDiscovery");
		apnPollTraceAcct.addLeafAccumulator(new LeafAccumulator("URL", url));
		apnPollTraceAcct.addLeafAccumulator(new LeafAccumulator("Response", responseBody));
		addAccumulator(apnPollTraceAcct);
	}

	/**
	 * The code, the status, and the end time (as a formatted string and as epoch milliseconds) go
	 * to the state's accumulator; only the code is copied to the login-info accumulator.
	 */
	protected void addAuthenticationResult(final int connectionStatusCode, final String connectionStatus)
	{
		accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(connectionStatusCode)));
		ConnectionLog.info(ownerName, "SQM_CODE: ", connectionStatusCode);
		accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionStatus)); 
		accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
		accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
		StateMachine stateMachine = machine;
	    if (stateMachine != null && stateMachine instanceof GisAuthenticator)
	    {
	    	CompositeAccumulator acct = ((GisAuthenticator)stateMachine).getLoginInfoAccumulator();
  			if (acct != null)
  			{
  				acct.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", connectionStatusCode));
  			}
	    }
	}

	
	protected void addErrorTrace(String errCode, String errMsg)
	{
		CompositeAccumulator errTrace = new CompositeAccumulator("ErrorTrace");
		errTrace.addLeafAccumulator(new LeafAccumulator("Code", errCode));
		errTrace.addLeafAccumulator(new LeafAccumulator("Detail", errMsg));
		addAccumulator(errTrace);
	}
	/**
	 * Stores the whole response body in CDATA, not just its WISPr tags.
	 */
	protected void addFLT2ResponseDataToLoginAccumulator(String tag, HttpResponse response)
	{
		addResponseAccumulator(tag, response, encodeResponseBody(response));
	}

	protected void addGisResponseDataToLoginInfoAccumulator(String tag, HttpResponse response)
	{
		addResponseAccumulator(tag, response, buildGisResponseData(response));
	}

	protected void handleDelay(final int delay)
	{
		sleepSeconds(delay);
	}

	protected void handleDelay(final int messageDelay, final int defaultDelay)
	{
		ConnectionLog.info(ownerName, "handleDelay : messageDelay = ", messageDelay, ", default = ", defaultDelay);
		// The larger of the two values wins: messageDelay 2 with default 5 sleeps 5 seconds, and 8
		// with 5 sleeps 8.
		final int delay = (messageDelay < defaultDelay) ? defaultDelay : messageDelay;
		sleepSeconds(delay);
	}
}
