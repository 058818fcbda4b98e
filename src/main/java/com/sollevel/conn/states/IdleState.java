package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import app.event.EventCenter;

/**
 * Idle state of the connection manager; marks the device as probe eligible while active.
 */
public class IdleState extends BaseConnectionState {

    public IdleState(ConnectionManagerSM sm) {
        super("IdleState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The transaction ID is reset on every return to idle, before any pending connection can
        // start a new one.
        ConnectionLog.resetTransactionId();
        // notify the accumulator helper that the idle state was entered
        ConnectionAccumulatorHelper.getInstance(appContext).onIdleState();

        // check for pending connections
        ConnectionManagerSM connMgrSM = ConnectionManagerSM.getInstance(appContext);
        // A pending connection takes priority; in that case, and when MDS is triggered, the device
        // is not marked probe eligible.
        if (connMgrSM.initiatePendingConnection()) {
            return;
        }

        // check if we need to enable MDS
        if (connMgrSM.checkAndNotifyMDSConnection()) {
            return;
        }

        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(true));

    }

    @Override
    public void onExit() {
        super.onExit();
        // Eligibility is always cleared on exit, even when entry returned early without setting
        // it.
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(false));
    }

}
