/*
 * Shared base for the authenticator states; it lets a state record an outcome in the accumulator
 * it inherits.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.TimeUtils;
import com.sollevel.util.Logger;

import accumulator.LeafAccumulator;

public abstract class AuthBaseState extends State{
	public AuthBaseState(String displayName, StateMachine stateMachine)
	{
		super(displayName, stateMachine);
	}
	
	/**
	 * Appends four entries in order: the numeric code as text, the status string ("1" for success
	 * and "0" for failure, as callers pass them), a formatted end time and the epoch milliseconds.
	 */
	protected void addAuthenticationResult(int sqmCode, String connStatus)
	{
		accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmCode)));
		Logger.i(ownerName, "SQM_CODE: ", sqmCode);
		accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connStatus));
		accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
		accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
	}

}
