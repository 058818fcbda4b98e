package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;

/*
 * Event notifying about POI updates.
 *
 */

public class OMPoiUpdateEvent extends OMEvent {

    // the WiFiNetwork where the POI Event occured
    private WiFiNetwork wifiNetwork;

    private WifiPoiItem wifiPoiItem;

    /**
     * True only when built from a WiFiNetwork; then the POI item is null, and the reverse holds
     * for the other constructor.
     */
    private final boolean update;


    /**
     * POI Update event from a WiFi Network
     */
    public OMPoiUpdateEvent(final WiFiNetwork wifiNetwork) {
        this.wifiNetwork = wifiNetwork;
        this.update = true;
    }

    /**
     * POI event for a POI item.
     */
    public OMPoiUpdateEvent(final WifiPoiItem wifiPoiItem) {
        // Marks the event as not an update, so a listener can tell which constructor was used.
        this.wifiPoiItem = wifiPoiItem;
        this.update = false;
    }

    /**
     * Null when the event was built from a WifiPoiItem.
     */
    public WiFiNetwork getWiFiNetwork() {
        return wifiNetwork;
    }

    public WifiPoiItem getWifiPoiItem() {
        return wifiPoiItem;
    }

    public boolean isUpdate() {
        return update;
    }
}
