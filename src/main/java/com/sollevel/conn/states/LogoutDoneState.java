/*
 * After logout, broadcasts LOGOUT_COMPLETED for the payload's network and posts a
 * WifiDisconnectingEvent with the same mode and network, carrying this state's accumulator onward.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.payload.ConnectionEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

public class LogoutDoneState extends BaseConnectionState {

    public LogoutDoneState(ConnectionManagerSM stateMachine) {
        super("LogoutDoneState", stateMachine);
    }

    protected void processLogoutDone(ConnectionEvent payload) {
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
        EnumConnectionMode mode = payload.getConnectionMode();
        StateMachineEvent event = new WifiDisconnectingEvent(mode, network);
        event.setAccumulator(this.accumulator);
        super.postEvent(event);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionEvent payload = (ConnectionEvent) super.getPayload();
        // With no payload there is no network or mode to pass on, so entry stops after logging and
        // no disconnecting event is posted.
        if (payload == null) {
            ConnectionLog.e(ownerName, "received null ConnectivityPayload during LogoutDoneState");
            return;
        }

        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
        // LOGOUT_COMPLETED is broadcast before the disconnecting event is posted.
        broadcastConnectionEvent(EnumConnectionStatus.LOGOUT_COMPLETED, network);
        processLogoutDone(payload);
    }
}
