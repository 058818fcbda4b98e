package app.event;

/**
 * Base listener associated with a specified type of event.
 * The key of the listener is the class name of that event type.
 */
public abstract class TypedListener<T extends Event> extends ListenerBase {
    /**
     * The key must equal the event's getKey(), which is its runtime class name, for events to
     * reach onEvent.
     */
    public TypedListener(Class<T> type) {
        key = type.getName();
    }

    public abstract void onEvent(T event);
}
