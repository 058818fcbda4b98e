/*
 * Holds the NetworkWrapper given to the constructor; with no setter, it stays as first set.
 */
package com.sollevel.events;

import com.sollevel.conn.NetworkWrapper;

/**
 * Event triggered when a new transport is available.
 *
 */
public class OMTransportAvailableEvent extends OMEvent {

    private NetworkWrapper transportNetwork;


    public OMTransportAvailableEvent(final NetworkWrapper network) {
        super();
        this.transportNetwork = network;
    }

    public NetworkWrapper getTransportNetwork() {
        return transportNetwork;
    }
}
