/*
 * State machine event for an MdsNetwork becoming connected, with an MdsConnectionEvent payload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.event.MdsConnectionEvent;
import com.sollevel.constants.EnumConnectionMode;

public class MdsConnectedEvent extends ConnectivityEvent {
    public MdsConnectedEvent(EnumConnectionMode connectionMode, MdsNetwork mdsNetwork) {
        super("MdsConnectedEvent");
        setPayload(new MdsConnectionEvent(connectionMode, mdsNetwork));
    }
}
