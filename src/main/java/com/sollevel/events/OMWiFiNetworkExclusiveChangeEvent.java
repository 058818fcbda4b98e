/*
 * Pairs an SSID string with a flag saying whether exclusive mode is on for it.
 */
package com.sollevel.events;

public class OMWiFiNetworkExclusiveChangeEvent extends OMEvent {
    private String ssid;
    private boolean exclusiveOn;

    public String getSsid() {
        return ssid;
    }

    public boolean isExclusiveOn() {
        return exclusiveOn;
    }
}
