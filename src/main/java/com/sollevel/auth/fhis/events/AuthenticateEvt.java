/*
 * State-machine event named "AuthenticateEvt" that carries the given URL and data to its handler.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.AuthenticatePayload;
import com.sollevel.auth.fhis.data.FhisDataBase;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvt extends StateMachineEvent{
    public AuthenticateEvt(String fhisURL, FhisDataBase fhisData){
        super("AuthenticateEvt");
        // Stored in the inherited payload field.
        payload= new AuthenticatePayload(fhisURL, fhisData);
    }
}
