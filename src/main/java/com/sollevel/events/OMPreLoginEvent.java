/*
 * Pairs a WiFiNetwork with the EnumConnectionMode in use, both final and set once by the
 * constructor, for subscribers to read through two getters.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class OMPreLoginEvent extends OMEvent {

    private final EnumConnectionMode connectionMode;
    private final WiFiNetwork wifiNetwork;

    /**
     * The network argument comes first and the mode second in the list.
     */
    public OMPreLoginEvent(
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
