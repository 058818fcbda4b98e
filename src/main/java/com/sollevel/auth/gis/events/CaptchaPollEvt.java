/*
 * Event whose name is supplied by the caller.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaPollEvt extends StateMachineEvent {

	public CaptchaPollEvt(String name) {
		super(name);
	}
	
}
