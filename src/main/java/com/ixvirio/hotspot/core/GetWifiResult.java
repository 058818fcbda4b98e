package com.ixvirio.hotspot.core;

/**
 * Holds the BSSID, SSID and key of a wifi network
 */
public class GetWifiResult
{
	/**
	 * Fields are public and can be changed freely after construction.
	 */
	public String mBssid;
	public String mSsid;
	public String mKey;

	public GetWifiResult(String bssid, String ssid, String key) {
		mBssid = bssid;
		mSsid = ssid;
		mKey = key;
	}
}
