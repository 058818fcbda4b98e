package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * WifiLinkEvent that indicates the connection to the network provided by this event
 * is now being processed.
 */
public class LinkConnectingEvent extends WifiLinkEvent
{


    /**
     * The name given is the event's own simple class name, as in the other link events.
     */
    public LinkConnectingEvent(WiFiNetwork network)
    {
        super("LinkConnectingEvent", network);
    }
}
