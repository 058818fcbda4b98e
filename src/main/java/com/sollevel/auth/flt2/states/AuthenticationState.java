package com.sollevel.auth.flt2.states;

import com.sollevel.statemachine.StateMachine;

/**
 * FLT2 authentication: the GIS authentication, started from the next URL of an
 * AuthRequestPayload (polled for the GIS reply) instead of a credentials post.
 */
public class AuthenticationState extends com.sollevel.auth.gis.state.AuthenticateState
{
	public AuthenticationState(StateMachine stateMachine)
	{
		// The display name is all this class adds to the GIS state.
		super("FLT2AuthenticationState: ", stateMachine);
	}
}
