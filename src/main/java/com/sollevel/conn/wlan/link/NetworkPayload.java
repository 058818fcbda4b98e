/*
 * Payload that carries one WiFiNetwork, possibly null, through the state machine; states read it
 * with getWifiNetwork, and setWifiNetwork can replace it.
 */
package com.sollevel.conn.wlan.link;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.statemachine.Payload;

public class NetworkPayload extends Payload {
     private WiFiNetwork wifiNetwork;

    public NetworkPayload(WiFiNetwork net){
        wifiNetwork = net;
    }

    public WiFiNetwork getWifiNetwork() {
        return this.wifiNetwork;
    }

    public void setWifiNetwork(WiFiNetwork net) {
        this.wifiNetwork = net;
    }    
}
