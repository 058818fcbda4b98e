/*
 * Movement notice event whose only information is its class; it holds no fields.
 */
package com.sollevel.events;

public class DeviceMovingEvent extends OMEvent {

	public DeviceMovingEvent(boolean deviceMoving)
	{
	}
}
