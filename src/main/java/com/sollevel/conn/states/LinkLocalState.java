/*
 * On entry, reads the WiFi network from the state's NetworkPayload and broadcasts a LINK_LOCAL
 * connection event for it; this state posts no follow-up event of its own.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.link.NetworkPayload;
import com.sollevel.constants.EnumConnectionStatus;

public class LinkLocalState extends BaseConnectionState {
    public LinkLocalState(ConnectionManagerSM stateMachine) {
        super("LinkLocalState", stateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        NetworkPayload payload = ((NetworkPayload)getPayload());
        WiFiNetwork network = payload.getWifiNetwork();
        broadcastConnectionEvent(EnumConnectionStatus.LINK_LOCAL, network);
    }
}
