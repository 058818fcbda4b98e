package app.event;

/**
 * Default implementation of typed event.
 */
public class DefaultEvent extends Event {
    /**
     * Subclasses have a different key, so this cast only sees listeners registered for
     * DefaultEvent itself.
     */
    @Override
    protected void dispatchSelf(ListenerBase listener) {
        ((TypedListener<DefaultEvent>) listener).onEvent(this);
    }
}
