/*
 * Delivers a NetworkCollection together with an EnumUpdateType saying which kind of update
 * produced it; both fields are final.
 */
package com.sollevel.events;

import app.network2.NetworkCollection;

public class OMAvailableNetworksEvent extends OMEvent
{
	/**
	 * Tag set by the sender to say what prompted this collection to be sent.
	 */
	public enum EnumUpdateType
	{
		ScanCompleted,
		ConnectionStatusUpdate,
		AssessmentUpdate,
		ProvisionCompleted
	}
	
	protected final NetworkCollection networkList;		
	protected final EnumUpdateType updateType;
	
	public OMAvailableNetworksEvent(NetworkCollection networkList, EnumUpdateType updateType)
	{
		this.networkList = networkList;
		this.updateType = updateType;
	}
	
	public NetworkCollection getNetworkList()
	{
		return networkList;
	}
	
	public EnumUpdateType getUpdateType()
	{
		return updateType;
	}

}
