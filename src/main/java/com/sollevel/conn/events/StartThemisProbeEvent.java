package com.sollevel.conn.events;

import com.sollevel.conn.payload.ProbeEvent;
import com.sollevel.themis.probe.ProbeContext;

import java.util.LinkedHashSet;

/**
 * Event posted to the Themis state machine to start a probe. The payload
 * holds the objects that describe what is probed.
 */
public class StartThemisProbeEvent extends ConnectivityEvent {
    /**
     * A LinkedHashSet keeps probes in insertion order with no duplicates.
     */
    public StartThemisProbeEvent(LinkedHashSet<ProbeContext> probeObjects) {
        super("StartThemisProbeEvent");
        setPayload(new ProbeEvent(probeObjects));
    }
}
