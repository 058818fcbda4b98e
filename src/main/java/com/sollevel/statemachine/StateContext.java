package com.sollevel.statemachine;

/**
 * A state context that is carried as payload within an event and onto the state.
 */
public abstract class StateContext
{
	// No body here...
}
