/*
 * Holds the MAC value of one blacklisted network record; only the MAC is stored.
 */
package com.sollevel.data.ManualLogin;

public class BlacklistEntry
{
	private String mac;

	public BlacklistEntry(String ssid, String mac) 
	{
		this.mac = mac;
	}

	public String getMac()
	{
		return mac;
	}
}
