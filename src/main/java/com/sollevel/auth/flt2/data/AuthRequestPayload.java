/*
 * Payload that carries the URL to request next, a user agent and a dynamic-password flag. Only the
 * flag can change after construction.
 */
package com.sollevel.auth.flt2.data;

import com.sollevel.statemachine.Payload;

public class AuthRequestPayload extends Payload
{
	private final String nextUrl;
	private String userAgent;
	/**
	 * This flag is false until setHasDynPassword is called.
	 */
	private boolean dynPassword;
	
    public AuthRequestPayload(String nextUrl)
    {
    	this.nextUrl = nextUrl;
    }
    
    public String getNextUrl()
    {
        return nextUrl;
    }
    
    public String getUserAgent()
    {
        return userAgent;
    }
    
    public boolean hasDynPassword()
    {
    	return dynPassword;
    }
    
    public void setHasDynPassword(boolean dynPassword)
    {
    	this.dynPassword = dynPassword;
    }
    
}
