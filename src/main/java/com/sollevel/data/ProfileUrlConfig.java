package com.sollevel.data;

import android.content.Context;

import com.mazuma.wifi.R;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper class providing access to all the URLs related to the Profile configuration
 *
 */
class ProfileUrlConfig
{
	/**
	 * Sharing the profile builder's tag puts these load errors in the same log stream.
	 */
	private String logTag = "OM.ProfileBuilder";
	private ProfileConfigXml profileConfig;
	private String sqmClientUrl;
	private String sqmConnectionUrl;
	private String sqmConnectionQualityUrl;
	private String sqmFalsePositiveUrl;
	private String sqmFhisUrl;
	private String iseelVerificationUrl;
	private String aidFeedUrl;
	private ServerConfigParser serverConfig;
	/**
	 * Null means every URL is built from the bundled server config alone; a non-null override wins
	 * only for servers it names with a non-empty value.
	 */
	private ServerConfigParser overrideConfig = null;
	private String profileId, companyId;

	/**
	 * Placeholders include the trailing slash, so a server value must supply its own separator
	 * before the path that follows.
	 */
	private String profileServerPlaceholder = "@PROFILE_SERVER/";
	private String dataCollectorPlaceholder = "@DATA_COLLECTOR_SERVER/";
	private String activationServerPlaceholder = "@ACTIVATION_SERVER/";
	private String kronosServerPlaceholder = "@KRONOS_SERVER/";
	private String aidServerPlaceholder = "@AID_SERVER/";
	private String logAnalysisServerPlaceholder = "@LOG_ANALYSIS_SERVER/";
	private String oaaServerPlaceholder = "@OAA_SERVER/";

	/**
	 * Class constructor
	 */
	public ProfileUrlConfig(Context context)
	{
		// Both parsers exist before loadConfigs runs, so a failed load leaves empty parsers rather
		// than null fields.
		profileConfig = new ProfileConfigXml();
		serverConfig = new ServerConfigParser();
		loadConfigs(context);
	}

	public void setCompanyId(String companyId) { this.companyId = companyId; }

	public void setProfileId(String profileId) { this.profileId = profileId; }

	public String getProfileID()
	{
		// An explicitly set id always wins, even an empty one; only null falls back to the server
		// config default.
		return profileId == null ? serverConfig.getDefaultProfileID() : profileId;
	}

	public String getCompanyID()
	{
		// Same rule as the profile id: only null falls back to the default company id.
		return companyId == null ? serverConfig.getDefaultCompanyID() : companyId;
	}

	/**
	 * Build the SQM client URL possibly replacing parts of host name.
	 */
	private String buildSqmClientUrl(String autoProvisionedConfig)
	{
		String url = profileConfig.getSQMClientURL();
		String dataCollector = getOverrideDataCollector();

		// Precedence is override data collector, then the auto-provisioned URL taken verbatim,
		// then the bundled data collector.
		if(!StringUtils.isNullOrEmpty(dataCollector))
			url = url.replace(dataCollectorPlaceholder, dataCollector);
		else
			if(!StringUtils.isNullOrEmpty(autoProvisionedConfig))
				url = autoProvisionedConfig;
			else
				url = replaceDataCollector(url);

		return url;
	}

	/**
	 * Get SQM client URL possibly replacing parts of host name.
	 *
	 * @return  SQM client URL.
	 */
	public String getSQMClientURL()
	{
		return sqmClientUrl;
	}

	/**
	 * Set SQM client URL possibly replacing parts of host name.
	 */
	public void setSQMClientURL(String autoProvisionedConfig)
	{
		// The result is cached, so it is rebuilt only when this setter runs again; a later
		// setOverrideConfig does not refresh it.
		sqmClientUrl = buildSqmClientUrl(autoProvisionedConfig);
	}

	/**
	 * Build the SQM connection quality URL possibly replacing parts of host name.
	 */
	private String buildSqmConnectionQualityUrl(String autoProvisionedConfig)
	{
		String url = profileConfig.getSQMConnectionQualityURL();
		String dataCollector = getOverrideDataCollector();

		if(!StringUtils.isNullOrEmpty(dataCollector))
			url = url.replace(dataCollectorPlaceholder, dataCollector);
		else
			if(!StringUtils.isNullOrEmpty(autoProvisionedConfig))
				url = autoProvisionedConfig;
			else
				url = replaceDataCollector(url);

		return url;
	}

	/**
	 * Get SQM connection quality URL possibly replacing parts of host name.
	 *
	 * @return  SQM connection quality URL.
	 */
	public String getSQMConnectionQualityURL() { return sqmConnectionQualityUrl; }


