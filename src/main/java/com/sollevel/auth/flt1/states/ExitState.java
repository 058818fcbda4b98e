package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

/**
 * ExitState is the final state of the state machine.
 *
 */
public class ExitState extends AuthBaseState
{

    /**
     * Creates a new instance of ExitState
     * @param stateMachine callback for notifications.
     */
    public ExitState(StateMachine stateMachine)
    {
        // Final state; entering it ends the machine, so a shutdown or exit event must lead here.
        super("ExitState", stateMachine);
    }
}
