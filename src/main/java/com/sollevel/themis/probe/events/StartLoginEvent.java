/*
 * State machine event named LoginEvent. Its AmIOnResponsePayload bundles the probed network, its
 * authentication method, the HTTP response and the config fetch result, so a handler gets all four
 * together.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.requests.AmIOnResponsePayload;

public class StartLoginEvent extends StateMachineEvent {

    public StartLoginEvent(WiFiNetwork probingNetwork, EnumAuthenticationMethod authMethod,
                           HttpResponse httpResponse, ConfigFetchResult configFetchResult)
    {
        super("LoginEvent");
        payload = new AmIOnResponsePayload(probingNetwork, authMethod, httpResponse, configFetchResult);
    }
}
