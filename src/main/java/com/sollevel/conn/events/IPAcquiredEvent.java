/*
 * State machine event raised once an IP address is obtained, carrying the client IP and DHCP data
 * with the mode and network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.DhcpEvent;
import com.sollevel.conn.wlan.DhcpData;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class IPAcquiredEvent extends ConnectivityEvent {
    public IPAcquiredEvent(EnumConnectionMode connectionMode, WiFiNetwork network, String clientIP, DhcpData dhcpData) {
        super("IPAcquiredEvent");
        setPayload(new DhcpEvent(connectionMode, network, clientIP, dhcpData));
    }
}
