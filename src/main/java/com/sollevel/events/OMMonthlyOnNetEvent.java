/*
 * Connection analytics event constructed from a MAC address string.
 */
package com.sollevel.events;

public class OMMonthlyOnNetEvent extends OMConnectionAnalyticsBaseEvent
{
	public OMMonthlyOnNetEvent(String macAddress)
	{
	}
}
