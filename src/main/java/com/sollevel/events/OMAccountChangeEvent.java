/*
 * Account event that exposes a StatusFlags value through getAccountChangeParams.
 */
package com.sollevel.events;

import com.sollevel.data.StatusFlags;

public class OMAccountChangeEvent extends OMAccountEvent {
	
	private StatusFlags accountChangeParams;
	
	public StatusFlags getAccountChangeParams()
	{
		return accountChangeParams;
	}
}
