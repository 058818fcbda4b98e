/*
 * State machine event for a completed disconnect, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class LinkDisconnectDoneEvent extends WifiLinkEvent
{
    public LinkDisconnectDoneEvent(WiFiNetwork network)
    {
        super("LinkDisconnectDoneEvent", network);
    }
}
