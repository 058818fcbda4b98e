package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * This is an abstract class which is used as a base class for
 * the connectivity events of the state machine.
 */
abstract class ConnectivityEvent extends StateMachineEvent {

    /**
     * Every connectivity event takes a description that names it to the state machine.
     */
    public ConnectivityEvent(String description) {
        super(description);
    }

}
