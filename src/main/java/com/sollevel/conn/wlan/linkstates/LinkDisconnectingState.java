/*
 * State that waits while the link disconnects; entry and exit only run the base handling, and on
 * timeout it logs an error and posts LinkDisconnectedEvent itself with the payload's network.
 */
package com.sollevel.conn.wlan.linkstates;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.link.NetworkPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class LinkDisconnectingState extends State {
    public LinkDisconnectingState(StateMachine stateMachine) {
        super("LinkDisconnectingState", stateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLog.error(ownerName, "timeout for LinkDisconnectingState state, posting Disconnected");
        // The cast needs the payload to be a NetworkPayload, since no instanceof check is made
        // here as LinkDisconnectedState does.
        NetworkPayload netPayload = (NetworkPayload)super.getPayload();
        // no matter what when we timeout from this state, we send the disconnect event.
        super.postEvent(new LinkDisconnectedEvent(netPayload.getWifiNetwork()));
    }
}
