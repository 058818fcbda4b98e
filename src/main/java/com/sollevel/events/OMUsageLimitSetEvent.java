/*
 * Adds no fields to OMUsageLimitEvent; only its class sets it apart.
 */
package com.sollevel.events;

public class OMUsageLimitSetEvent extends OMUsageLimitEvent {
    public OMUsageLimitSetEvent() {
        super();
    }
}
