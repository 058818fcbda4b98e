package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.link.NetworkPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Abstract base class of the wifi link state machine events.
 */
public abstract class WifiLinkEvent extends StateMachineEvent
{
    /**
     * Every link event carries its network as a NetworkPayload, which may wrap null.
     */
    public WifiLinkEvent(String name, WiFiNetwork network)
    {
        // The name is passed as is and may be null, as in LinkAuthenticateEvent.
        super(name);
        //attach the payload
        this.payload = new NetworkPayload(network);
    }
}
