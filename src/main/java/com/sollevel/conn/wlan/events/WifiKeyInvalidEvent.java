/*
 * State machine event for an invalid Wi-Fi key, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class WifiKeyInvalidEvent extends WifiLinkEvent
{

    public WifiKeyInvalidEvent(WiFiNetwork network)
    {
        super("WifiKeyInvalidEvent", network);
    }
}
