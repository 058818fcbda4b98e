/*
 * Adds no fields to OMEvent; subscribers tell it apart by its class alone.
 */
package com.sollevel.events;

public class OMPreferenceProfileChangeEvent extends OMEvent {

    public OMPreferenceProfileChangeEvent() {
        super();
    }
}
