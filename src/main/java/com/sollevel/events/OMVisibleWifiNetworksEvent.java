/*
 * Connection analytics event holding a list of WiFiNetwork objects, returned by the getter as
 * stored.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.List;

public class OMVisibleWifiNetworksEvent extends OMConnectionAnalyticsBaseEvent {
    private List<WiFiNetwork> listOfNetworks;

    public List<WiFiNetwork> getListOfNetworks() {
        return listOfNetworks;
    }


}
