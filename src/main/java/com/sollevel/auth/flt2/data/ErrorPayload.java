/*
 * Immutable payload holding a single integer error code, as read by FLT2Authenticator when captcha
 * validation fails.
 */
package com.sollevel.auth.flt2.data;

import com.sollevel.statemachine.Payload;

public class ErrorPayload extends Payload 
{

	private final int errorCode;
	
	public ErrorPayload(int errorCode)
	{
		this.errorCode = errorCode;
	}
	
	public int getErrorCode ()
	{
		return errorCode;
	}
}
