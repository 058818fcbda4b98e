/*
 * Immutable holder for a WiFi network, the connection mode to use with it and whether a geofence
 * should be created, all fixed when it is constructed.
 */
package com.sollevel.conn;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 *   This class encapsulates a pending connection request
 *
 */
class PendingConnectionRequest
{
    // store the connection mode
    private final EnumConnectionMode connectionMode;

    // store the network
    private final WiFiNetwork network;

    /**
     * Exposed only through shouldCreateGeofence.
     */
    private final boolean createGeofence;

    PendingConnectionRequest(WiFiNetwork network, EnumConnectionMode connectionMode, boolean aCreateGeofence)
    {
       this.connectionMode = connectionMode;
       this.network = network;
       createGeofence = aCreateGeofence;
    }

    public EnumConnectionMode getConnectionMode()
    {
        return connectionMode;
    }

    public WiFiNetwork getNetwork()
    {
        return network;
    }

    public boolean shouldCreateGeofence() { return createGeofence; }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Pending connection request info: ");
        // Only the network is described; the connection mode and the geofence flag are left out of
        // the text.
        sb.append(network.toString());

        return sb.toString();
    }
}
