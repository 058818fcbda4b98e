/*
 * Initial state of ThemisProbeStateMachine, where a probe waits for StartAmiOnEvent; it adds no
 * behaviour.
 */
package com.sollevel.themis.probe.login;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class IdleState extends State
{
    public IdleState(StateMachine caller)
    {
        super("themis.probe.IdleState", caller);
    }
}
