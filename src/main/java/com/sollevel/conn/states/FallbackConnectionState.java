package com.sollevel.conn.states;

import com.sollevel.statemachine.State;

/**
 * Empty state without a name or owning state machine.
 */
public class FallbackConnectionState extends State {
    protected FallbackConnectionState() {
        // There is no name and no owner, so nothing that depends on the state machine can run in
        // this state.
        super(null,null);
    }
}
