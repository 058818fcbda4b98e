/*
 * Pairs a source and a target state. The machine enters the target, and the table keys the pair by
 * the source's name, which toString also prints.
 */
package com.sollevel.statemachine;

/**
 * A transition entity...
 */
final class Transition
{
	private State fromState;
	private State toState;

	public Transition(State from, State to)
	{
		fromState = from;
		toState = to;
	}

	public State getFromState()
	{
		return fromState;
	}

	public State getToState()
	{
		return toState;
	}
	
	@Override
	public String toString()
	{
		return new StringBuffer()
			.append("from: ")
			.append(fromState.getName())
			.append(" to: ")
			.append(toState.getName())
			.toString();
	}
}
