/*
 * Payload that pairs a session id and an originating server, both given at construction, with a
 * network name that is set later.
 */
package com.sollevel.auth.flt2.data;

import com.sollevel.statemachine.Payload;

public class SessionInfoPayload extends Payload
{
	private String jSessionId;
	private String originatingServer;
	/**
	 * This field is null until setNetworkName is called.
	 */
	private String networkName;
	
	public SessionInfoPayload (String jSessionId, String originatingServer)
	{
		this.jSessionId = jSessionId;
		this.originatingServer = originatingServer;
	}
	
	public String getJSessionId ()
	{
		return jSessionId;
	}
	
	public String getNetworkName ()
	{
		return networkName;
	}
	
	public String getOriginatingServer ()
	{
		return originatingServer;
	}

	public void setNetworkName(String networkName)
	{
		this.networkName = networkName;
	}
}
