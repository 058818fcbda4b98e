/*
 * Carries one FlightInfo object from sender to receivers, stored and returned as the same
 * reference.
 */
package com.sollevel.events;

import com.sollevel.conn.util.inflight.FlightInfo;

public class FlightInfoAvailableEvent extends OMEvent {

	private FlightInfo flightInfo;
	
	public FlightInfoAvailableEvent(FlightInfo flightInfo)
	{
		this.flightInfo = flightInfo;
	}
	
	public FlightInfo getFlightInfo()
	{
		return flightInfo;
	}
}
