/*
 * State machine event to cancel a connection attempt, carrying a DisableNetworkEvent payload with
 * the connection mode and network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisableNetworkEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class CancelConnectionEvent extends ConnectivityEvent {

    public CancelConnectionEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("CancelConnectionEvent");
        setPayload(new DisableNetworkEvent(connectionMode, network));
    }

    /**
     * Casts the payload to DisableNetworkEvent, so it throws ClassCastException if another payload
     * was set after construction.
     */
    public void setDisableNetwork(boolean b) {
        ((DisableNetworkEvent) getPayload()).setDisableNetwork(b);
    }
}
