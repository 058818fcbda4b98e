/*
 * Empty parent for connection analytics events, letting receivers handle them as one group.
 */
package com.sollevel.events;

public class OMConnectionAnalyticsBaseEvent extends OMEvent
{
	public OMConnectionAnalyticsBaseEvent()
	{
		
	}
}
