/*
 * Records which EnumTransportNetwork passed Internet validation; the transport type is final and
 * set in the constructor.
 */
package com.sollevel.events;

import com.sollevel.constants.EnumTransportNetwork;

public class  OMInternetValidatedEvent extends OMEvent
{
	private final EnumTransportNetwork transportType;

	public OMInternetValidatedEvent(EnumTransportNetwork transportType)
	{
		this.transportType = transportType;
	}

	public EnumTransportNetwork getTransportType()
	{
		return transportType;
	}
}
