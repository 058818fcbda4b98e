/*
 * FHIS state named "IdleState" with no behaviour beyond FhisState.
 */
package com.sollevel.auth.fhis.amion;

import com.sollevel.statemachine.StateMachine;

/**
 * Represents the idle state
 */

public class IdleState extends FhisState
{
	public IdleState(StateMachine session)
	{
		super("IdleState", session);
	}
}
