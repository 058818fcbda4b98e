package com.sollevel.auth.fhis.data;

/**
 * FhisDataBase is the base class for the data container  
 * of any given wi-fi network.
 */
public abstract class FhisDataBase
{
	public FhisDataBase()
	{
		
	}
}
