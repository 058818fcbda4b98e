/*
 * Stores at most one transition per event class and source state, keyed by the event's class name,
 * a dot and the state's name. A lookup tries the current state first and then "AnyState", so a
 * rule whose source is an AnyState applies to any state that has no rule of its own. The table
 * also records every event class that has a rule, so the machine can pass events it has no rule
 * for to its own handler.
 */
package com.sollevel.statemachine;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class TransitionTable
{
	protected HashMap<String, EventTransition> transitionsByKey;
	protected List<Class<? extends StateMachineEvent>> eventClasses;

	public TransitionTable()
	{
		transitionsByKey = new HashMap<String, EventTransition>();
		eventClasses = new ArrayList<Class<? extends StateMachineEvent>>();
	}
	
	private Transition findTransition(State currentState, StateMachineEvent eventObj)
	{
		// The state's name comes through its toString, so an event class com.x.Go in state Idle
		// gives the key "com.x.Go.Idle".
		String key = String.format("%s.%s", eventObj.getClass().getName(), currentState);
		EventTransition transition = transitionsByKey.get(key);
		
		if (transition == null)
		{
			String anyStateKey = String.format("%s.%s", eventObj.getClass().getName(), "AnyState");
			//check for any state...
			transition = transitionsByKey.get(anyStateKey);
		}
		
		if (transition != null)
		{
			return transition.getTransition();			
		}
		else
		{
			return null;
		}
	}
	
	public void addTransitionForEvent(Transition t, Class<? extends StateMachineEvent> eventClass)
	{
		String key = String.format("%s.%s", eventClass.getName(), t.getFromState());
		
		// The first rule for a key wins, and a later rule with the same event and source is logged
		// and ignored.
		if (transitionsByKey.containsKey(key))
		{
			ConnectionLog.e("OM.TransitionTable", String.format("ignoring duplicate transition: key %s exists already", key));
			return;
		}
		
		EventTransition eventTransition = new EventTransition(eventClass, t);
		transitionsByKey.put(key, eventTransition);
		
		if (!eventClasses.contains(eventClass))
		{
			eventClasses.add(eventClass);
		}
	}
	
	public Transition getNextTransition(State currentState, StateMachineEvent eventObj)
	{
		// An empty table returns null before the lookup, so nothing is logged.
		if (transitionsByKey.isEmpty())
		{
			return null;
		}
		
		Transition transition = findTransition(currentState, eventObj);
		
		if (transition == null)
		{
			ConnectionLog.i("OM.TransitionTable",
			        new Object[] { String.format("no transition from current state: %s for event %s",
			                currentState.getName(),
			                eventObj.getName()) });
		}
		
		return transition;
	}
	
	public boolean isMyEvent(StateMachineEvent eventObj)
	{
		boolean ret = false;
		
		// This matches only the exact runtime class, so a subclass of a registered event class
		// does not count.
		if (eventClasses.contains(eventObj.getClass()))
		{
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		ArrayList<String> keys = new ArrayList<String>(transitionsByKey.keySet());
	
		for (String key : keys)
		{
			EventTransition eventTransition = transitionsByKey.get(key);
			
			sb.append(eventTransition != null ? eventTransition.toString() : "\n MISSING EVENT-TRANSITION PAIR");
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
