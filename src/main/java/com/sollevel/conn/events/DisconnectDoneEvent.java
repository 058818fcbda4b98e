/*
 * State machine event signalling that a disconnect finished; unlike the request event it carries a
 * Connection rather than a WiFiNetwork.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Connection;
import com.sollevel.conn.payload.DisableNetworkEvent;
import com.sollevel.constants.EnumConnectionMode;

public class DisconnectDoneEvent extends ConnectivityEvent {

    public DisconnectDoneEvent(EnumConnectionMode connectionMode, Connection connection) {
        super("DisconnectDoneEvent");
        setPayload(new DisableNetworkEvent(connectionMode, connection));
    }
}
