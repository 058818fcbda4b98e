package com.sollevel.update;

import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.ProvisionReceiver;

/**
 * Basic provision callback handler. Subclasses can override
 * onProvisionCallback when they are interested in the result
 * of a successful provision.
 */
public class ProvisionCallbackBase implements ProvisionReceiver.ProvisionCallback {

    protected ProvisionReceiver provisionReceiver;

    public ProvisionCallbackBase() {
        // This receiver is created but never registered here; subclasses register their own.
        provisionReceiver = new ProvisionReceiver();

    }

    /**
     * The default does nothing; override it to react to provision events.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent _provisionEvent) {
    }

    /**
     * Determines if a provision operation succeeded by checking if
     * operation state has succeeded and result is success - In this case PROVISION_COMPLETED and SUCCESS
     * 
     * @param _provisionOperationState
     * @param _provisionResult
     */
    protected boolean isProvisionSuccessful(ProvisionManager.ProvisionOperationState _provisionOperationState,
            ProvisionManager.ProvisionResult _provisionResult) {
        // Both values must match; any other state or result counts as failure.
        return (_provisionOperationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                && _provisionResult == ProvisionManager.ProvisionResult.SUCCESS);
    }
}
