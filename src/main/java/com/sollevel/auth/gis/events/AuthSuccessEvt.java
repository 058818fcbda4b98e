package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Success event for GIS authentication; all three values are fixed at construction and empty
 * strings stand for absent URLs.
 */
public class AuthSuccessEvt extends StateMachineEvent{

	private String logoffUrl = "";
	private int responseCode = 0;
	private String redirectionUrl = "";
	
	/**
	 * Arguments are stored as given, so a null here is returned unchanged by the getters.
	 */
	public AuthSuccessEvt(String logoffUrl, int responseCode, String redirectionUrl) {
		super("AuthSuccessEvt");
		this.logoffUrl = logoffUrl;
		this.responseCode = responseCode;
		this.redirectionUrl = redirectionUrl;
		
	}

	public String getLogoffURL() { return logoffUrl; } 	///< Get the URL for GIS logoff
	public String getRedirectionURL() { return redirectionUrl; } 	///< Get the redirection URL
	public int getResponseCode() { return responseCode; } ///< Get the response code
}
