/*
 * Extends ProbingPayload with the raw HTTP response of the AmIOn request and a ConfigFetchResult,
 * both final; its constructor takes the same four argument types, in the same order, that
 * AmIOnState.postLoginEvent passes to StartLoginEvent.
 */
package com.sollevel.themis.probe.requests;

import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.net.http.HttpResponse;

public class AmIOnResponsePayload extends ProbingPayload
{
    private final HttpResponse amIOnResponse;
    private final ConfigFetchResult amIOnResult;

    public AmIOnResponsePayload(WiFiNetwork probingNetwork,
                                EnumAuthenticationMethod authMethod,
                                HttpResponse amIOnResponse,
                                ConfigFetchResult amIOnResult   )
    {
        super(probingNetwork, authMethod);
        this.amIOnResponse = amIOnResponse;
        this.amIOnResult = amIOnResult;
    }

    public HttpResponse getAmIOnResponse()
    {
        return amIOnResponse;
    }

    public ConfigFetchResult getAmIOnResult()
    {
        return amIOnResult;
    }
}
