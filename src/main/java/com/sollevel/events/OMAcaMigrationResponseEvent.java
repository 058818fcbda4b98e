/*
 * Wraps one AcaMigrationManager.AcaMigrationResponse so it can travel as an OMEvent; the getter
 * returns the same reference the constructor received.
 */
package com.sollevel.events;

import com.sollevel.aca.AcaMigrationManager;

public class OMAcaMigrationResponseEvent extends OMEvent
{
	private AcaMigrationManager.AcaMigrationResponse acaMigrationResponse;
	
	public OMAcaMigrationResponseEvent (AcaMigrationManager.AcaMigrationResponse acaMigrationResponse)
	{
		this.acaMigrationResponse = acaMigrationResponse;
	}
	
	public AcaMigrationManager.AcaMigrationResponse getAcaMigrationResponse()
	{
		return acaMigrationResponse;
	}
}
