/*
 * Event that extends StateMachineEvent directly, carrying an AuthRetryEvent that bundles the
 * Connection, retry count, AuthService and a caller-supplied payload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Connection;
import com.sollevel.conn.payload.AuthRetryEvent;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.statemachine.StateMachineEvent;

public class ServiceWaitEvent extends StateMachineEvent {
    public ServiceWaitEvent(EnumConnectionMode connectionMode, Connection connection, boolean kloc, int kTry, AuthService authService, Object eventPayload) {
        super("ServiceWaitEvent");
        // The kloc flag, kTry count and eventPayload are passed to AuthRetryEvent as given,
        // without checks.
        setPayload(new AuthRetryEvent(connectionMode, connection, kloc, kTry, authService, eventPayload));
    }
}
