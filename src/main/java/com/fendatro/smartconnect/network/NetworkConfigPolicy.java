package com.fendatro.smartconnect.network;

/**
 * Lets the caller decide per network whether its stored configuration may be removed.
 */
public interface NetworkConfigPolicy {
    /** checks if a network configuration can be removed from storage
     *  @param ssid Network ssid
     *  @param bssid Access point identifier
     *  @return boolean TRUE if the network can be removed
     */
    public boolean canRemoveNetworkConfig(String ssid, String bssid);
}
