/*
 * Connectivity event named "WifiTransportRequestEvent" whose payload is a ConnectRequestPayload
 * holding the connection mode and the Wi‑Fi network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class WifiTransportRequestEvent extends ConnectivityEvent {
	
	public WifiTransportRequestEvent(EnumConnectionMode connMode, WiFiNetwork network) {
		
		super("WifiTransportRequestEvent");
		
		payload = new ConnectRequestPayload(connMode, network);
	}


}
