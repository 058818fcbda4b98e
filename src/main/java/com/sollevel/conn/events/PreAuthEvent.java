/*
 * State machine event for the step before authentication, carrying an AmIOnCredentialsEvent built
 * from config, mode and network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.AmIOnCredentialsEvent;
import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class PreAuthEvent extends ConnectivityEvent {
    public PreAuthEvent(WiFiNetwork network, EnumConnectionMode connectionMode, ConfigFetchResult configFetchResult) {
        super("PreAuthEvent");
        setPayload(new AmIOnCredentialsEvent(configFetchResult, connectionMode, network));
    }

    /**
     * Credentials are not set by the constructor; this setter supplies them later and throws
     * ClassCastException if the payload was replaced.
     */
    public void setCredentials(Credentials credentials) {
        ((AmIOnCredentialsEvent) getPayload()).setCredentials(credentials);
    }

}
