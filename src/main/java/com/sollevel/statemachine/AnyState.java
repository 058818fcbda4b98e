/*
 * A state named "AnyState" with empty hooks, whose name the transition table uses as its fallback
 * key.
 */
package com.sollevel.statemachine;

public final class AnyState extends State
{
	public AnyState(StateMachine stateMachine)
	{
		super("AnyState", stateMachine);
	}
	
	@Override
	public void onEnter()
	{
		//empty
	}
	
	@Override
	public void onExit()
	{
		//empty
	}
}
