/*
 * Connectivity event named "WifiDisconnectedEvent" whose payload is a DisableNetworkEvent; this
 * constructor takes the network before the mode, while the payload constructor takes the mode
 * first.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisableNetworkEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class WifiDisconnectedEvent extends ConnectivityEvent {
	
	public WifiDisconnectedEvent(WiFiNetwork network, EnumConnectionMode connectionMode) {
		
		super("WifiDisconnectedEvent");
        
		payload = new DisableNetworkEvent(connectionMode, network);
	}
}
