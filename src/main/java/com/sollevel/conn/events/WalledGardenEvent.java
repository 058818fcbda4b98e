/*
 * State machine event for a walled-garden network, carrying a CaptivePortalEvent with the mode and
 * network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.AuthRetryEvent;
import com.sollevel.conn.payload.CaptivePortalEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.statemachine.Payload;

public class WalledGardenEvent extends ConnectivityEvent {
    /**
     * Leaves the active flag to the CaptivePortalEvent default.
     */
    public WalledGardenEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("WalledGardenEvent");
        setPayload(new CaptivePortalEvent(connectionMode, network));
    }

    /**
     * Passes the active flag straight to CaptivePortalEvent.
     */
    public WalledGardenEvent(boolean active, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("WalledGardenEvent");
        setPayload(new CaptivePortalEvent(active, connectionMode, network));

    }

    /**
     * Works with two payload types because setPayload can replace the original CaptivePortalEvent
     * with an AuthRetryEvent.
     */
    public void setBehindCaptivePortal(boolean behindCapPortal) {
        Payload payload = getPayload();
        // If the payload is neither type, including null, the call does nothing.
        if (payload instanceof CaptivePortalEvent) {
            ((CaptivePortalEvent) payload).setBehindCaptivePortal(behindCapPortal);
        } else if (payload instanceof AuthRetryEvent){
            ((AuthRetryEvent) payload).setBehindCaptivePortal(behindCapPortal);
        }
    }
}
