package com.sollevel.conn.wlan;

/**
 * Snapshot of the current Wi-Fi link, taken from WifiInfo by WifiStateMachine.getConnectionInfo().
 * The SSID is kept as the OS reports it (possibly quoted); numeric values are -1 when unknown.
 */
public class WifiConnectionInfo {

	private final String ssid;
	private final String bssid;
	private final boolean hiddenSsid;
	private final int ipAddress;
	private final int linkSpeed;
	private final String macAddress;
	private final int networkId;
	private final int rssi;
	private final int frequency;

	/**
	 * Values are stored as passed, without checks. The -1 for an unknown value comes from the
	 * caller, not from this constructor.
	 */
	public WifiConnectionInfo(String ssid, String bssid, boolean hiddenSsid, int ipAddress, int linkSpeed,
			String macAddress, int networkId, int rssi, int frequency) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.hiddenSsid = hiddenSsid;
		this.ipAddress = ipAddress;
		this.linkSpeed = linkSpeed;
		this.macAddress = macAddress;
		this.networkId = networkId;
		this.rssi = rssi;
		this.frequency = frequency;
	}

	/**
	 * Compare SSIDs with the quotes in mind, since this returns the text exactly as the OS
	 * reported it.
	 */
	public String getSSID() {
		return ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getLinkSpeed() {
		return linkSpeed;
	}

	public int getFrequency() {
		return frequency;
	}
}
