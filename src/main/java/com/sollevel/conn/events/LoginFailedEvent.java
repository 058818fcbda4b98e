/*
 * State machine event for a failed login, carrying a LoginResultEvent with HTTP response, auth
 * method, mode, network, error list and credential source.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.LoginResultEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

import java.util.List;

public class LoginFailedEvent extends ConnectivityEvent {

    /**
     * Takes the same arguments as LoginSuccessEvent, so both results share one LoginResultEvent payload
     * type.
     */
    public LoginFailedEvent(int httpResponse,
                            EnumAuthenticationMethod authMethod,
                            EnumConnectionMode connectionMode,
                            WiFiNetwork network,
                            List<Integer> wrongFailoverErrorList,
                            boolean credentialsFromApi) {
        // Its description string is the only thing separating it from LoginSuccessEvent, because
        // the payload is built the same way.
        super("LoginFailedEvent");
        setPayload(new LoginResultEvent(httpResponse, authMethod, connectionMode, network, wrongFailoverErrorList, credentialsFromApi));
    }
}
