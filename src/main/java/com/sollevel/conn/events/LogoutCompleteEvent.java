/*
 * State machine event signalling that logout finished, carrying a plain ConnectionEvent with mode
 * and network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConnectionEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class LogoutCompleteEvent extends ConnectivityEvent {
    public LogoutCompleteEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("LogoutCompleteEvent");
        setPayload(new ConnectionEvent(connectionMode, network));
    }
}
