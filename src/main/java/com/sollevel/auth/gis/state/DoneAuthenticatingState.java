/*
 * Named GIS state for finished authentication; it adds no behaviour to GisBaseState.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

public class DoneAuthenticatingState extends GisBaseState
{
	public DoneAuthenticatingState(StateMachine machine)
	{
		super("DoneAuthenticatingState", machine);
	}
}
