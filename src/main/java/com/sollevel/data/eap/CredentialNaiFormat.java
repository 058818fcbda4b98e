package com.sollevel.data.eap;

/**
 * <p>
 * This class represents NAI format with placeholders as well as credential type. Placeholders are converted to " normalized"
 * format (unified for plug-in) upon initialization. Convert to value with placeholders when needed.
 * Main purpose is to be used in build NAI string with placeholders which will be replaced at NAI building.
 * </p>
 */
public class CredentialNaiFormat extends NaiFormat
{
	private CredentialType credentialType;
	
	/**
	 * Constructor.
	 * @param type - definition source or user specified
	 * @param nai - NAI specified by provider with placeholders in original format (before normalized)
	 */
	public CredentialNaiFormat(CredentialType type, String nai) 
	{
		super();
		// Normalization runs before the type is stored; a null NAI yields an empty format, and the
		// type may be null because it is not checked.
		this.format = normalizeToNaiFormat(nai);
		this.credentialType = type;
	}
	
	/**
	 * Returns NAI credential type
	 * @return credential type
	 */
	public CredentialType getCredentialType()
	{
		return this.credentialType;
	}
}
