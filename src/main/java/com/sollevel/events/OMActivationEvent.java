/*
 * Activation report, and a kind of profile change event: which ActivationMode ran, whether it
 * succeeded and a bundle flag, all final and fixed at construction.
 */
package com.sollevel.events;

import com.sollevel.constants.ActivationMode;

public class OMActivationEvent extends OMProfileChangeEvent
{
	private final ActivationMode type;
	private final boolean result;
	private final boolean bundle;
	
	public OMActivationEvent(ActivationMode type, boolean result, boolean bundle)
	{
		this.type = type;
		this.result = result;
		this.bundle = bundle;
	}
	
	public boolean getResult()
	{
		return result;
	}
	
	public ActivationMode getType()
	{
		return type;
	}
	
	public boolean isBundle () 
	{
		return this.bundle;
	}
}
