/*
 * Base for flight records, keeping the authentication method string that each subclass passes up.
 */
package com.sollevel.conn.util.inflight;

abstract public class FlightInfo {
    private final String authMethod;

    FlightInfo(String authMethod) {
        this.authMethod = authMethod;
    }

    public String getAuthenticationMethod() {
        return authMethod;
    }
}
