/*
 * State machine event carrying the login result code, mode, auth method, network and success
 * reason in a ConnectionStatusEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConnectionStatusEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

public class QoECheckEvent extends ConnectivityEvent {
    public QoECheckEvent(int loginResult, EnumConnectionMode connectionMode, EnumAuthenticationMethod method, WiFiNetwork network, EnumConnectSuccessReason resp) {
        super("QoECheckEvent");
        setPayload(new ConnectionStatusEvent(loginResult, connectionMode, method, network, resp));
    }
}
