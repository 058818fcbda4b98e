package com.sollevel.auth.fhis.data;

/**
 * FhisWifiNetwork class encapusulates the data for a user's wi-fi network.
 */
public final class FhisWifiNetwork
{
	private String bssid;
	
	private String ssid;
	
	public FhisWifiNetwork()
	{
	}

	public String getBssid()
	{
		return bssid;
	}
	
	public String getSsid()
	{
		return ssid;
	}
	
	public void setBssid(String bssid)
	{
		this.bssid = bssid;
	}
	
	public void setSsid(String ssid)
	{
		this.ssid = ssid;
	}
}
