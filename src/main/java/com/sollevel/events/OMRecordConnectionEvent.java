/*
 * Records a connection action: the WiFiNetwork, the ConnectionManagerSM.Action taken and an extra
 * value, all final and set by the constructor.
 */
package com.sollevel.events;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;

public class OMRecordConnectionEvent extends OMEvent {
    private final WiFiNetwork network;
    private final ConnectionManagerSM.Action action;
    /**
     * Typed as Object, so readers must check its runtime type and cast it themselves.
     */
    private final Object extra;

    public OMRecordConnectionEvent(WiFiNetwork network, ConnectionManagerSM.Action action, Object extra) {
        this.network = network;
        this.action = action;
        this.extra = extra;
    }

    public ConnectionManagerSM.Action getAction() {
        return action;
    }

    public Object getExtra() {
        return extra;
    }

    public WiFiNetwork getNetwork() {
        return network;
    }
}
