/*
 * Connection payload carrying the client IP string and the DhcpData for a Wi‑Fi network in a given
 * mode; both values are final and set only in the constructor.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.DhcpData;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class DhcpEvent extends ConnectionEvent {
	private final String clientIP;
	private final DhcpData dhcp;
	
	public DhcpEvent(EnumConnectionMode connectionMode, WiFiNetwork network, String clientIP, DhcpData dhcp) {
		super(connectionMode, network);
		this.clientIP = clientIP;
		this.dhcp = dhcp;
	}
	
	public String getClientIP() {
		return clientIP;
	}
	
	public DhcpData getDhcp() {
		return dhcp;
	}
}
