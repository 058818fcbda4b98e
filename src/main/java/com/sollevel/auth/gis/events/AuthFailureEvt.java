/*
 * Event named "AuthFailureEvt" that carries an integer error code and a post-authentication flag.
 * The flag starts false and is changed only through setPerformPostAuthAmIOn.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthFailureEvt  extends StateMachineEvent{
	
	private int errorCode = 0;
	private boolean performPostAuthAmIOn = false;
	
	public AuthFailureEvt(int errorCode)
	{
		super("AuthFailureEvt");
		this.errorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public boolean isPerformPostAuthAmIOn() {
		return performPostAuthAmIOn;
	}

	public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn) {
		this.performPostAuthAmIOn = performPostAuthAmIOn;
	}
	
}
