/*
 * Wraps a list of integer failover error codes passed to the constructor; the getter returns that
 * same list reference, so any change to the list is seen by every holder.
 */
package com.sollevel.conn.status;

import java.util.List;

public class FailoverErrors {
	
	private final List<Integer> failoverErrorList;
	
	public FailoverErrors(boolean finalState , boolean failoverFlow, List<Integer> failoverErrorList) {
		this.failoverErrorList = failoverErrorList;
    }
	
	public void setFinalState(boolean finalState) {
	}
	
	public List<Integer> getFailoverErrorList() {
		return failoverErrorList;
	}

}
