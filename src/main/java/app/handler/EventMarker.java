package app.handler;

/**
 * {@code EventMarker} is used as the marker interface that identifies the service event related interfaces.
 */
public interface EventMarker {}
