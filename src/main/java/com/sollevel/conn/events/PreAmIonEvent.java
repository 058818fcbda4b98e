/*
 * State machine event sent before a connectivity check, carrying an AuthRetryEvent with mode,
 * network and a retry flag.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.AuthRetryEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

public class PreAmIonEvent extends ConnectivityEvent {
    /**
     * Same as the three-argument constructor with retry set to false.
     */
    public PreAmIonEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("PreAmIonEvent");
        setPayload(new AuthRetryEvent(connectionMode, network, false));
    }

    public PreAmIonEvent(EnumConnectionMode connectionMode, WiFiNetwork network, boolean retry) {
        super("PreAmIonEvent");
        setPayload(new AuthRetryEvent(connectionMode, network, retry));
    }

    /**
     * Casts the payload to AuthRetryEvent and stores the list of check entries; it throws
     * ClassCastException if the payload was replaced.
     */
    public void setAmIOnConfig(List<AmIOnEntry> amIOnList) {
        ((AuthRetryEvent) getPayload()).setAmIOnEntries(amIOnList);

    }
}
