package app.event;

/**
 * Basic (simple) implementation of callback event.
 * It does not contain any extended data, only a call-back will occur.
 */
public final class SimpleEvent extends Event {
    /**
     * Listeners are looked up by exact class name, so only TypedListener<SimpleEvent> instances
     * are ever passed here.
     */
    @Override
    protected void dispatchSelf(ListenerBase listener) {
        // Cheap cast without explicit check because of receiver can match only the exact type.
        ((TypedListener<SimpleEvent>) listener).onEvent(this);
    }
}
