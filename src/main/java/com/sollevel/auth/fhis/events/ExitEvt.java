/*
 * State-machine event named "ExitEvt" that sets only its name, no payload.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class ExitEvt extends StateMachineEvent{
    public ExitEvt(){
        super("ExitEvt");
    }
}
