package com.sollevel.statemachine;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;

import android.content.Context;

/**
 * Extend this class to define a state that works together with a flow of
 * events to change this state from one to another.
 * 
 */
public abstract class State
{
	/**
	 * Toggled only by StateMachine.setNewState, false before the first transition even for the
	 * initial state.
	 */
	private boolean active;
	protected final Context appContext;
	protected CompositeAccumulator accumulator;  
	protected final String name;
	protected final String ownerName;
	protected final String displayName;
	protected Payload payload;
	protected final StateMachine machine;
	
	public State(String stateName, StateMachine stateMachine)
	{
		appContext = stateMachine.getAppContext();
		name = stateName;
		// Falls back to the state's own name when the machine reports no owner.
		ownerName = stateMachine.getOwnerName() != null ? stateMachine.getOwnerName() : stateName;
		displayName = stateName;
		machine = stateMachine;
	}

	// set active flag
	final void setActive(boolean isActive)
	{
		active = isActive;
	}
	
	/**
	 * Returns false, adding nothing, until an accumulator has been set on this state or when acc
	 * is null.
	 */
	protected boolean addAccumulator(CompositeAccumulator acc)
	{
		if ((accumulator != null) && (acc != null))
		{
			accumulator.addAccumulator(acc);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	protected boolean addLeafAccumulator(LeafAccumulator lacc)
	{
		if ((accumulator != null) && (lacc != null))
		{
			accumulator.addLeafAccumulator(lacc);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// states are treated equal if and only if their state names are equal
	@Override
	public boolean equals(Object other)
	{
		if (other != null && other instanceof State)
		{
			State otherState = (State)other;
			return this.name.equals(otherState.name);
		}
		
		return false;
	}

	/**
	 * @return Returns an instance to {@link CompositeAccumulator}
	 */
	public CompositeAccumulator getAccumulator()
	{
		return accumulator;
	}
	
	public final String getName()
	{
		return name;
	}

	public Payload getPayload()
	{
		return payload;
	}
	
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Following state transition this event will fire first in the new state
	 */
	public void onEnter()
	{
		// no body here following state transition this event will fire first in the new state.
	}
	
	/**
	 * Prior to state transition out of this state onExit is called first.
	 */
	public void onExit()
	{
		// no body here. Prior to state transition out of this state onExit is called first.
	}

	/**
	 * When a state timer expires, this event will be called 
	 */
	public void onTimeout()
	{
		// no body here.
	}

	/**
	 * Returns false when the machine is not running or the event could not be queued.
	 */
	protected boolean postEvent(StateMachineEvent event)
	{
		boolean ret = false;
		if (machine != null)
		{
			ret = machine.postEvent(event);
		}
		
		return ret;
	}
	
	protected boolean postEvent(StateMachineEvent event, long delayMilliSeconds)
	{
		boolean ret = false;
		if (machine != null)
		{
			ret = machine.postEvent(event, delayMilliSeconds);
		}
		
		return ret;
	}
	
	public void setAccumulator(CompositeAccumulator transitionAccumulator)
	{
		accumulator = transitionAccumulator;
	}
	
	/**
	 * Called on every transition with the event's context; ignored unless a subclass overrides it.
	 */
	public void setContext(StateContext context)
	{
		//no body here. 
	}
	
	public void setPayload(Payload payload)
	{
		this.payload = payload;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
