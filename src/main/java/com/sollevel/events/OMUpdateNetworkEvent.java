/*
 * Profile change event adding an UpdateState: available, not available, success or failed.
 */
package com.sollevel.events;

public class OMUpdateNetworkEvent extends OMProfileChangeEvent {
    private UpdateState updateState;

    public enum UpdateState {
        AVAILABLE,
        NOT_AVAILABLE,
        SUCCESS,
        FAILED,
    }

    public UpdateState getUpdateState() {
        return updateState;
    }
}
