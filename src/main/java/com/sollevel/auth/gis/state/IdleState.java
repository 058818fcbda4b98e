package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Idle state of gis authentication process
 *
 */
public class IdleState extends GisBaseState
{
	public IdleState(StateMachine machine)
	{
		super("IdleState", machine);
	}
}
