/*
 * Holds the values sent when a session stops: network identifiers, bytes received and sent,
 * session length, auth type, local time and username, serialized by Gson under the annotated keys.
 * Only the username can change after construction, and getLogString renders every field for
 * logging with the username masked.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class SessionStopRequestParams implements NonObfuscateable 
{
	@SerializedName("sessionid")
	private String mSessionId;
	@SerializedName("ssid")
	private String mSsid;
	@SerializedName("bssid")
	private String mBssid;
	/**
	 * These two keys keep camel case, unlike the other lowercase keys, so a JSON reader must match
	 * them exactly.
	 */
	@SerializedName("bytesRx")
	private long mBytesRx;
	@SerializedName("bytesTx")
	private long mBytesTx;
	@SerializedName("sessionlength")
	private long mSessionlength;
	@SerializedName("authtype")
	private String mAuthType;
	@SerializedName("localtime")
	private String mLocaltime;
	@SerializedName("username")
	private String mUsername;
	
	public SessionStopRequestParams(final String sessionId, final String ssid, final String bssid, final long bytesRx, 
									final long bytesTx, final long sessionLength, final String authType, 
									final String localtime, final String username)
	{
		this.mSessionId = sessionId;
		this.mSsid = ssid;
		this.mBssid = bssid;
		this.mBytesRx = bytesRx;
		this.mBytesTx = bytesTx;
		this.mSessionlength = sessionLength;
		this.mAuthType = authType;
		this.mLocaltime = localtime;
		this.mUsername = username;
	}

	public String getLogString()
	{
		// mUsername must be non-null or isEmpty throws; an empty name logs as mUsername='Empty',
		// any other as 'Not empty', and the long fields appear unquoted.
		final String usernameStr = mUsername.isEmpty() ? "Empty" : "Not empty";

		return "SessionStopRequestParams{" +
				"mSessionId='" + mSessionId + '\'' +
				", mSsid='" + mSsid + '\'' +
				", mBssid='" + mBssid + '\'' +
				", mBytesRx=" + mBytesRx +
				", mBytesTx=" + mBytesTx +
				", mSessionlength=" + mSessionlength +
				", mAuthType='" + mAuthType + '\'' +
				", mLocaltime='" + mLocaltime + '\'' +
				", mUsername='" + usernameStr + '\'' +
				'}';
	}

	public String getUsername()
	{
		return mUsername;
	}

	public void setUsername(String username)
	{
		mUsername = username;
	}
}
