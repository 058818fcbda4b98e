/*
 * Event signalling failed authentication, which carries an integer error code fixed at
 * construction.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/* Event class for authentication failed events */
public class AuthenticationFailedEvt extends StateMachineEvent {

    private final int errorCode;

    public AuthenticationFailedEvt(int code) {
        // The name carries the "OM." prefix, unlike the sibling events.
        super("OM.FHISAuthenticationFailedEvt");
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
