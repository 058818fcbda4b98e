/*
 * Connectivity state machine event for a failed connectivity check, carrying a TimeoutEvent
 * payload with the timeout flag, connection mode and network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.TimeoutEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class AmIOnFailureEvent extends ConnectivityEvent {
    public AmIOnFailureEvent(boolean timeout, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("AmIOnFailureEvent");
        setPayload(new TimeoutEvent(timeout, connectionMode, network));
    }

    /**
     * Casts the payload, so it assumes setPayload has not replaced the TimeoutEvent; any other
     * payload type throws ClassCastException.
     */
    public void setIsTimedOut(boolean b) {
        ((TimeoutEvent) getPayload()).setIsTimeout(b);
    }

}
