/*
 * Event that exposes a WiFiNetwork through getWifiNetwork.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class OMLoginEvent extends OMEvent {

	private WiFiNetwork wifiNetwork;
	
	public WiFiNetwork getWifiNetwork()
	{
		return wifiNetwork;
	}
}
