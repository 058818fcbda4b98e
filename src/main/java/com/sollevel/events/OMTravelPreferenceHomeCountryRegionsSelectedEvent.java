/*
 * Adds no fields to OMTravelPreferenceEvent; only its class sets it apart.
 */
package com.sollevel.events;

public class OMTravelPreferenceHomeCountryRegionsSelectedEvent extends OMTravelPreferenceEvent {
    public OMTravelPreferenceHomeCountryRegionsSelectedEvent() {
        super();
    }
}
