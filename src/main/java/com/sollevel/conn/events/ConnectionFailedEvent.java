/*
 * State machine event for a failed association, carrying an AssociationFailEvent with the reason,
 * mode and network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.AssociationFailEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumConnectionMode;

public class ConnectionFailedEvent extends ConnectivityEvent {

    public ConnectionFailedEvent(EnumAssociationFailReason reason, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("ConnectionFailedEvent");
        setPayload(new AssociationFailEvent(reason, connectionMode, network));
    }

    /**
     * The two booleans are passed unchanged and in the same order to the matching
     * AssociationFailEvent constructor, which decides what they mean. The shorter constructor
     * leaves them to that class's own defaults.
     */
    public ConnectionFailedEvent(EnumAssociationFailReason reason, EnumConnectionMode connectionMode, WiFiNetwork network, boolean b, boolean b2) {
        super("ConnectionFailedEvent");
        setPayload(new AssociationFailEvent(reason, connectionMode, network, b, b2));
    }
}
