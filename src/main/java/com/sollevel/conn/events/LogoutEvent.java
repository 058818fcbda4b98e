/*
 * State machine event asking to log out, carrying the authentication method together with the mode
 * and network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.AuthMethodEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

public class LogoutEvent extends ConnectivityEvent {
    public LogoutEvent(EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("LogoutEvent");
        setPayload(new AuthMethodEvent(authMethod, connectionMode, network));
    }
}
