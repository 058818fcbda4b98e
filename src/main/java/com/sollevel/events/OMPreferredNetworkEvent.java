/*
 * Pairs an SSID string with a flag saying whether it is preferred.
 */
package com.sollevel.events;

public class OMPreferredNetworkEvent extends OMEvent {
    private String ssid;
    private boolean preferred;

    public boolean isPreferred() {
        return preferred;
    }

    public String getSsid() {
        return ssid;
    }
}
