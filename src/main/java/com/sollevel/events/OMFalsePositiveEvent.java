/*
 * Event constructed from a MAC address and an SSID.
 */
package com.sollevel.events;

public class OMFalsePositiveEvent extends OMEvent
{
	
	public OMFalsePositiveEvent(String macAddress, String ssid)
	{
	}
}
