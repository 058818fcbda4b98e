/*
 * State machine event asking to disconnect from a network, carrying a DisableNetworkEvent with
 * mode and network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisableNetworkEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class DisconnectRequestEvent extends ConnectivityEvent {

    public DisconnectRequestEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("DisconnectRequestEvent");
        setPayload(new DisableNetworkEvent(connectionMode, network));
    }

    /**
     * Casts the payload to DisableNetworkEvent and throws ClassCastException if a different
     * payload was set.
     */
    public void setDisableNetwork(boolean b) {
        ((DisableNetworkEvent) getPayload()).setDisableNetwork(b);
    }
}
