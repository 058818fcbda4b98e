package app.event;

/**
 * Abstract event which can be dispatched to the listeners registered for its key.
 */
public abstract class Event {
    // Unique key of event - all events of this type refers to this key.
    String getKey() {
        // Each concrete subclass gets its own key, so subclasses do not reach listeners of their
        // parent type.
        return this.getClass().getName();
    }

    // Fire the event at the given listener.
    protected abstract void dispatchSelf(ListenerBase listener);
}
