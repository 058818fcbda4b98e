/*
 * State-machine event named AuthSuccessEvt that carries the integer connection code given to its
 * constructor.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthSuccessEvt extends StateMachineEvent
{
	int connectCode = 0;
	
	public AuthSuccessEvt(int connectionCode)
	{
		super("AuthSuccessEvt");
		connectCode = connectionCode;
	}
	
	public int getConnectCode()
	{
		return connectCode;
	}
}
