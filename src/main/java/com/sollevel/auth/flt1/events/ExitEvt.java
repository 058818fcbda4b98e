/*
 * State-machine event that carries no data and is identified only by the name ExitEvt.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

public class ExitEvt extends StateMachineEvent {

	public ExitEvt()
	{
		super("ExitEvt");
	}
}
