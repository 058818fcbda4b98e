package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event to abort the current, on going Themis Probe
 */
public class AbortThemisProbeEvent extends StateMachineEvent {

    /**
     * The event name string differs from the class name, so anything matching on the name must use
     * AbortThemisEvent.
     */
    public AbortThemisProbeEvent() {
        super("AbortThemisEvent");
    }
}
