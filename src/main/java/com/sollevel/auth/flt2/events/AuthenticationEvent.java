package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.data.AuthRequestPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The captcha was accepted: authenticate by following the portal's next URL.
 */
public class AuthenticationEvent extends StateMachineEvent
{
	public AuthenticationEvent(String nextUrl)
	{
		super("AuthenticationEvent");
		// Always an AuthRequestPayload, which the cast in setHasDynPassword relies on.
		payload = new AuthRequestPayload(nextUrl);
	}

	public void setHasDynPassword(boolean hasDynPassword)
	{
		((AuthRequestPayload) payload).setHasDynPassword(hasDynPassword);
	}
}
