package com.sollevel.auth.fhis.data;

import java.io.Serializable;

/**
 * FhisActionResponse encapsulates the response type, response regex, 
 * and the two response action, one success and one failure, to take if a response 
 * match occurs for a given action. 
 */
public final class FhisActionResponse implements Serializable
{
	private String mResponseType;
	private String mResponseRegex;
	private String mResponseSuccessActionId;
	private String mResponseFailureActionId;
	
	/**
	 * Either action id may be empty, but the parser rejects a response that has neither one.
	 */
	public FhisActionResponse(String responseType, 
							  String responseRegex, 
							  String responseSuccessActionId, 
							  String responseFailureActionId)
	{
		mResponseType            = responseType;
		mResponseRegex           = responseRegex;
		mResponseSuccessActionId = responseSuccessActionId;
		mResponseFailureActionId = responseFailureActionId;
	}
	
	public String getmResponseRegex()
	{
		return mResponseRegex;
	}
	
	public String getmResponseSuccessActionId()
	{
		return mResponseSuccessActionId;
	}
	
	public String getmResponseFailureActionId()
	{
		return mResponseFailureActionId;
	}
	public String getmResponseType()
	{
		return mResponseType;
	}
	
	@Override
	public String toString()
	{
		return "FhisActionResponse [mResponseType=" + mResponseType +
			   ", mResponseRegex=" + mResponseRegex +
			   ", mResponseSuccessActionId=" + mResponseSuccessActionId +
			   ", mResponseFailureActionId=" + mResponseFailureActionId +
			   "]";
	}
}
