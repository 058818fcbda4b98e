/*
 * Event requesting the TestAmIOn connection test; both constructors attach an ErrorPayload.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.ErrorPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnReqEvt  extends StateMachineEvent{
    public TestAmIOnReqEvt(){
        super("TestAmIOnReqEvt");
        // Used when the caller has no error code to pass.
        payload= new ErrorPayload();
    }
     //Pass error code to TestAmIOn connection test event
    public TestAmIOnReqEvt(int errorCode){
        super("TestAmIOnReqEvt");
        // The caller's error code rides in the payload.
        payload= new ErrorPayload(errorCode);
    }

   
}
