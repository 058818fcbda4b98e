/*
 * Adds no fields to OMTravelPreferenceEvent; only its class sets it apart.
 */
package com.sollevel.events;

public class OMTravelPreferenceRegionDownloadedEvent  extends OMTravelPreferenceEvent {
    public OMTravelPreferenceRegionDownloadedEvent() {
        super();
    }
}
