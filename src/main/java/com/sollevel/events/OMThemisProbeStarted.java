package com.sollevel.events;

/**
 * OMEvent triggered when a themis probe is started
 */
public class OMThemisProbeStarted extends OMEvent {

    /**
     * Marker event that signals a probe has started; it has no payload.
     */
    public OMThemisProbeStarted() {
        super();
    }
}
