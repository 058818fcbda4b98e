/*
 * Reports a provisioning step: the ProvisionManager operation state and its result, plus one flag
 * for a persistent Wi-Fi scan and one for start-up. Every value is set once in the constructor and
 * only read afterwards.
 */
package com.sollevel.events;

import com.sollevel.update.ProvisionManager;

public class OMProvisionEvent extends OMEvent {
    private ProvisionManager.ProvisionOperationState operationState;
    private ProvisionManager.ProvisionResult result;
    private boolean persistentWifiScan;
    private boolean startUp;

    /**
     * Both booleans follow state and result, scan flag before start-up flag, and swapping them
     * still compiles.
     */
    public OMProvisionEvent(final ProvisionManager.ProvisionOperationState state, final ProvisionManager.ProvisionResult result, final boolean persistentWiFiScan, final boolean startUp) {
        this.operationState = state;
        this.result = result;
        this.persistentWifiScan = persistentWiFiScan;
        this.startUp = startUp;
    }

    public ProvisionManager.ProvisionOperationState getOperationState() {
        return operationState;
    }

    public ProvisionManager.ProvisionResult getResult() {
        return result;
    }

    public boolean isPersistentWifiScan() {
        return persistentWifiScan;
    }

    public boolean isStartUp() {
        return startUp;
    }
}
