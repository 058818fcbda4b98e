/*
 * Base for inflight checkers. Callers set a ServiceStatusCallback, then start checkInflightStatus
 * or getFlightInformation, and subclasses report architecture, parse problems and status through
 * the package-visible callback field.
 */
package com.sollevel.conn.util.inflight;

public abstract class InflightService {
    ServiceStatusCallback callback;

    public abstract void checkInflightStatus();

    public abstract void getFlightInformation();

    public void setServiceStatusCallback(ServiceStatusCallback callback) {
        this.callback = callback;
    }

    public interface ServiceStatusCallback {
        void onArchitectureStatus(InflightArchitecture archVersion);

        void onParseException();

        void onServiceStatus(InflightCheckResult serviceStatus, int statusCode, int retryIntervalInSeconds);
    }
}
