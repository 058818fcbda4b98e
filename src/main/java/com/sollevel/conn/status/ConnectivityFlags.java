/*
 * Mutable holder for two connectivity flags, internet connectivity lost and power-save mode; both
 * start false and change only through their setters.
 */
package com.sollevel.conn.status;

public class ConnectivityFlags {

	private boolean internetConnectivityLost;
	private boolean powerSaveMode;

	public ConnectivityFlags() {
		internetConnectivityLost = false;
		powerSaveMode = false;
	}

	public boolean isInternetConnectivityLost() {
		return internetConnectivityLost;
	}

	public boolean isPowerSaveMode() {
		return powerSaveMode;
	}

	public void setCaptivePortalCapability(boolean hasCapability) {
	}

	public void setInternetConnectivityLost(boolean connLost) {
		internetConnectivityLost = connLost;
	}

	public void setPowerSaveMode(boolean pwrSave) {
		powerSaveMode = pwrSave;
	}
}//end of class
