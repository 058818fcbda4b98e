/*
 * Hands subscribers a WiFiNetwork and the EnumConnectionMode in use, both final, set once by the
 * constructor and read through two getters.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Event sent before connecting to a network
 */
public class OMPreConnectEvent extends OMEvent {

    private final EnumConnectionMode connectionMode;
    private final WiFiNetwork wifiNetwork;

    /**
     * The network comes first and the mode second, the reverse of the field order, so callers must
     * follow the parameter list.
     */
    public OMPreConnectEvent(
            final WiFiNetwork wifiNetwork,
            final EnumConnectionMode connectionMode) {
        super();
        this.wifiNetwork = wifiNetwork;
        this.connectionMode = connectionMode;
    }

    public EnumConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public WiFiNetwork getWifiNetwork() {
        return wifiNetwork;
    }
}
