/*
 * Event reporting a failed lookup with an integer error code.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class LookupFailedEvt extends StateMachineEvent{
    // Result of the lookup
    final int errorCode;

    /**
     * The code is fixed once set here.
     */
    public LookupFailedEvt(int code) {
        super("LookupFailedEvt");
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
