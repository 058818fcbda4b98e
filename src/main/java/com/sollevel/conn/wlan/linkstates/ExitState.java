package com.sollevel.conn.wlan.linkstates;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * The Exit State of the WLAN link state machine.
 */
public class ExitState extends State {
    /**
     * Terminal state of the WLAN link state machine; its name is fixed as "ExitState".
     */
    public ExitState(StateMachine stateMachine) {
        super("ExitState", stateMachine);
    }
}
