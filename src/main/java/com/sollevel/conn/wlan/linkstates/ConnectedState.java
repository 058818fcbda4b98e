package com.sollevel.conn.wlan.linkstates;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Holds only the state name; all behavior comes from the base State class.
 */
public class ConnectedState extends State {
    public ConnectedState(StateMachine stateMachine) {
        // The name string is this state's only data of its own.
        super("ConnectedState", stateMachine);
    }

}
