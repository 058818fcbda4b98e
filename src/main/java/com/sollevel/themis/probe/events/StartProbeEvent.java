/*
 * Base state machine event with a null name, constructible only by subclasses or classes in its
 * package.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

public class StartProbeEvent extends StateMachineEvent
{
    protected StartProbeEvent ()
    {
        super (null);
    }
}
