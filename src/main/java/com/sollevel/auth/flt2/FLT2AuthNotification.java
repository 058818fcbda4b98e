/*
 * Authentication notification that adds a redirection URL and a postAuthAmIOn flag to the base
 * response code.
 */
package com.sollevel.auth.flt2;

import com.sollevel.auth.AuthNotification;

public class FLT2AuthNotification extends AuthNotification
{

	private String redirectionUrl; 
	private boolean postAuthAmIOn = false;
	
	/**
	 * The constructor is package-private, so only code in this package, such as FLT2Authenticator,
	 * can create these notifications.
	 */
	FLT2AuthNotification(int responseCode) {
		super(responseCode);
	}

	public String getRedirectionUrl () { return redirectionUrl; }
	
	public void performPostAuthAmIOn(boolean value) {  postAuthAmIOn = value; }
	
	public boolean performPostAuthAmIOn() { return postAuthAmIOn; }
	
	void setRedirectionUrl(String redirUrl) { redirectionUrl = redirUrl; }

}
