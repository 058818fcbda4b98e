package com.sollevel.data.eap;

import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.NaiStringBuilder;

/**
 * <p>
 * This class represents NAI format with placeholders. Placeholders are converted to " normalized"
 * format (unified for plug-in) upon initialization. Convert to value with placeholders when needed.
 * Main purpose is to be used in build NAI string with placeholders which will be replaced at NAI building.
 * </p>
 */
public class NaiFormat
{
	private static String USERNAME_PATTERN = "Username|username";	
	private static String PREFIX_PATTERN = "<Prefix>|<prefix>";
	private static String PROVIDER_PLACEHOLDER = "%p";
	private static String DOMAIN_PATTERN = "Domain|domain";
	
	protected String format;
	private String formatLabel = "Format";
	
	/**
	 * Replaces all user visible NAI formats to the " normalized" format unified
	 * @param naiFormat  - NAI specified by provider.
	 * @return Normalized format to be used by connection manager plug-in for NAI building
	 */
	
	protected String normalizeToNaiFormat(String naiFormat)
	{
		if (naiFormat == null) {
			ConnectionLog.error(formatLabel, "format is null");
			// A null format becomes an empty string, so getValue never returns null once a
			// subclass has set it.
			return "";
		}
		
		// Order matters: each pass rewrites the output of the one before, and the patterns are
		// case-sensitive, so only the listed spellings are replaced.
		String normalized = naiFormat.replaceAll(USERNAME_PATTERN, "%u");
		normalized = normalized.replaceAll(PREFIX_PATTERN, "%a");
		// This replaces "%p" with itself and changes nothing; it only lists "%p" as an accepted
		// placeholder.
		normalized = normalized.replaceAll(PROVIDER_PLACEHOLDER, "%p");
        // Any literal "Domain" or "domain" in the text is also rewritten, even outside a
        // placeholder.
        normalized = normalized.replaceAll(DOMAIN_PATTERN, "%d");
		
		return normalized;
	}
	
	/**
	 * Returns value with placeholders for NAI building
	 * @return Format after placeholders are replaced: 
	 * 		   1. by user specific data (credentials)  
	 * 		   2. user provisioned/ network detected realm or environment specific data
	 */
	public String getNaiString(Config config, boolean iseelEnabled, boolean dynPasswordAuthEnabled, String uniqueSid, 
			String customerPrefix, String userName, String domain, String eccUserName, String providerPrefix, String providerSuffix, boolean networkUsidEnabled)
	{
			NaiStringBuilder naiBuilder = new NaiStringBuilder();
			naiBuilder.setAuthFormat(format);
					
			if (customerPrefix != null)
				naiBuilder.setCustomerPrefix(customerPrefix);

			if (userName != null)
			{
				naiBuilder.setUserName(userName);
			}
			
			if (domain != null) {
				naiBuilder.setDomain(domain);
			}

			if (providerPrefix != null) {
				naiBuilder.setProviderPrefix(providerPrefix);
			}

			if (providerSuffix != null) {
				naiBuilder.setProviderSuffix(providerSuffix);
			}

			if (eccUserName != null) {
				naiBuilder.setEccUserName(eccUserName);
			}
			
			naiBuilder.setNetworkUSIDEnabled(networkUsidEnabled);

			if ( uniqueSid != null )
			{
				naiBuilder.setUniqueSID(uniqueSid);
			}
			
			// This repeats the earlier customer prefix call with the same value, so it has no
			// further effect.
			if ( customerPrefix != null )
			{
				naiBuilder.setCustomerPrefix(customerPrefix);
 			}
			
			naiBuilder.setiSEELEnabled(iseelEnabled);
			naiBuilder.setDynPasswordAuthEnabled(dynPasswordAuthEnabled);
			
			return naiBuilder.naiString(config);
		
	}
	
	/**
	 * Returns raw "normalized" format
	 * @return raw NAI value
	 */
	public String getValue()
	{
		return this.format;
	}	
}
