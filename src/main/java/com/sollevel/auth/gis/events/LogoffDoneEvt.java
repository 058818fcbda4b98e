/*
 * Event named "LogoffDoneEvt" that carries no data.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class LogoffDoneEvt extends StateMachineEvent {
	
	public LogoffDoneEvt() {
		super("LogoffDoneEvt");
	}

}
