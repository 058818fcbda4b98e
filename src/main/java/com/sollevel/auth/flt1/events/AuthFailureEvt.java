/*
 * State-machine event named AuthFailureEvt that carries one integer error code, which stays zero
 * unless the constructor sets it.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthFailureEvt extends StateMachineEvent
{
	private int errorCode = 0;
	
	public AuthFailureEvt(int errCode)
	{
		super("AuthFailureEvt");
		errorCode = errCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
}
