/*
 * Extends the config-fetch result payload with credentials that are attached after construction
 * through the setter.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/** 
 * Class to get information about Credentials and Configuration response result.
 *   Ex:
 *       connectionMode,network
 *       Credentials              
 */
public class AmIOnCredentialsEvent extends AmIOnResultEvent {
/**
 * Stays null until setCredentials is called, so readers must handle an event that never received
 * credentials.
 */
private Credentials credentials = null;
	public AmIOnCredentialsEvent(ConfigFetchResult amIOnResult, EnumConnectionMode connectionMode, WiFiNetwork network) {
		super(amIOnResult, connectionMode, network);	
	}
	
	public Credentials getCredentials() {
		return credentials;
	}
	
	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}
}
