/*
 * State machine event named themis.probe.StopProbeEvent that sets no payload.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

public class StopProbeEvent extends StateMachineEvent {
    public StopProbeEvent() {
        super("themis.probe.StopProbeEvent");
    }
}
