/*
 * Holds the NetworkWrapper passed at construction; nothing else assigns it, so the getter always
 * returns that value.
 */
package com.sollevel.events;

import com.sollevel.conn.NetworkWrapper;

/**
 * Event triggered when an existing transport disconnects
 */
public class OMTransportLostEvent extends OMEvent {

    private NetworkWrapper transportNetwork;


    public OMTransportLostEvent(final NetworkWrapper network) {
        super();
        this.transportNetwork = network;
    }

    public NetworkWrapper getTransportNetwork() {
        return transportNetwork;
    }
}
