/*
 * Pairs a WiFiNetwork with a flag saying whether its Themis status was found; both fields are
 * final and set together in the constructor.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class OMFindThemisStatusResultEvent extends OMEvent
{
	protected final WiFiNetwork network;
	protected final boolean themisStatusFound;

	public OMFindThemisStatusResultEvent(WiFiNetwork network, boolean statusFound)
	{
		this.network = network;	
		this.themisStatusFound = statusFound;
	}

	public WiFiNetwork getNetwork()
	{
		return network;
	}

	public boolean isThemisStatusFound() {
		return themisStatusFound;
	}
}
