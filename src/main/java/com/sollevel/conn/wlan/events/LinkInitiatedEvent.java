/*
 * State machine event for an initiated link, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class LinkInitiatedEvent extends WifiLinkEvent
{

    public LinkInitiatedEvent(WiFiNetwork network)
    {
        super("LinkInitiatedEvent", network);
    }

}
