package app.handler;

/**
 * Information passed along when showing an alert.
 */
public interface AlertInfo {}
