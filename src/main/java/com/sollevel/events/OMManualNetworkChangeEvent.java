/*
 * Analytics event that exposes a list of manual network strings.
 */
package com.sollevel.events;

import java.util.List;

public class OMManualNetworkChangeEvent extends OMConnectionAnalyticsBaseEvent
{
	List<String> manualNetworks;
	
	public List<String> getManualNetworks() 
	{
		return this.manualNetworks;
	}
}
