/*
 * State for the connecting phase of the link that only logs entry and exit to the connection log
 * under ownerName, each time after the base State handling has run.
 */
package com.sollevel.conn.wlan.linkstates;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkConnectingState extends State {

    public LinkConnectingState(StateMachine stateMachine) {
        super("LinkConnectingState", stateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entering LinkConnectingState state");
    }

    @Override
    public void onExit() {
        super.onExit();
        ConnectionLog.info(ownerName, "Exiting LinkConnectingState state");
    }

}
