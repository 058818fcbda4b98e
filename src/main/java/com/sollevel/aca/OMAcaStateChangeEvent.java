/*
 * Event carrying a new ACA state together with a migration payload and a credential type, all
 * fixed at construction with no setters. AcaController subscribes to it and reacts only to
 * aca_reissue_success, clearing its failed-BSSID tracking. Any other listeners read the same three
 * values through the getters.
 */
package com.sollevel.aca;

import com.sollevel.constants.EnumCredentialType;
import com.sollevel.events.OMEvent;

/**
 * This event gets broadcasted whenever there's a change in state of the ACA
 */
public class OMAcaStateChangeEvent extends OMEvent {

    public enum AcaStateType {
        aca_success,
        aca_deactivated,
        aca_user_suspended_deactivated,
        reverted_to_manual_assigned,
        aca_reissue_success
    }

    private AcaStateType acaState;
    private AcaMigrationData payload;
    private EnumCredentialType credentialType;

    public OMAcaStateChangeEvent (AcaStateType state, AcaMigrationData payload, EnumCredentialType credType) {
        this.payload = payload;
        this.acaState = state;
        this.credentialType = credType;
    }

    public AcaStateType getAcaState () {
        return this.acaState;
    }

    public EnumCredentialType getCredType() {
        return this.credentialType;
    }

    public AcaMigrationData getPayload() {
        return payload;
    }
}
