/*
 * Pairs a state with its timeout in seconds, which the machine multiplies by 1000 when scheduling.
 */
package com.sollevel.statemachine;

final class Timeout
{
	private int timeout;
	private State state;
	
	public Timeout(int seconds, State owner)
	{
		timeout = seconds;
		state = owner;
	}

	public State getState()
	{
		return state;
	}

	public int getTimeout()
	{
		return timeout;
	}
}
