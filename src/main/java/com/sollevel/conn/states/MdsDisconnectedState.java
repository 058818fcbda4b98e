/*
 * On entry, broadcasts DISCONNECTED for the mobile network taken from the payload, then posts a
 * DisconnectDoneEvent with the payload's connection mode and that network.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.event.MdsConnectionEvent;
import com.sollevel.constants.EnumConnectionStatus;

public class MdsDisconnectedState extends BaseConnectionState {
    public MdsDisconnectedState(ConnectionManagerSM stateMachine) {
        super("MdsDisconnectedState", stateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        MdsNetwork network = null;
        MdsConnectionEvent payload = (MdsConnectionEvent) getPayload();
        if (payload != null)
            network = (MdsNetwork) payload.getNetwork();

        // The DISCONNECTED broadcast is sent before the done event is posted.
        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, network);
        super.postEvent(new DisconnectDoneEvent(payload.getConnectionMode(), network));
    }
}
