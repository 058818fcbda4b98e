package com.sollevel.conn.payload;

import com.sollevel.statemachine.Payload;
import com.sollevel.themis.probe.ProbeContext;

import java.util.LinkedHashSet;

/**
 * Payload used in the Probe State. Holds probe objects required to perform the probe.
 */
public class ProbeEvent extends Payload {
	private LinkedHashSet<ProbeContext> probeObjects;
	
	/**
	 * Copies the given set, so later changes to it do not affect this payload; insertion order is
	 * kept. A null argument throws.
	 */
	public ProbeEvent(LinkedHashSet<ProbeContext> p) {
		probeObjects = new LinkedHashSet<ProbeContext>();
		probeObjects.addAll(p);
	}

	/**
	 * Returns the internal set, so changes made through it alter this payload.
	 */
	public LinkedHashSet<ProbeContext> getProbeObjects() {
		return probeObjects;
	}
}
