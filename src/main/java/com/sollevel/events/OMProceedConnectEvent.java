/*
 * Holds a WiFiNetwork and its EnumConnectionMode, both final and set once in the constructor, and
 * exposes them through two getters.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class OMProceedConnectEvent extends OMEvent {

    private final EnumConnectionMode connectionMode;
    private final WiFiNetwork wifiNetwork;

    /**
     * Network first, then mode; this order differs from the field declarations.
     */
    public OMProceedConnectEvent(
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
