package app.event;

/**
 * Base class for all listeners.
 */
public abstract class ListenerBase {
    /**
     * Empty by default; TypedListener replaces it with the event class name so events can find
     * this listener.
     */
    protected String key = "";

    // Returns unique key of corresponding event on which this listener is invoked.
    String getKey() {
        return key;
    }
}
