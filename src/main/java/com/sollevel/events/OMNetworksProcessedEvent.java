/*
 * Carries the result of processing networks: the NetworkCollection that was processed and an int
 * reason code for not connecting, both final and fixed at construction.
 */
package com.sollevel.events;

import app.network2.NetworkCollection;

public class OMNetworksProcessedEvent extends OMEvent {

    protected final NetworkCollection networkList;
    protected final int noConnectReason;

    public OMNetworksProcessedEvent(
            final NetworkCollection networkList,
            final int noConnectReason) {
        this.networkList = networkList;
        this.noConnectReason = noConnectReason;
    }

    public NetworkCollection getNetworkList() {
        return networkList;
    }

    public int getNoConnectReason() {
        return noConnectReason;
    }
}
