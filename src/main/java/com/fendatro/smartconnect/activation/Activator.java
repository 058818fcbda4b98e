package com.fendatro.smartconnect.activation;

import android.os.Handler;

/**
 * Interface to abstract different kinds of activation.
 */
public interface Activator {
    /**
     * Method to activate a user using the credentials encapsulated
     * An activation handler is attached to the request to get the
     * details of the activation request at various stages.
     *
     * @param handler receives the activation events
     * @return true if activation request is submitted successfully
     */
    public abstract boolean activate(Handler handler);
}
