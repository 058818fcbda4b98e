/*
 * Event delivering the TestAmIOn result as an integer code set at construction.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnResultEvt extends StateMachineEvent{
    // Result of TestAmIOn
    final int code;
    
    public TestAmIOnResultEvt(int code) {
        super("TestAmIOnResultEvt");
        // this.code is needed because the parameter shadows the field.
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
