/*
 * Named GIS exit state; it adds no behaviour to GisBaseState.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

public class ExitState extends GisBaseState
{
	public ExitState(StateMachine machine)
	{
		super("ExitState", machine);
	}
}
