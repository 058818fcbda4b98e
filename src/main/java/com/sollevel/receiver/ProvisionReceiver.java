package com.sollevel.receiver;

import app.event.EventCenter;

import com.sollevel.events.OMProvisionEvent;

/**
 * Subscribes to OMProvisionEvent and hands each one to the registered callback.
 */
public class ProvisionReceiver {

    public interface ProvisionCallback {
        void onProvisionCallback(OMProvisionEvent e);
    }

    private ProvisionCallback callback;
    private OMEventReceiver<OMProvisionEvent> receiver;

    public ProvisionReceiver() {
    }

    /**
     * Registers the callback. A second call while registered only replaces the
     * callback, so an event is never delivered twice.
     */
    public synchronized void register(ProvisionCallback callback) {
        this.callback = callback;
        if (receiver != null) {
            return;
        }
        receiver = new OMEventReceiver<OMProvisionEvent>() {
            @Override
            public void onEvent(OMProvisionEvent event) {
                // Read once into a local, so the null check and the call see the same callback.
                ProvisionCallback cb = ProvisionReceiver.this.callback;
                if (cb != null) {
                    cb.onProvisionCallback(event);
                }
            }
        };
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, receiver);
    }

    public synchronized void unregister() {
        if (receiver != null) {
            EventCenter.getInstance().unsubscribe(receiver);
            // Cleared so that a later register() subscribes a new receiver.
            receiver = null;
        }
        // Cleared even when no receiver was subscribed. Events arriving after this reach no
        // callback.
        callback = null;
    }
}
