/*
 * Groups one session's identifiers with the request parameters for its authentication and for its
 * stop, so the whole record can be turned to or from a single JSON object by Gson. Each field is
 * set through its own setter and read through a getter, except the creation time, which has a
 * setter only.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class SessionData implements NonObfuscateable 
{
	@SerializedName("dialerid")
	private String mDialerId;
	@SerializedName("dialercounter")
	private String mDialerCounter;
	@SerializedName("sessionid")
	private String mSessionId;
	/**
	 * Nested objects serialize as JSON objects under this key, using their own annotated keys
	 * inside.
	 */
	@SerializedName("authrequestparams")
	private AuthRequestParams mAuthRequestParams;
	@SerializedName("sessionstoprequestparams")
	private SessionStopRequestParams mSessionStopRequestParams;
	/**
	 * Stays 0 until setTimeCreatedInMs is called.
	 */
	@SerializedName("timecreatedinms")
	private long mTimeCreatedInMs;
	
	public AuthRequestParams getAuthRequestParams()
	{
		return mAuthRequestParams;
	}
	
	public String getDialerCounter()
	{
		return mDialerCounter;
	}
	
	public String getDialerId()
	{
		return mDialerId;
	}
	
	public String getSessionId()
	{
		return mSessionId;
	}
	
	public SessionStopRequestParams getSessionStopRequestParams()
	{
		return mSessionStopRequestParams;
	}
	
	public void setAuthRequestParams(AuthRequestParams authRequestParams)
	{
		mAuthRequestParams = authRequestParams;
	}
	
	public void setDialerCounter(final String dialerCounter)
	{
		mDialerCounter = dialerCounter;
	}
	
	public void setDialerId(final String dialerId)
	{
		mDialerId = dialerId;
	}
	
	public void setSessionId(final String sessionId)
	{
		mSessionId = sessionId;
	}
	
	public void setSessionStopRequestParams(SessionStopRequestParams sessionStopRequestParams)
	{
		mSessionStopRequestParams = sessionStopRequestParams;
	}

	// Stored so that OaaJsonParser.checkRecordSizeAndUpdate can evict the oldest session.
	public void setTimeCreatedInMs(long timeCreatedInMs)
	{
		mTimeCreatedInMs = timeCreatedInMs;
	}
}
