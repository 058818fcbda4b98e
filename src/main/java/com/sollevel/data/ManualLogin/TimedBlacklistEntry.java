/*
 * Adds a last-access time in epoch milliseconds to a blacklist entry; it stays zero until
 * updateAccessTime runs.
 */
package com.sollevel.data.ManualLogin;

public class TimedBlacklistEntry extends BlacklistEntry 
{
	protected long lastAccessTime;

	public TimedBlacklistEntry(String ssid, String mac) 
	{
		super(ssid, mac);
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void updateAccessTime() {
		lastAccessTime = System.currentTimeMillis();
	}
}
