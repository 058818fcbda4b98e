package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * GIS base state under a name given by the caller.
 */
public class NamedAuthState extends GisBaseState 
{

    public NamedAuthState(String name, StateMachine sm)
    {
        super(name, sm);
    }
}
