/*
 * Wraps the WiFiNetwork passed to the constructor, kept final and returned by getNetwork.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class OMThemisFalsePositiveResponseEvent extends OMEvent {

    private final WiFiNetwork network;

    public OMThemisFalsePositiveResponseEvent(WiFiNetwork wifiNetwork) {
        network = wifiNetwork;
    }

    public WiFiNetwork getNetwork() {
        return network;
    }

}
