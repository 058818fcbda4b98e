/*
 * State entered from authenticate on AuthSuccessEvt; it adds nothing beyond its display name.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.auth.gis.state.GisBaseState;
import com.sollevel.statemachine.StateMachine;

public class DoneState extends GisBaseState {

	public DoneState(StateMachine stateMachine) {
		super("DoneAuthenticatingState", stateMachine);
	}
}
