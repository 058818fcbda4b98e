package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * State with no behaviour beyond the GIS base state, named "CaptchaDoneState".
 */
public class CaptchaDoneState extends GisBaseState 
{

    public CaptchaDoneState(StateMachine sm)
    {
        super("CaptchaDoneState: ", sm);
    }
}
