/*
 * State machine event asking to connect, built from a connection mode, a Connection and its
 * credentials.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Connection;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.CredentialsEvent;
import com.sollevel.constants.EnumConnectionMode;

public class ConnectRequestEvent extends ConnectivityEvent {

    /**
     * The payload is created once here; the class offers no setters to change the credentials
     * afterwards.
     */
    public ConnectRequestEvent(EnumConnectionMode mode, Connection connection, Credentials credentials) {
        super("ConnectRequestEvent");
        // payload holds the credentials for the new connection
        CredentialsEvent credentialsEvent = new CredentialsEvent(mode, connection, credentials);
        setPayload(credentialsEvent);

    }
}
