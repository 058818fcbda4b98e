/*
 * State machine event named StartAmiOnEvent that wraps the network to probe and its authentication
 * method in a ProbingPayload.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.requests.ProbingPayload;

public class StartAmiOnEvent extends StateMachineEvent {

    public StartAmiOnEvent(WiFiNetwork probingNetwork, EnumAuthenticationMethod authMethod)
    {
        super("StartAmiOnEvent");
        payload = new ProbingPayload(probingNetwork, authMethod);
    }
}
