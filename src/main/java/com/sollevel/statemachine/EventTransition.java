package com.sollevel.statemachine;

/**
 * A class representing a transition, that occurs when a specific event happens
 * and while the state machine is in a particular state.
 * 
 * @see StateMachineEvent
 * @see Transition
 */
final class EventTransition
{
	/**
	 * Pairs a transition with the event class it was registered for; the class is only used in
	 * toString.
	 */
	final private Transition transition;
	final private Class<? extends StateMachineEvent> eventClass;
	
	public EventTransition(Class<? extends StateMachineEvent> evtClass, Transition t)
	{
		eventClass = evtClass;
		transition =  t;
	}

	public Transition getTransition()
	{
		return transition;
	}
	
	@Override
	public String toString()
	{		
		// Throws NullPointerException if the event class or transition is null.
		return new StringBuffer()
			.append("Evt: ")
			.append(eventClass.getName())
			.append(" ")
			.append(transition.toString())
			.toString();
	}
}
