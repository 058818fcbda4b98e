/*
 * Carries the WiFiNetwork whose Themis status is being looked up; the field is final once set.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class OMFindThemisStatusEvent extends OMEvent
{
	protected final WiFiNetwork network;

	public OMFindThemisStatusEvent(WiFiNetwork network)
	{
		this.network = network;	
	}

	public WiFiNetwork getNetwork()
	{
		return network;
	}
}
