/*
 * State machine event for obtaining an IP address, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class ObtainIPAddrEvent extends WifiLinkEvent {
    public ObtainIPAddrEvent(WiFiNetwork network)
    {
        super("ObtainIPAddrEvent", network);
    }
}
