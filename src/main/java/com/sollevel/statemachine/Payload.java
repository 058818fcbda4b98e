package com.sollevel.statemachine;

/**
 * Payload used by the {@link StateMachineEvent} and {@link State}.
 * Extend this class to attach additional information to the
 * state machine or state machine state.
 * 
 * @see StateMachineEvent
 * @see StateMachine
 */
public abstract class Payload
{
	//no body here.	
}
