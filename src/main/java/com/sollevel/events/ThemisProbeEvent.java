/*
 * Pairs an EnumConnectionStatus with the Connection involved, both final and read through getters.
 */
package com.sollevel.events;

import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;

/**
 * Event to notify on Themis activities and responses
 *
 */
public class ThemisProbeEvent extends OMEvent {

    /**
     * The constructor branches on a null network and accepts it, so getNetwork may return null.
     */
    private final Connection network;
    private final EnumConnectionStatus status;

    public ThemisProbeEvent(
            final EnumConnectionStatus status,
            final Connection network,
            final EnumConnectionMode connectionMode) {
        this.status = status;
        this.network = network;
        if (network != null)
            network.getNetworkType();
        else {
            EnumOMNetworkType type = EnumOMNetworkType.Undefined;
        }
    }

    public Connection getNetwork() {
        return network;
    }

    public EnumConnectionStatus getStatus() {
        return status;
    }
}
