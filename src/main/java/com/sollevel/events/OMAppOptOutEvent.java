/*
 * Carries one opt-out flag, fixed in the constructor and read by getAppOptOut.
 */
package com.sollevel.events;

public class OMAppOptOutEvent extends OMEvent {

	private boolean 		appOptOut;

	public OMAppOptOutEvent(boolean appOptout)
	{
		this.appOptOut = appOptout;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}
}
