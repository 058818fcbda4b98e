/*
 * Connectivity event named "WifiDisconnectingEvent" with the same DisableNetworkEvent payload as
 * the disconnected event, so handlers read mode and network from both the same way.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisableNetworkEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class WifiDisconnectingEvent extends ConnectivityEvent {
	
	public WifiDisconnectingEvent(EnumConnectionMode connMode, WiFiNetwork network) {
		
		super("WifiDisconnectingEvent");
		
		payload = new DisableNetworkEvent(connMode, network);
	}

}
