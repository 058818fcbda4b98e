/*
 * State that posts LinkDisconnectDoneEvent, carrying the network taken from its payload, as soon
 * as it is entered; leaving it only runs the base handling.
 */
package com.sollevel.conn.wlan.linkstates;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.link.NetworkPayload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkDisconnectedState extends State {

    public LinkDisconnectedState(StateMachine stateMachine) {
        super("LinkDisconnectedState", stateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Stays null when the payload is missing or is not a NetworkPayload, so the event is still
        // posted but carries no network.
        WiFiNetwork net = null;
        if ( this.getPayload() instanceof NetworkPayload ) {
            NetworkPayload netPayload = (NetworkPayload)this.getPayload();
            net = netPayload.getWifiNetwork();
        }
        super.postEvent(new LinkDisconnectDoneEvent(net));
    }

    @Override
    public void onExit() {
        super.onExit();
    }

}
