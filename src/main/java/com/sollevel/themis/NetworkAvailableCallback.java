package com.sollevel.themis;

import android.net.Network;

/**
 * NetworkAvailableCallback -  for network states changed to available for a transport network
 */
public interface NetworkAvailableCallback {
    /**
     * Triggered when network state changed to available
     *
     * @param network: associated network object
     */
    public void OnNetworkAvailable(Network network);
}
