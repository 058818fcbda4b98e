/*
 * State machine event for a successful login, with the same LoginResultEvent payload as
 * LoginFailedEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.LoginResultEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

import java.util.List;

public class LoginSuccessEvent extends ConnectivityEvent {

    /**
     * The HTTP response, error list and credentialsFromApi flag are passed unchanged to the
     * payload.
     */
    public LoginSuccessEvent(int httpResponse, EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode,
                             WiFiNetwork network, List<Integer> wrongFailoverErrorList, boolean credentialsFromApi) {
        super("LoginSuccessEvent");
        setPayload(new LoginResultEvent(httpResponse, authMethod, connectionMode, network, wrongFailoverErrorList, credentialsFromApi));
    }
}
