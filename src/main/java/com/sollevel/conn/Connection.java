/*
 * Holds a network type fixed at construction, a wall-clock creation time in milliseconds, and a
 * status that stays null until setConnectionStatus is called. The fields are protected, so
 * subclasses can change them directly.
 */
package com.sollevel.conn;

import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;

public class Connection {
	
	public Connection(EnumOMNetworkType networkType) {
		this.networkType = networkType;
		creationTime = System.currentTimeMillis();
	}

	public EnumConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public final EnumOMNetworkType getNetworkType() {
		return networkType;
	}

	public void setConnectionStatus(EnumConnectionStatus status) {
		connectionStatus = status;
	}
	
	protected EnumConnectionStatus connectionStatus;
	protected long creationTime;
	protected final EnumOMNetworkType networkType;
}