	/**
	 * Set SQM connection quality URL possibly replacing parts of host name.
	 */
	public void setSQMConnectionQualityURL(String autoProvisionedConfig)
	{
		// Cached like the SQM client URL; call again after changing the override.
		sqmConnectionQualityUrl = buildSqmConnectionQualityUrl(autoProvisionedConfig);
	}

	/**
	 * Build the SQM false positive URL, possibly replacing parts of host name.
	 */
	private String buildSqmFalsePositiveUrl(String autoProvisionedConfig)
	{
		String url = profileConfig.getSQMFalsePositiveURL();
		String dataCollector = getOverrideDataCollector();

		if(!StringUtils.isNullOrEmpty(dataCollector))
			url = url.replace(dataCollectorPlaceholder, dataCollector);
		else
			if(!StringUtils.isNullOrEmpty(autoProvisionedConfig))
				url = autoProvisionedConfig;
			else
				url = replaceDataCollector(url);

		return url;
	}

	/**
	 * Get SQM false positive URL possibly replacing parts of host name.
	 *
	 * @return  SQM false positive URL.
	 */
	public String getSQMFalsePositiveURL()
	{
		return sqmFalsePositiveUrl;
	}

	/**
	 * Set SQM false positive URL possibly replacing parts of host name.
	 */
	public void setSQMFalsePositiveURL(String autoProvisionedConfig)
	{
		// Cached like the SQM client URL; call again after changing the override.
		sqmFalsePositiveUrl = buildSqmFalsePositiveUrl(autoProvisionedConfig);
	}

	/**
	 * Set SQM FHIS URL possibly replacing parts of host name.
	 */
	public void setSQMFhisUrl(String autoProvisionedConfig)
	{
		String url = profileConfig.getSQMFhisURL();
		String dataCollector = getOverrideDataCollector();

		// An auto-provisioned value replaces the whole URL, not just the host placeholder.
		if(!StringUtils.isNullOrEmpty(dataCollector))
			sqmFhisUrl = url.replace(dataCollectorPlaceholder, dataCollector);
		else if(!StringUtils.isNullOrEmpty(autoProvisionedConfig))
			sqmFhisUrl = autoProvisionedConfig;
		else
			sqmFhisUrl = replaceDataCollector(url);
	}

	/**
	 * Get SQM FHIS URL possibly replacing parts of host name.
	 *
	 * @return  SQM FHIS URL.
	 */
	public String getSQMFhisUrl()
	{
		return sqmFhisUrl;
	}

	/**
	 * Set the SQM connection URL possibly replacing parts of host name.
	 */
	public void setSQMConnectionUrl( String autoProvisionedConfig)
	{
		String url = profileConfig.getSQMConnectionURL();
		String dataCollector = getOverrideDataCollector();

		// Same three-level precedence as the other SQM URLs; the stored value stays until this
		// setter runs again.
		if(!StringUtils.isNullOrEmpty(dataCollector))
			sqmConnectionUrl = url.replace(dataCollectorPlaceholder, dataCollector);
		else if(!StringUtils.isNullOrEmpty(autoProvisionedConfig))
			sqmConnectionUrl = autoProvisionedConfig;
		else
			sqmConnectionUrl = replaceDataCollector(url);
	}

	/**
	 * Get SQM connection URL possibly replacing parts of host name.
	 *
	 * @return  SQM connection URL.
	 */
	public String getSQMConnectionUrl()
	{
		return sqmConnectionUrl;
	}

	/**
	 * Get ISEEL verification URL possibly replacing parts of host name.
	 *
	 * @return ISEEL verification URL.
	 */
	public String getISEELVerificationURL()
	{
		return iseelVerificationUrl;
	}

	/**
	 * Set ISEEL verification URL possibly replacing parts of host name.
	 */
	public void setISEELVerificationURL(String autoProvisionedConfig)
	{
		iseelVerificationUrl = buildIseelVerificationUrl(autoProvisionedConfig);
	}

	/**
	 * Build the ISEEL verification URL possibly replacing parts of host name.
	 */
	private String buildIseelVerificationUrl(String autoProvisionedConfig)
	{
		String url = profileConfig.getISEELVerificationURL();
		String dataCollector = getOverrideDataCollector();

		// Early returns keep the same precedence as the other SQM builders without an else chain.
		if(!StringUtils.isNullOrEmpty(dataCollector))
			return url.replace(dataCollectorPlaceholder, dataCollector);
		else
			if(!StringUtils.isNullOrEmpty(autoProvisionedConfig))
				return autoProvisionedConfig;


		return replaceDataCollector(url);
	}

