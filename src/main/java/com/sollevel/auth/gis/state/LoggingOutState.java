/*
 * Performs GIS logout. On entry it takes the logout URL and TLS protocols from the payload, sends
 * one asynchronous request, and parses a 200 or 302 reply for GIS logout tags. Every path ends by
 * posting LogoffDoneEvt with the state's accumulator, including a missing payload or URL, an HTTP
 * failure, a transport error, absent tags and an unexpected GIS code. So the outcome is only
 * logged and traced, never signalled as a separate failure.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.payload.LogoutPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.StringUtils;
import accumulator.LeafAccumulator;
import app.net.OMHttpClient;

public class LoggingOutState extends GisBaseState
{
	public LoggingOutState(final StateMachine machine)
	{
		super("LoggingOutState: ", machine);
	}

	private void postLogoffDone()
	{
		StateMachineEvent evt = new LogoffDoneEvt();
		evt.setAccumulator(accumulator);
		super.postEvent(evt);
	}

	
	private void performLogoutRequest(String logoutUrl, String[] tlsProtocols)
	{
		// A missing URL is treated as done rather than failed, and no request is sent.
		if (StringUtils.isNullOrEmpty(logoutUrl))
		{			
			ConnectionLog.error(ownerName, displayName, "No GIS logout URL, sending GIS LogOff Success");
			postLogoffDone();
			return;
		}
		super.addLeafAccumulator(new LeafAccumulator("LogoutURL", logoutUrl));

		OMHttpClient client = new HttpClientFactory().getApacheInstance(Constants.appName, tlsProtocols);
		client.setConnectTimeout(4000);
		client.setReadTimeout(4000);
		
		client.sendHttpRequest(logoutUrl, 0, null, new AsyncResponseHandler()
		{
			@Override public void onSuccess(HttpResponse response)
			{
				int respCode = response.getResponseCode();
				ConnectionLog.info(ownerName, displayName, "HTTP code returned(logoff state): ", respCode);
				switch (respCode)
				{
					case 200:
					case 302:
						processHttpResponse(response);
						break;
					default:
						ConnectionLog.error(ownerName, displayName, String.format("GIS logout failure: HTTP code = %d", respCode));
						// Statuses other than 200 and 302 are traced with their body and still
						// finish logoff.
						addErrorTrace(String.valueOf(response.getResponseCode()), 				response.getResponseBody());
						postLogoffDone();
				}
			}

			@Override public void onError(HttpResponse response)
			{
				ConnectionLog.error(ownerName, displayName, String.format("Http error. Code = %d", response.getResponseCode()));
				addErrorTrace(String.valueOf(response.getResponseCode()), 
						response.getThrowable().getMessage());
				// Transport errors are traced with the throwable's message and finish logoff like
				// a success.
				postLogoffDone();
			}
		});
	}

	private void processGISInfo(GisMessage msg)
	{
		super.addLeafAccumulator(new LeafAccumulator("GISMessage", msg.toString()));
		ConnectionLog.info(ownerName, displayName, String.format("received: %s", msg.toString()));
		int gisRespCode = msg.getResponseCode(); 
		switch (gisRespCode)
		{
			// 150 is the only GIS code logged as logout success; any other code is logged as a
			// failure, and both cases go on to postLogoffDone.
			case 150:
				ConnectionLog.info(ownerName, displayName, "Logout success");
				break;
			default:
				ConnectionLog.info(ownerName, displayName, String.format("got GIS response code: %d", gisRespCode));
				ConnectionLog.logDiagInfoEx(ownerName, displayName, String.format("GIS logout failed. unkown error %d", gisRespCode));
		}

		postLogoffDone();
	}

	private void processHttpResponse(HttpResponse response)
	{
		String respBody = response.getResponseBody();
		ConnectionLog.info(ownerName, displayName, "AP/Gateway response: ", CoreUtil.getLogFilteredString(respBody, 1));

		GisUtil gisUtil = new GisUtil(ownerName);
		// A null message means no GIS logout tags were found in the body.
		GisMessage msg = gisUtil.getGISInfo(respBody);
		if (msg == null)
		{
			ConnectionLog.info(ownerName, displayName, "Protocol error. GIS logout tags not found");
			postLogoffDone();
		}
		else
		{
			processGISInfo(msg);
		}

	}

	@Override public void onEnter()
	{
		// The payload is cast without a type check; a null payload skips the request and finishes
		// logoff at once.
		LogoutPayload payload = (LogoutPayload) super.getPayload();
		if (payload == null)
		{
			ConnectionLog.error(ownerName, displayName, "logout payload is null, posting logut success");
			postLogoffDone();
		}
		else
		{
			performLogoutRequest(payload.getLogoutUrl(), payload.getTLSProtocols());
		}
	}
}
