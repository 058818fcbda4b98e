/*
 * Base for the two usage-limit events; adds no fields of its own.
 */
package com.sollevel.events;

public class OMUsageLimitEvent extends OMEvent {
    public OMUsageLimitEvent() {
        super();
    }
}
