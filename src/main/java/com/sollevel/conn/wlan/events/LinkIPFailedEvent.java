/*
 * State machine event for failed IP acquisition, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class LinkIPFailedEvent extends WifiLinkEvent
{


    public LinkIPFailedEvent(WiFiNetwork network)
    {
        super("LinkIPFailedEvent", network);
    }
}
