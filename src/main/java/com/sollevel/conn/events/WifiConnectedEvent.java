/*
 * Builds a connectivity event named "WifiConnectedEvent" whose payload is a ConnectResultPayload
 * holding the sub-event code, connection mode, authentication method, network, success reason and
 * extras, all passed through unchanged.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConnectResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

public class WifiConnectedEvent extends ConnectivityEvent {
	
	public WifiConnectedEvent(int subEvent, EnumConnectionMode connectionMode, EnumAuthenticationMethod authMethod, WiFiNetwork network, EnumConnectSuccessReason connectingReason, Object extras) {
		
		super("WifiConnectedEvent");
        
		payload = new ConnectResultPayload(subEvent, connectionMode, authMethod, network, connectingReason, extras);
	}

}
