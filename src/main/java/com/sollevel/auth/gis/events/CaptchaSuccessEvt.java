/*
 * Event whose name defaults to "CaptchaSuccessEvt" unless one is supplied.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaSuccessEvt extends StateMachineEvent {

	public CaptchaSuccessEvt() {
		this("CaptchaSuccessEvt");
	}

	public CaptchaSuccessEvt(String name) {
		super(name);
	}
}
