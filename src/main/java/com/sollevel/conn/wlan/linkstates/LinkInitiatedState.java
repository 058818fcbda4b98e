/*
 * State for the initiated phase of the link that logs entering and leaving it to the connection
 * log; all other behavior comes from the base State.
 */
package com.sollevel.conn.wlan.linkstates;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkInitiatedState extends State {

    public LinkInitiatedState(StateMachine stateMachine) {
        super("LinkInitiatedState", stateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLog.info(ownerName, "Entered LinkInitiatedState");
    }

    @Override
    public void onExit() {
        super.onExit();
        ConnectionLog.info(ownerName, "Exit LinkInitiatedState");
    }

}
