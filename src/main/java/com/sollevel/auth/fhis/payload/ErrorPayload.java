/*
 * Payload holding one error code, which defaults to -1 when built without an argument.
 */
package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.Payload;

public class ErrorPayload extends Payload
{
	private int errorCode;
	
	public ErrorPayload(){
		errorCode = -1;
	}
	
	public ErrorPayload(int errCode){
		errorCode = errCode;
	}
	
	public int getmErrorCode(){
		return errorCode;
	}
}
