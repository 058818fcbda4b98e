package com.sollevel.events;

import com.sollevel.constants.EnumOMNetworkType;

/**
 * Event indicating a user-set rating for a network.
 */

public class UserRatingEvent extends OMEvent {

    // the SSID of the network being rated
    private String ssid;

    // the BSSID of the network being rated
    private String bssid;

    // the rating value
    private int rating;

    //Network Type of the Rated network
    private EnumOMNetworkType networkType;

    /**
     * None of these fields are set in this class, so the getters return null, 0 or null.
     */
    public String getBssid() {
        return bssid;
    }

    public EnumOMNetworkType getNetworkType() {
        return networkType;
    }

    public int getRating() {
        return rating;
    }

    public String getSsid() {
        return ssid;
    }
}
