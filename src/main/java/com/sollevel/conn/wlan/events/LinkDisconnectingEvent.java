/*
 * State machine event for a link disconnecting, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class LinkDisconnectingEvent extends WifiLinkEvent {
    public LinkDisconnectingEvent(WiFiNetwork network)
    {
        super("LinkDisconnectingEvent", network);
    }
}
