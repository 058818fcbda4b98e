package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.data.SessionInfoPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Lookup found the portal: show the captcha. Carries the portal session in a SessionInfoPayload.
 */
public class CaptchaLaunchEvent extends StateMachineEvent
{
	public CaptchaLaunchEvent(String jSessionId, String originatingServer)
	{
		super("CaptchaLaunchEvent");
		// The session id is null when the portal set no cookie. The cast in setNetworkName relies
		// on this payload type.
		payload = new SessionInfoPayload(jSessionId, originatingServer);
	}

	public void setNetworkName(String networkName)
	{
		((SessionInfoPayload) payload).setNetworkName(networkName);
	}
}
