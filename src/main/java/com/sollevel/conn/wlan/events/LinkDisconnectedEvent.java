/*
 * State machine event for a disconnected link, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class LinkDisconnectedEvent extends WifiLinkEvent
{
    public LinkDisconnectedEvent(WiFiNetwork network)
    {
        super("LinkDisconnectedEvent", network);
    }
}
