package app.event;

/**
 * Abstract base for extended event types.
 */
public abstract class AbstractEvent extends Event {
}
