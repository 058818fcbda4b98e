/*
 * Connection payload carrying the credentials for a network in a given mode; unlike
 * AmIOnCredentialsEvent, these credentials are final and are set only in the constructor.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.Connection;
import com.sollevel.conn.Credentials;
import com.sollevel.constants.EnumConnectionMode;

public class CredentialsEvent extends ConnectionEvent
{
	
	private final Credentials credentials;
	
	public CredentialsEvent(EnumConnectionMode connectionMode, Connection network, Credentials credentials)
    {
		super(connectionMode, network);
		this.credentials = credentials;
	}
	
	public Credentials getCredentials()
	{
		return credentials;
	}
}
