/*
 * Serializable record of one recent connection: SSID, BSSID, dirId, location, several integer
 * status codes, a text timestamp and a system time. The no-argument constructor sets empty strings
 * and zeros, except credStatus, which starts at -1, and leaves sysTime at 0. toString joins SSID,
 * BSSID and timestamp with dashes.
 */
package com.sollevel.data;

import java.io.Serializable;

public class RecentConnectionRecord implements Serializable
{
	private double latitude;

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	private double longitude;

	private String ssid;
	private String timeStamp;
	private String dirId;
	private String bssid;
	private int connectionStatus;
	private int connectionStatusCode;
	private int rtnStatus;
	private int connectMode;
	private int requreAuth;
	private int credStatus;
	private long sysTime;



	public RecentConnectionRecord()
	{


		ssid = "";
		timeStamp = "";
		dirId = "";
		bssid = "";
		connectionStatus = 0;
		connectionStatusCode = 0;
		latitude = 0.0;
		longitude = 0.0;
		connectMode = 0;
		requreAuth = 0;
		rtnStatus = 0;
		// -1 is the only default that is not zero or empty, so a record built this way can be told
		// apart from one given credStatus 0.
		credStatus = -1;

	}

	/**
	 * Takes every field in order and stores each value as given, without checks.
	 */
	public RecentConnectionRecord(String ssid, String timeStamp, String dirId, String bssid, int connectionStatus,
			int connectionStatusCode, double latitude, double longitude, int connectMode, int requreAuth,
			int rtnStatus, int credStatus, long sysTime)
	{
		this.ssid = ssid;
		this.timeStamp = timeStamp;
		this.dirId = dirId;
		this.bssid = bssid;
		this.connectionStatus = connectionStatus;
		this.connectionStatusCode = connectionStatusCode;
		this.latitude = latitude;
		this.longitude = longitude;
		this.connectMode = connectMode;
		this.requreAuth = requreAuth;
		this.rtnStatus = rtnStatus;

		this.credStatus = credStatus;
		this.sysTime = sysTime;
	}

	public String getBssid()
	{
		return bssid;
	}

	public int getConnect_mode()
	{
		return connectMode;
	}

	public int getConnectionStatus()
	{
		return connectionStatus;
	}

	public int getConnectionStatusCode()
	{
		return connectionStatusCode;
	}

	public int getCredStatus()
	{
		return credStatus;
	}

	public String getDirId()
	{
		return dirId;
	}

	public int getRequreAuth()
	{
		return requreAuth;
	}

	public int getRtnStatus()
	{
		return rtnStatus;
	}



	public String getSsid()
	{
		return ssid;
	}



	public long getSysTime()
	{
		return sysTime;
	}

	public String getTimeStamp()
	{
		return timeStamp;
	}

	public void setBssid(String bssid)
	{
		this.bssid = bssid;
	}

	public void setConnect_mode(int connect_mode)
	{
		this.connectMode = connect_mode;
	}

	public void setConnectionStatus(int d)
	{
		this.connectionStatus = d;
	}

	public void setConnectionStatusCode(int d)
	{
		this.connectionStatusCode = d;
	}

	public void setCredStatus(int d)
	{
		this.credStatus = d;
	}

	public void setDirId(String dirId)
	{
		this.dirId = dirId;
	}

	public void setExclusive(boolean exclusive)
	{
	}

	public void setRequreAuth(int requreAuth)
	{
		this.requreAuth = requreAuth;
	}

	public void setRtnStatus(int rtnStatus)
	{
		this.rtnStatus = rtnStatus;
	}

	public void setSsid(String ssid)
	{
		this.ssid = ssid;
	}

	public void setSysTime(long sysTime)
	{
		this.sysTime = sysTime;
	}

	public void setTimeStamp(String timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	@Override
	public String toString()
	{
		// For example, ssid "Cafe", bssid "aa:bb" and timestamp "t1" give "Cafe-aa:bb-t1", and a
		// null field prints as "null".
		return String.format("%s-%s-%s", this.ssid, this.bssid, this.timeStamp);
	}
}
