/*
 * Holds one parsed entry of the configuration's actions array: its type, its action text, an
 * optional response rule, and method and response-regex strings. The constructor sets these values
 * once, and they are only read afterwards.
 */
package com.sollevel.auth.fhis.data;

import java.io.Serializable;

/**
 * FhisAction class encapsulates data from an action element 
 * of the FHIS configuration blob.
 */
public final class FhisAction implements Serializable
{
	private String mActionType;
	private String mAction;
	/**
	 * Null when the action had no response object in the JSON.
	 */
	private FhisActionResponse mFhisActionResponse;
	/**
	 * The parser fills the method and response regex with optString, so an absent key gives an
	 * empty string rather than null.
	 */
	private String mMethod;
	private String mResponseRegex;
	
	public FhisAction(String actionType, 
					  String action, 
					  FhisActionResponse fhisResponse, 
					  String method, 
					  String responseRegex)
	{
		mActionType          = actionType;
		mAction              = action;
		mFhisActionResponse  = fhisResponse;
		mMethod				 = method;
		mResponseRegex       = responseRegex;
	}
	
	public String getAction()
	{
		return mAction;
	}
	
	public String getActionType()
	{
		return mActionType;
	}
	
	public FhisActionResponse getFhisActionResponse()
	{
		return mFhisActionResponse;
	}
	
	public String getMethod()
	{
		return mMethod;
	}
	
	public String getResponseRegex()
	{
		return mResponseRegex;
	}
	
	@Override
	public String toString()
	{
		return "FhisAction [mActionType=" + mActionType +
			   ", mAction="               + mAction +
			   ", mFhisActionResponse="   + mFhisActionResponse +
			   ", mMethod="               + mMethod +
			   ", mResponseRegex="        + mResponseRegex +
			   "]";
	}
}
