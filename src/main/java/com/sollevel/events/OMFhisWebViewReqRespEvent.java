/*
 * Carries one request-or-response string, set in the constructor and read by getReqResp.
 */
package com.sollevel.events;

public class OMFhisWebViewReqRespEvent extends OMEvent{
	
	String reqResp;
	
	public OMFhisWebViewReqRespEvent(String reqResp) {
		super();
		this.reqResp = reqResp;
	}
	
	public String getReqResp()
	{
		return reqResp;
	}

}
