package com.sollevel.statemachine;

import accumulator.CompositeAccumulator;

import com.sollevel.events.OMEvent;

/**
 * All state machine event must extend this to be able to be handled by the
 * state machine state flow.
 * 
 * Optionally, you can pass any data as payload to be processed by this event.
 * This payload must be set of object that extends the {@link Payload} class.
 * 
 * @see StateMachine
 */
public abstract class StateMachineEvent extends OMEvent
{
	/**
	 * Copied onto the target state by StateMachine.processEvent when a transition fires; may stay
	 * null.
	 */
	protected Payload payload;
	/**
	 * Never assigned in this class, so getContext returns null unless a subclass sets it through
	 * reflection-free means of its own.
	 */
	private StateContext context;
	private CompositeAccumulator accumulator;
	
	protected final String name;
	
	public StateMachineEvent(String eventName)
	{
		name = eventName;
	}
	
	public CompositeAccumulator getAccumulator()
	{
		return accumulator;
	}
	
	public StateContext getContext()
	{
		return context;
	}
	
	/**
	 * Returns the event name.
	 * @return Returns the event name.
	 */
	public final String getName()
	{
		return name;
	}

	/**
	 * Returns the event payload.
	 * @return Returns the event payload.
	 */
	public Payload getPayload()
	{
		return payload;
	}

	public void setPayload(Payload payload)
	{
		this.payload = payload;
	}

	/**
	 * The accumulator set here is handed to the target state on transition, replacing whatever
	 * that state held.
	 */
	public void setAccumulator(CompositeAccumulator transitionAcc)
	{
		accumulator = transitionAcc;
	}
}
