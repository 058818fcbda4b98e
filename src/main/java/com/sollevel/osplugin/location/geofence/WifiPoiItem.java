/*
 * Holds one WiFi network's SSID, security flag and accumulated weight. Equality and hashing use
 * only the SSID's hash, so sets of these items treat entries with the same SSID as one.
 */
package com.sollevel.osplugin.location.geofence;

public class WifiPoiItem
{
	private String ssid;
	private boolean secure;
	private int weight = 0;
	private int attempts = 0;

	public WifiPoiItem()
	{
		super();
	}

	public WifiPoiItem(String ssid, boolean secure, int weight)
	{
		this.ssid = ssid;
		this.secure = secure;
		this.weight = weight;
	}

	/**
	 * Two items with the same SSID match even when their security flags or weights differ.
	 */
	@Override
	public boolean equals(Object other)
	{
		// Make sure we consider the same object for hashing and equals.
		return this.hashCode() == ((WifiPoiItem) other).hashCode();
	}

	 public String getSsid()
	{
		return ssid;
	}

	 public int getWeight()
	{
		return weight;
	}

	@Override
    public int hashCode()
    {
		// Only consider the ssid.
		return ssid.hashCode();
    }

	public void incrementAttempts()
	{
		++attempts;
	}

	/**
	 * Adds to the stored weight rather than replacing it: a weight of 5 incremented by 2 becomes
	 * 7.
	 */
	public void incrementWeight(int wifiWeight)
	{
		this.weight += wifiWeight;
	}

	 public boolean isSecure()
	{
		return secure;
	}

	 public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	 public void setSsid(String ssid)
	{
		this.ssid = ssid;
	}

	public String toString()
	{
		return String.format("%s, %s, %s", ssid, secure, weight);
	}
}
