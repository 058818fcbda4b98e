package com.sollevel.data.eap;

/**
 * <p>
 * This class represents plain NAI format.
 * Main purpose is to be used in build NAI string with placeholders which will be replaced at NAI building.
 * </p>
 */
public class PlainNaiFormat extends NaiFormat
{
	public PlainNaiFormat(String nai) 
	{
		super();
		// The format is stored in normalized form with "%u", "%a", "%p" and "%d" placeholders.
		format = normalizeToNaiFormat(nai);
	}
}
