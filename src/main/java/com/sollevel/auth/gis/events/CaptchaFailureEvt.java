/*
 * Event named "CaptchaFailureEvt" that carries an integer error code fixed at construction.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaFailureEvt extends StateMachineEvent{
	final int errorCode;

	public CaptchaFailureEvt(int errorCode) {
		super("CaptchaFailureEvt");
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }

}
