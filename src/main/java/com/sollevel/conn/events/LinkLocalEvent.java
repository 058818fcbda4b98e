/*
 * Connectivity event with a null description that only subclasses or same-package code can create.
 */
package com.sollevel.conn.events;

public class LinkLocalEvent extends ConnectivityEvent {
    protected LinkLocalEvent() {
        super(null);
    }
}
