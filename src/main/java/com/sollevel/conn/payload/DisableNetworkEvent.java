/*
 * Connection payload for a request to disable a network; its flag starts false, is set with
 * setDisableNetwork and is read through disablenetwork().
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumConnectionMode;

/** 
 * Class to receive disabling of network request.
 */
public class DisableNetworkEvent extends ConnectionEvent {

	/**
	 * Holds the same reference that the constructor passes to the superclass, and the overriding
	 * getNetwork returns this field.
	 */
	protected final Connection network;
	private boolean disableNetwork=false;
	public DisableNetworkEvent(EnumConnectionMode connectionMode, Connection network) {
		super(connectionMode, network);
		this.network=network;
		
	}
	public boolean disablenetwork()
	{
		return disableNetwork;
	}
	public void setDisableNetwork(boolean disableNetwork) {
		this.disableNetwork = disableNetwork;
	}
	@Override
	public Connection getNetwork() {
		return network;
	}

}
