/*
 * Event holding a foreground flag that receivers read through isInForeground.
 */
package com.sollevel.events;

public class AppVisibilityEvent extends OMEvent {

	private boolean 		inForeground;
	
	public boolean isInForeground() {
		return inForeground;
	}
}