	/**
	 * Returns the Credentials Check URL
	 *
	 * @return complete URL used for credentials check.
	 */
	public String getCredentialsCheckURL()
	{
		String url = profileConfig.getCredentialsCheckURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		// If no server is configured, replace() is handed a null server and throws.
		return url.replace(activationServerPlaceholder, server);
	}

	/**
	 * Returns the user authorization URL
	 *
	 * @return complete URL used for user authorization.
	 */
	public String getAuthorizationURL()
	{
		String url = profileConfig.getUserAuthorizationURL();
		String server = serverConfig.getProfileServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getProfileServer()))
			server = overrideConfig.getProfileServer();

		return url.replace(profileServerPlaceholder, server);
	}

	/**
	 * Returns the activation login URL built from the profile and server configuration.
	 */
	public String getActivationLoginURL()
	{
		String url = profileConfig.getActivationLoginURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}

	/**
	 * Returns the Profile Finder URL
	 */
	public String getProfileFinderURL()
	{
		String url = profileConfig.getProfileFinderURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}

	public String getCfcRegistrationCheckURL()
	{
		String url = profileConfig.getCFCRegistrationChekURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}

	/**
	 * Returns the Login URL.
	 */
	public String getLoginURL()
	{
		String url = profileConfig.getLoginURL();
		String server = serverConfig.getProfileServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getProfileServer()))
			server = overrideConfig.getProfileServer();

		return url.replace(profileServerPlaceholder, server);
	}

	/**
	 * Returns the URL used to post the activation record.
	 */
	public String getActivationRecordPostURL()
	{
		String url = profileConfig.getActivationRecordURL();
		String server = serverConfig.getProfileServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getProfileServer()))
			server = overrideConfig.getProfileServer();

		return url.replace(profileServerPlaceholder, server);
	}

	/**
	 * Returns the profile update URL.
	 */
	public String getProfilePinURL()
	{
		String url = profileConfig.getUpdateURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}

	/**
	 * Returns the Activation Server URL
	 *
	 * @return complete URL of the activation server.
	 */
	public String getActivationServerURL()
	{
		String url = profileConfig.getmActivationServerURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}
	/**
	 * Returns the Dialer ID provider URL
	 */
	public String getDialerIdURL()
	{
		String url = profileConfig.getDialerIdURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}

	/**
	 * Returns the DSRegistration provider URL
	 */
	public String getDSRegistrationURL()
	{
		String server = serverConfig.getActivationServer();
		String url = profileConfig.getDSRegistrationURL();
		// The override is considered only when the profile config has a non-empty URL; a null URL
		// still fails at replace().
		if (!StringUtils.isNullOrEmpty(url) && overrideConfig != null
				&& !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}

	public String getKronosRestAPQueryApi()
	{
		String url = profileConfig.getKronosRestAPQueryAPI();
		String server = serverConfig.getKronosRestServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getKronosRestServer()))
			server = overrideConfig.getKronosRestServer();

		return url.replace(kronosServerPlaceholder, server);
	}

	public String getKronosKeyExchangeUrl()
	{
		String url = profileConfig.getKronosRestKeyExchangeAPI();
		String server = serverConfig.getKronosRestServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getKronosRestServer()))
			server = overrideConfig.getKronosRestServer();

		return url.replace(kronosServerPlaceholder, server);
	}

	public String getKronosDnsHostNameSuffix()
	{
		// A bare host suffix, not a URL, so no placeholder substitution applies.
		String server = serverConfig.getKronosDnsServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getKronosDnsServer()))
			server = overrideConfig.getKronosDnsServer();
		// Null if neither config names a Kronos DNS server.
		return server;
	}

	/**
	 * Returns the ACA credential reissue URL
	 */
	public String getACACredReissueURL()
	{
		String url = profileConfig.getACACredReissueURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}

	public String getACAMigrationURL()
	{
		String url = profileConfig.getACAMigrationURL();
		String server = serverConfig.getActivationServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
			server = overrideConfig.getActivationServer();

		return url.replace(activationServerPlaceholder, server);
	}

	public String getLogServiceUrl()
	{
		String url = profileConfig.getLogServiceUrl();
		String server = serverConfig.getLogServiceServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getLogServiceServer()))
			server = overrideConfig.getLogServiceServer();

		return url.replace(logAnalysisServerPlaceholder, server);
	}

	/** Returns the SDK activation server URL */
    public String getSdkActivationServerUrl()
    {
        String url = profileConfig.getSdkActivationServerUrl();
        String server = serverConfig.getActivationServer();
        if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getActivationServer()))
            server = overrideConfig.getActivationServer();

        return url.replace(activationServerPlaceholder, server);
    }

	private String buildAidFeedUrl()
	{
		String url = profileConfig.getAidFeedUrl();
		String aidServer = getOverrideAidServer();

		// The override server takes precedence
		if (! StringUtils.isNullOrEmpty( aidServer))
			return url.replace(aidServerPlaceholder, aidServer);

		return replaceAidServer( url);
	}

	public String getAidFeedUrl()
	{
		return aidFeedUrl;
	}

	public void setAidFeedUrl()
	{
		// Cached; call again after the override config changes.
		aidFeedUrl = buildAidFeedUrl();
	}

	/**
	 * Get the OAA endpoint URL for authorization requests
	 */
	public String getOaaAuthRequestUrl()
	{
		String url = profileConfig.getOaaAuthRequestURL();
		String server = serverConfig.getOaaServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getOaaServer()))
			server = overrideConfig.getOaaServer();

		return url.replace(oaaServerPlaceholder, server);
	}

	/**
	 * Get the OAA endpoint URL for stopping a session
	 */
	public String getOaaSessionStopUrl()
	{
		String url = profileConfig.getOaaSessionStopURL();
		String server = serverConfig.getOaaServer();
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getOaaServer()))
			server = overrideConfig.getOaaServer();

		return url.replace(oaaServerPlaceholder, server);
	}

	/**
	 * Sets the server configuration whose non-empty servers override the default ones.
	 * Pass null to remove the override.
	 */
	void setOverrideConfig(ServerConfigParser config)
	{
		overrideConfig = config;
	}


	/**
	 * Load the profile and server configurations.
	 */
	private void loadConfigs(Context aContext)
	{
		// Any failure is only logged, so construction always succeeds even with unreadable
		// resources.
		try
		{
			loadProfileConfig(aContext);
			loadServerConfig(aContext);
			// Runs before any setter, so the SQM client URL in this log line is still null.
			Logger.v(logTag, describeUrls());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.e(logTag, "Exception : " + e.getMessage());
		}
	}

	private void loadServerConfig(Context context)
	{
		InputStream inStream = null;
		try
		{
			// Each load opens its own raw resource and always closes it, even when parsing fails.
			inStream = context.getResources().openRawResource(R.raw.serverconfig);
			serverConfig.readXML(inStream);
		}
		catch (Exception e)
		{
			Logger.e(logTag, "Exception: ", e.getMessage());
		}
		finally
		{
			closeStream(inStream);
		}
	}

	private void loadProfileConfig(Context context)
	{
		InputStream inStream = null;
		try
		{
			inStream = context.getResources().openRawResource(R.raw.profileconfig);
			profileConfig.readXML(inStream);
		}
		catch (Exception e)
		{
			Logger.e(logTag, "Exception: ", e.getMessage());
		}
		finally
		{
			closeStream(inStream);
		}
	}

	private void closeStream(InputStream stream)
	{
		try
		{
			if (stream != null)
				stream.close();
		}
		catch (IOException e)
		{
			Logger.e(logTag, "IOException: ", e.getMessage());
		}
	}

	private String replaceDataCollector(String url)
	{
		String dataCollector = serverConfig.getDataCollector();

		// An empty string, not null, comes back when either part is missing, so callers can use
		// the result without a null check.
		if (url != null && dataCollector != null)
			return url.replace(dataCollectorPlaceholder, dataCollector);
		else
			return "";
	}

	private String replaceAidServer(String url)
	{
		String aidServer = serverConfig.getAidServer();

		// Same empty-string fallback as replaceDataCollector.
		if (url != null && aidServer != null)
			return url.replace(aidServerPlaceholder, aidServer);
		else
			return "";
	}

	private String getOverrideDataCollector()
	{
		// An empty string stands for no override, matching the isNullOrEmpty tests in the
		// builders.
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getDataCollector()))
			return overrideConfig.getDataCollector();
		else
			return "";
	}

	private String getOverrideAidServer()
	{
		if (overrideConfig != null && !StringUtils.isNullOrEmpty(overrideConfig.getAidServer()))
			return overrideConfig.getAidServer();
		else
			return "";
	}

	private String describeUrls()
	{

		// Every getter used here must tolerate partially loaded configs, because a throw aborts
		// the rest of loadConfigs' logging.
		return "ProfileFinderURL = " + getProfileFinderURL() + " LoginURL = " + getLoginURL() +
			" UpdateURL = " + getProfilePinURL() +
			" ActivationConfirmationURL = " + getActivationRecordPostURL() +
			" SQMClientURL = " + getSQMClientURL() +
			" ActivationServerURL = " + getActivationServerURL() +
			" ProfileID = " + serverConfig.getDefaultProfileID() +
			" CompanyID = " + serverConfig.getDefaultCompanyID();
	}
}
