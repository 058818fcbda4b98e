/*
 * Carries an integer error code, set once and read by getErrorCode.
 */
package com.sollevel.events;

public class OMFhisWebViewStatusEvent extends OMEvent{
	
	private int errorCode;
	public OMFhisWebViewStatusEvent(int errorCode) {
		super();
		this.errorCode = errorCode;
	}
	public int getErrorCode()
	{
		return errorCode;
	}

}
