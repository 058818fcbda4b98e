/*
 * State machine event that starts a connectivity check, carrying an AuthServiceUrlEvent with the
 * check-list entries, mode and network. Setters add the auth service, redirect flag, vicinity
 * value and timeout after construction.
 */
package com.sollevel.conn.events;

import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.payload.AuthServiceUrlEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

public class TestAmIOnEvent extends ConnectivityEvent {
    public TestAmIOnEvent(List<AmIOnEntry> amIOnList, EnumConnectionMode connectionMode, WiFiNetwork network) {
        // Public callers cannot set the flag; this constructor always passes false.
        this(amIOnList, connectionMode, network, false);
    }

    /**
     * Private, so the flag is reachable only through the public constructor.
     */
    private TestAmIOnEvent(List<AmIOnEntry> amIOnList, EnumConnectionMode connectionMode, WiFiNetwork network, boolean wwcEnabled) {
        super("TestAmIOnEvent");
        setPayload(new AuthServiceUrlEvent(amIOnList, connectionMode, network, wwcEnabled));
    }

    /**
     * Each setter casts the payload to AuthServiceUrlEvent and throws ClassCastException if it was
     * replaced.
     */
    public void setAuthService(AuthService authService) {
        ((AuthServiceUrlEvent) getPayload()).setAuthService(authService);
    }

    public void setAutoRedirectEnabled(boolean enabled) {
        ((AuthServiceUrlEvent) getPayload()).setAutoRedirectEnabled(enabled);
    }

    /**
     * The value is stored as given, with no range check.
     */
    public void setNonPortalVicinity(double vicinity) {
        ((AuthServiceUrlEvent) getPayload()).setNonPortalVicinity(vicinity);
    }

    /**
     * Stores the timeout the check should use in the payload.
     */
    public void setTimeoutPolicy(TimeoutPolicy.Timeout timeout) {
        ((AuthServiceUrlEvent) getPayload()).setTimeout(timeout);
    }
}
