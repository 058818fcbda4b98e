/*
 * State machine event for waiting on a Themis status, carrying an InflightAuthState from mode,
 * network and configuration.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.payload.InflightAuthState;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class WaitForThemisStatusEvent extends ConnectivityEvent {
    public WaitForThemisStatusEvent(EnumConnectionMode connectionMode, WiFiNetwork network, ConfigFetchResult configFetchResult) {
        super("WaitForThemisStatusEvent");
        setPayload(new InflightAuthState(connectionMode, network, configFetchResult));
    }
}
