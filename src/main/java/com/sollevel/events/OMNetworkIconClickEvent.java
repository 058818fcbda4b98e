/*
 * Event with no fields, identified to receivers only by its class.
 */
package com.sollevel.events;

public class OMNetworkIconClickEvent extends OMEvent
{
	public OMNetworkIconClickEvent()
	{
		
	}
}
