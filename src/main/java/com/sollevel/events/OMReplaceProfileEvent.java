/*
 * Profile change event that adds a ReplaceProfileState, COMPLETE or ABORTED, read through its
 * getter.
 */
package com.sollevel.events;

public class OMReplaceProfileEvent extends OMProfileChangeEvent {
    private ReplaceProfileState replaceProfileState;

    public enum ReplaceProfileState {
        COMPLETE,
        ABORTED
    }

    public ReplaceProfileState getReplaceProfileState() {
        return replaceProfileState;
    }

}
