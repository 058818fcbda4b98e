/*
 * Adds a done flag and session id to ProbingPayload; DisassociateState reads both, broadcasting a
 * SUCCESSFUL OMThemisProbeEvent with that session id only when the flag is true.
 */
package com.sollevel.themis.probe.requests;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;

/**
 * Class to encapsulate probing state info
 *
 */
public class ThemisSessionPayload extends ProbingPayload {

    private final boolean themisDone;
    private final String sessionId;

    public ThemisSessionPayload(WiFiNetwork probingNetwork,
                                EnumAuthenticationMethod authMethod, boolean done, String id)
    {
        super(probingNetwork, authMethod);
        themisDone = done;
        sessionId = id;
    }

    public boolean getIsSendThemisDone()
    {
        return themisDone;
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
