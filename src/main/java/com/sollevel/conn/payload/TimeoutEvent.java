/*
 * Connection payload that carries whether a timeout occurred; the constructor sets the flag, and
 * setIsTimeout can overwrite it later.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumConnectionMode;

public class TimeoutEvent extends ConnectionEvent {
	private boolean timeout = false;
	
	public TimeoutEvent(boolean timeout, EnumConnectionMode connectionMode, Connection network) {
		super(connectionMode, network);
		this.timeout = timeout;
	}
	
	public boolean isTimeout()
	{
		return timeout;
	}
	
	public void setIsTimeout(boolean isTimeout)
	{
		timeout = isTimeout;
	}
}
