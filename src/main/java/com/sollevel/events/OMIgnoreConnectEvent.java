/*
 * Event that exposes a WiFiNetwork through getNetwork.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class OMIgnoreConnectEvent extends OMEvent {

	private WiFiNetwork network;
	
	public WiFiNetwork getNetwork()
	{
		return network;
	}
}
