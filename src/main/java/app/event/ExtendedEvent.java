/*
 * Extended event that passes itself to the listener's typed onEvent callback.
 */
package app.event;

/**
 * Extended event type.
 */
public class ExtendedEvent extends AbstractEvent {
    @Override
    protected void dispatchSelf(ListenerBase listener) {
        ((TypedListener<ExtendedEvent>) listener).onEvent(this);
    }
}
