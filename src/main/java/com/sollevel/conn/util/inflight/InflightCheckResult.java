/*
 * Status outcome passed by inflight services to ServiceStatusCallback.onServiceStatus.
 */
package com.sollevel.conn.util.inflight;

public enum InflightCheckResult {
    SUCCESS,
    FAILURE,
    UNKNOWN
}
