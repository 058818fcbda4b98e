/*
 * Adds no fields to OMEvent; OMReplaceProfileEvent and OMUpdateNetworkEvent extend it.
 */
package com.sollevel.events;

public class OMProfileChangeEvent extends OMEvent {

    public OMProfileChangeEvent() {
        super();
    }
}
