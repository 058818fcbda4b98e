/*
 * Connection payload that reports captive-portal findings: whether internet connectivity was lost,
 * whether the device is behind a portal, and the list of portal check entries.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

public class CaptivePortalEvent extends ConnectionEvent {
	/**
	 * Null until setAmIOnEntries is called; the setter stores the list reference exactly as given.
	 */
	private List<AmIOnEntry> amIOnEntries;
	private boolean internetConnectivityLost = false;
	private boolean behindCaptivePortal = false;
	
	/**
	 * This constructor leaves internetConnectivityLost false, and only the other constructor sets
	 * it; behindCaptivePortal changes only through its setter.
	 */
	public CaptivePortalEvent(EnumConnectionMode connectionMode, Connection network) {
		super(connectionMode, network);
	}
	
	public CaptivePortalEvent(boolean internetConnLost,
			EnumConnectionMode connectionMode, Connection ea) {
		super(connectionMode, ea);
		internetConnectivityLost = internetConnLost;
	}

	public List<AmIOnEntry> getAmIOnEntries() {
		return amIOnEntries;
	}

	public boolean internetConnectivityLost() {
		return internetConnectivityLost;
	}

	public boolean isBehindCaptivePortal() {
		return behindCaptivePortal;
	}

	public void setAmIOnEntries(List<AmIOnEntry> amIOnEntries) {
		this.amIOnEntries = amIOnEntries;
	}

	public void setBehindCaptivePortal(boolean behindCaptivePortal) {
		this.behindCaptivePortal = behindCaptivePortal;
	}
}
