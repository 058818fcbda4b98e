/*
 * Base payload for probe events, holding the network being probed and its authentication method;
 * AmIOnState and DisassociateState cast getPayload to it or a subclass to read them.
 */
package com.sollevel.themis.probe.requests;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.statemachine.Payload;

public class ProbingPayload extends Payload
{
    private WiFiNetwork probingNetwork;
    private EnumAuthenticationMethod authMethod;

    public ProbingPayload(WiFiNetwork probingNetwork, EnumAuthenticationMethod authMethod)
    {
        this.probingNetwork = probingNetwork;
        this.authMethod = authMethod;
    }

    public EnumAuthenticationMethod getAuthMethod()
    {
        return authMethod;
    }

    public WiFiNetwork getProbingNetwork()
    {
        return probingNetwork;
    }
}
