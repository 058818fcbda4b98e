/*
 * State machine event for an MdsNetwork disconnecting, with the same MdsConnectionEvent payload as
 * the connected event.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.event.MdsConnectionEvent;
import com.sollevel.constants.EnumConnectionMode;

public class MdsDisconnectedEvent extends ConnectivityEvent {
    public MdsDisconnectedEvent(EnumConnectionMode connectionMode, MdsNetwork mdsNetwork) {
        super("MdsDisconnectedEvent");
        setPayload(new MdsConnectionEvent(connectionMode, mdsNetwork));
    }
}
