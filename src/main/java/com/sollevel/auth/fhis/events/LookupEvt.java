/*
 * Event requesting a lookup of the network given by SSID and BSSID.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.LookupPayload;
import com.sollevel.statemachine.StateMachineEvent;

/* Event class for lookup request */
public class LookupEvt extends StateMachineEvent {

    public LookupEvt(String ssid, String bssid) {
        super("LookupEvt");
        // Both identifiers travel together in a LookupPayload.
        payload = new LookupPayload(ssid, bssid);
    }
}
