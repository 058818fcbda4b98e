/*
 * Connection payload that accepts only an MdsNetwork; ConnectionEvent stores and exposes the mode
 * and network.
 */
package com.sollevel.conn.mds.event;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.payload.ConnectionEvent;
import com.sollevel.constants.EnumConnectionMode;

public class MdsConnectionEvent extends ConnectionEvent {

    public MdsConnectionEvent(EnumConnectionMode connectionMode, MdsNetwork network)
    {
        super(connectionMode, network);
    }
}
