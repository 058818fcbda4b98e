/*
 * Final state returned by ThemisProbeStateMachine.getFinalState; it adds no behaviour of its own.
 */
package com.sollevel.themis.probe.login;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class ExitState extends State
{
    public ExitState(StateMachine caller)
    {
        super("themis.probe.ExitState", caller);
    }
}
