/*
 * Holds the values of one authentication request, which Gson turns into JSON under the lowercase
 * keys given by each field's annotation. Callers may swap the username and password after
 * construction, and getLogString builds a log line that hides both credentials.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class AuthRequestParams implements NonObfuscateable 
{
	/**
	 * The JSON key, not the Java field name, is what appears in serialized output, so renaming a
	 * field leaves the wire format unchanged.
	 */
	@SerializedName("sessionid")
	private String mSessionId;
	@SerializedName("ssid")
	private String mSsid;
	@SerializedName("bssid")
	private String mBssid;
	@SerializedName("authtype")
	private String mAuthType;
	@SerializedName("localtime")
	private String mLocalTime;
	@SerializedName("username")
	private String mUsername;
	@SerializedName("password")
	private String mPassword;
	
	public AuthRequestParams(final String sessionId, final String ssid, final String bssid, final String authType, 
							 final String localTime, final String username, final String password)
	{
		this.mSessionId = sessionId;
		this.mSsid = ssid;
		this.mBssid = bssid;
		this.mAuthType = authType;
		this.mLocalTime = localTime;
		this.mUsername = username;
		this.mPassword = password;
	}

	public String getLogString()
	{
		// mUsername and mPassword must be non-null here, since isEmpty on null throws
		// NullPointerException; a password of "secret" prints as 'Not empty', never its text.
		final String usernameStr = mUsername.isEmpty() ? "Empty" : "Not empty";
		final String passwordStr = mPassword.isEmpty() ? "Empty" : "Not empty";

		return "AuthRequestParams{" +
				"mSessionId='" + mSessionId + '\'' +
				", mSsid='" + mSsid + '\'' +
				", mBssid='" + mBssid + '\'' +
				", mAuthType='" + mAuthType + '\'' +
				", mLocalTime='" + mLocalTime + '\'' +
				", mUsername='" + usernameStr + '\'' +
				", mPassword='" + passwordStr + '\'' +
				'}';
	}

	public String getUsername()
	{
		return mUsername;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}

	public void setUsername(String username)
	{
		mUsername = username;
	}
}
