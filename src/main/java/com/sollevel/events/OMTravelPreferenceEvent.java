/*
 * Base for two travel preference events; adds no fields to OMEvent.
 */
package com.sollevel.events;

public class OMTravelPreferenceEvent extends OMEvent {
    public OMTravelPreferenceEvent() {
        super();
    }
}
