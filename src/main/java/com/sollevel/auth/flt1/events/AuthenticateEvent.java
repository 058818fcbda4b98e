/*
 * State-machine event named AuthenticateEvent whose payload holds the device-activation API, the
 * activation-state API and the allowed TLS protocol names.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.auth.flt1.payload.AuthPayload;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvent extends StateMachineEvent 
{
	public AuthenticateEvent(AuthService.ApiInfo activateDeviceApi, 
			AuthService.ApiInfo activationStateApi, String[] tlsProtocols)
	{
		super("AuthenticateEvent");
		// Sets the inherited payload field, so the three constructor arguments travel with the
		// event as one AuthPayload.
		payload  = new AuthPayload(activateDeviceApi, activationStateApi, tlsProtocols);
	}
}
