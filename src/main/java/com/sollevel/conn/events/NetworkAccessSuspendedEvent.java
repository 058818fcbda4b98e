/*
 * State machine event for suspended network access, carrying the check-list entries with mode and
 * network in an AuthServiceUrlEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.AuthServiceUrlEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

public class NetworkAccessSuspendedEvent extends ConnectivityEvent {
    public NetworkAccessSuspendedEvent(List<AmIOnEntry> amIOnList, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("NetworkAccessSuspendedEvent");
        // Passes true for the flag that TestAmIOnEvent names wwcEnabled and sets to false.
        setPayload(new AuthServiceUrlEvent(amIOnList, connectionMode, network, true));
    }
}
