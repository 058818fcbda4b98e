package com.sollevel.conn.wlan.linkstates;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * The Idle state of the WLAN link state machine.
 */
public class IdleState extends State {

    /**
     * Resting state of the WLAN link state machine, registered under the name "IdleState".
     */
    public IdleState(StateMachine stateMachine) {
        super("IdleState", stateMachine);
    }

}
