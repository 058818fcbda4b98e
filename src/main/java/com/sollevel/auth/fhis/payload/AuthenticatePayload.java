/*
 * Immutable payload for AuthenticateState: the id of the FHIS action to run and the FHIS data in
 * which that action is looked up.
 */
package com.sollevel.auth.fhis.payload;

import com.sollevel.auth.fhis.data.FhisDataBase;
import com.sollevel.statemachine.Payload;

public class AuthenticatePayload extends Payload
{
	private final String actionId;
	private final FhisDataBase fhisData;
	
	public AuthenticatePayload(String actionId, FhisDataBase fhisData) {
		this.actionId = actionId;
		this.fhisData = fhisData;
	}
	
	public String getActionId()
	{
		return actionId;
	}
	
	public FhisDataBase getFhisData() {
		
		return fhisData;
	}
	
}
