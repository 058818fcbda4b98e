/*
 * Empty parent for gear events, so they can be handled as one group.
 */
package com.sollevel.events;

public class OMGearEvent extends OMEvent
{

	public OMGearEvent()
	{
		
	}
	
}
