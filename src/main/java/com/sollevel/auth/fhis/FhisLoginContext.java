/*
 * Result object for an FHIS login: it passes the AmIOn list to AuthResult and keeps the
 * FhisWifiNetwork data, which getFhisLoginData returns as the same reference.
 */
package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthResult;
import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Stores data for FHIS login.
 *
 */
public class FhisLoginContext extends AuthResult
{
	private FhisWifiNetwork loginData;

	public FhisLoginContext(FhisWifiNetwork loginData, ArrayList<AmIOnEntry> amIOnList)
	{
		super(amIOnList);
		this.loginData = loginData;
	}
	
	public FhisWifiNetwork getFhisLoginData(){
		return loginData;
	}
}
