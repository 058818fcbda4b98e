/*
 * State machine event for a required Wi-Fi key, carrying the network as payload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

public class WifiKeyRequiredEvent extends WifiLinkEvent
{


    public WifiKeyRequiredEvent(WiFiNetwork network)
    {
        super("WifiKeyRequiredEvent", network);
    }
}
