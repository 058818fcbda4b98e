/*
 * Holds a list of strings, which the getter returns without copying.
 */
package com.sollevel.events;

import java.util.List;

public class OMPreferredNetworksEvent extends OMEvent {
    private List<String> preferredList;

    public List<String> getPreferredList() {
        return preferredList;
    }
}
