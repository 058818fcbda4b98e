/*
 * Pairs one of the five PreferenceType values with an enabled flag, both read through getters.
 */
package com.sollevel.events;

public class OMPreferenceCheckedEvent extends OMEvent {
    private PreferenceType preferenceType;
    private boolean enabled;

    public enum PreferenceType {
        NOTIFICATIONS,
        AUTO_CONNECT,
        FHIS_DEBUG_MODE,
        DS_DEBUG_MODE,
        BATTERY_OPTIMIZATION_WHITELIST
    }

    public PreferenceType getPreferenceType() {
        return preferenceType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
