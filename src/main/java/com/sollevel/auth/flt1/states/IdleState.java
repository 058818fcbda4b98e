package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

/**
 * IdleState is the state where the authenticator waits for the
 * authenticate event, upon which it is exited.
 *
 */
public class IdleState extends AuthBaseState 
{

    /**
     * Creates a new instance of IdleState.
     * @param stateMachine parent statemachine for notifications.
     */
    public IdleState(StateMachine stateMachine) 
    {
        // Also the state a failed attempt returns to, so login can be called again.
        super("IdleState", stateMachine);
    }
}
