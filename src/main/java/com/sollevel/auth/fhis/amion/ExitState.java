/*
 * FHIS state named "ExitState" with no behaviour beyond FhisState.
 */
package com.sollevel.auth.fhis.amion;

import com.sollevel.statemachine.StateMachine;

public class ExitState extends FhisState
{
	public ExitState(StateMachine session)
	{
		super("ExitState", session);
	}
}
