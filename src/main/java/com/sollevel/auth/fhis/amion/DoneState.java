/*
 * Terminal FHIS state named "DoneState" with no behaviour beyond FhisState.
 */
package com.sollevel.auth.fhis.amion;

import com.sollevel.statemachine.StateMachine;

public class DoneState extends FhisState
{
	public DoneState(StateMachine session)
	{
		super("DoneState", session);
	}
}
