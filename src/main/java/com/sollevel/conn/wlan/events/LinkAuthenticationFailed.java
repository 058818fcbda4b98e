/*
 * State machine event for failed link authentication, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class LinkAuthenticationFailed extends WifiLinkEvent
{
    public LinkAuthenticationFailed(WiFiNetwork network)
    {
        super("LinkAuthenticationFailed", network);
    }
}
