/*
 * Event named "ExitEvt" that carries no data.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class ExitEvt extends StateMachineEvent{

	public ExitEvt() {
		super("ExitEvt");
	}

}
