package com.sollevel.jsonlog;

/**
 * Groups the JSON logs under one name: callers write JsonLog.ConnectionLog.i(...).
 * The nested class is the connection log itself (its static members are inherited).
 */
public final class JsonLog {

    /**
     * Private because JsonLog is only a namespace and is never instantiated.
     */
    private JsonLog() {
    }

    public static class ConnectionLog extends com.sollevel.jsonlog.connection.ConnectionLog {
    }
}
