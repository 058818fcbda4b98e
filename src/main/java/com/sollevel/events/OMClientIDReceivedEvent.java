/*
 * Carries a client ID string, set once in the constructor and read through getClientID.
 */
package com.sollevel.events;

public class OMClientIDReceivedEvent extends OMEvent
{
	private String clientId;
    public OMClientIDReceivedEvent(String clientId)
    {
    	this.clientId = clientId;
    }

    public String getClientID()
    {
    	return clientId;
    }
    
}
