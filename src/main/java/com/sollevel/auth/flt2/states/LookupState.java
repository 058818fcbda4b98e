package com.sollevel.auth.flt2.states;

import com.sollevel.auth.flt2.events.CaptchaLaunchEvent;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.payload.StartPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;

import java.util.List;
import java.util.Map;

/**
 * FLT2 lookup: the GIS lookup, except that the portal's login message leads to the captcha with
 * the portal session (its JSESSIONID cookie) instead of straight to authentication.
 */
public class LookupState extends com.sollevel.auth.gis.state.LookupState
{
	public LookupState(StateMachine stateMachine)
	{
		super("FLT2LookupState: ", stateMachine);
	}

	@Override
	protected void processFinalResponse(GisMessage gisMsg, HttpResponse resp)
	{
		// May be null; the captcha is launched anyway, with the start URL as the originating
		// server.
		String jSessionId = getSessionCookie(resp);
		ConnectionLog.i(ownerName, displayName, "portal found, session: ", jSessionId != null ? "yes" : "none");
		CaptchaLaunchEvent evt = new CaptchaLaunchEvent(jSessionId, ((StartPayload) getPayload()).getStartUrl());
		evt.setAccumulator(accumulator);
		postEvent(evt);
	}

	/** The JSESSIONID cookie the portal set, or null. */
	static String getSessionCookie(HttpResponse resp)
	{
		Map<String, List<String>> headers = resp.getHeaderFields();
		if (headers == null)
			return null;
		for (Map.Entry<String, List<String>> header : headers.entrySet())
		{
			// Header names compare case-insensitively, and entries with a null name are skipped.
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie"))
				continue;
			for (String cookie : header.getValue())
			{
				// Keeps only the name=value part: "JSESSIONID=abc; Path=/" gives "abc". The first
				// JSESSIONID wins, and the name match is case-sensitive.
				String pair = cookie.split(";", 2)[0].trim();
				if (pair.startsWith("JSESSIONID="))
					return pair.substring("JSESSIONID=".length());
			}
		}
		return null;
	}
}
