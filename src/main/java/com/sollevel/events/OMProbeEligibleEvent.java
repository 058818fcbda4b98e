package com.sollevel.events;

/*
 * An event indicating whether probing should be eligible
 * (true) or excluded (false).
 */
public class OMProbeEligibleEvent extends OMEvent {

    // whether to set Probe Eligible or not.
    private final boolean entered;

    /**
     * True means probing is eligible and false means it is excluded.
     */
    public OMProbeEligibleEvent(boolean entered) {
        this.entered = entered;
    }

    public boolean isEntered() {
        return entered;
    }
}
