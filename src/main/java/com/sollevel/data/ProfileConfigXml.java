/*
 * Collects service URLs from a ProfileConfig XML document. Each value is the text of a direct
 * child of the root ProfileConfig element, taken at that child's end tag by matching the current
 * element path against a two-entry path array; start tags are ignored. Each matched element
 * overwrites its field, so a repeated element leaves the last value. Getters return null for
 * elements that never appeared. Several element names differ from the field they fill, as noted on
 * the getters.
 */
package com.sollevel.data;

import com.sollevel.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ProfileConfigXml extends XmlConfigParser
{
	/**
	 * Parsed values, one per recognised element. Each stays null until its element's end tag is
	 * seen.
	 */
	private String profileFinderUrl;
	private String loginUrl;
    private String activationLoginUrl;
	private String updateUrl;
	private String activationRecordUrl;
	private String userAuthorizationUrl;
	private String sqmClientUrl;
	private String sqmConnectionQualityUrl;
	private String sqmFalsePositiveUrl;
    private String sqmConnectionUrl;
    private String sqmFhisUrl;
    private String activationServerUrl;
	private String credentialsCheckUrl;
	
	private String cfcRegistrationCheckUrl;
	
	private String acaMigrationUrl;
	private String acaCredReissueUrl;
	
	private String iseelVerificationUrl;
	
	private String dialerIdUrl;
	
	private String dsRegistrationUrl;
	
	private String kronosRestApQueryApi;
	private String kronosRestKeyExchangeApi;
	
	// SDK activation feature
	private String sdkActivationServerUrl;
	
	private String logServiceUrl;
	
	// AIDFeed URL
	private String aidFeedUrl;
	
	private String oaaAuthRequestUrl;
	private String oaaSessionStopUrl;
	
	/**
	 * Root element name and the first entry of every path array below, so only direct children of
	 * ProfileConfig match.
	 */
	private String profileConfigKey = "ProfileConfig";
	/**
	 * Element names used as the second path entry. They must stay declared above the path arrays
	 * that use them, because Java rejects a simple-name forward reference in a field initializer.
	 */
	private String profileFinderUrlKey = "ProfileFinderURL";
	private String pushRegistrationUrlKey = "PushRegistrationURL";
	private String pushAcknowledgmentUrlKey = "PushAcknowledgmentURL";
	private String blackListUrlKey = "BlackListURL";
	private String whiteListUrlKey = "WhiteListURL";
	private String loginUrlKey = "LoginURL";
    private String activationLoginUrlKey = "ActivationLoginURL";
	private String updateUrlKey = "UpdateURL";
	private String activationConfirmationUrlKey = "ActivationConfirmationURL";
	private String userAuthorizationUrlKey = "UserAuthorizationURL";
	private String sqmClientUrlKey = "SQMClientURL";
	private String sqmConnectionQualityUrlKey = "SQMConnectionQualityURL";
	private String sqmFalsePositiveUrlKey = "SQMFalsePositiveURL";
    private String sqmConnectionUrlKey = "SQMConnectionURL";
    private String sqmKey = "SQM";
    private String activationServerUrlKey = "ActivationServerURL";
	private String credentialsCheckKey = "CredentialsCheck";
	private String dynamicCodeValidationUrlKey = "DynamicCodeValidationURL";
	private String cfcRegistrationCheckUrlKey = "CfcRegistrationCheckURL";
	
	private String acaMigrationUrlKey = "ACAMigrationURL";
	private String acaCredReissueUrlKey = "ACACredReissueURL";
	
	private String iseelVerificationUrlKey = "ISEELVerificationURL";
	
	private String tokenValidationUrlKey = "TokenValidationURL";
	
	private String dialerIdUrlKey = "DialerIdURL";
	
	private String dsRegistrationUrlKey = "DSRegistrationURL";
	
	private String kronosRestApQueryKey = "KronosRestAPQueryAPI";
	private String kronosKeyExchangeUrlKey = "KronosKeyExchangeURL";
	
	// SDK activation feature
	private String sdkActivationServerUrlKey = "SDKActivationServerURL";	
	private String sdkVoucherActivationUrlKey = "SDKVoucherActivationURL";
	
	private String logServiceUrlKey = "LogServiceURL";
	
	private String amiPassValidateUrlKey = "AmiPassValidateURL";
	
	// AID Feed URL
	private String aidFeedKey = "AIDFeed";
	
	private String oaaAuthServiceStartUrlKey = "OAAuthServiceStartURL";
	private String oaaAuthServiceStopUrlKey = "OAAuthServiceStopURL";
		
	/**
	 * Two-level paths that join the root name with one element name. For example,
	 * profileFinderPath is {"ProfileConfig", "ProfileFinderURL"} and matches only a
	 * ProfileFinderURL element directly under ProfileConfig.
	 */
	private String[] profileFinderPath = {profileConfigKey, profileFinderUrlKey};
	private String[] pushRegistrationPath = {profileConfigKey, pushRegistrationUrlKey};
	private String[] pushAcknowledgmentPath = {profileConfigKey, pushAcknowledgmentUrlKey};
	private String[] blackListPath = {profileConfigKey, blackListUrlKey};
	private String[] whiteListPath = {profileConfigKey, whiteListUrlKey};
	private String[] loginPath = {profileConfigKey, loginUrlKey};
    private String[] activationLoginPath = {profileConfigKey, activationLoginUrlKey};
	private String[] updatePath = {profileConfigKey, updateUrlKey};
	private String[] activationConfirmationPath = {profileConfigKey, activationConfirmationUrlKey};
	private String[] userAuthorizationPath = {profileConfigKey, userAuthorizationUrlKey};
	private String[] sqmClientPath = {profileConfigKey, sqmClientUrlKey};
	private String[] activationServerPath = {profileConfigKey, activationServerUrlKey};
	private String[] credentialsCheckPath = {profileConfigKey, credentialsCheckKey};
	private String[] dynamicCodeValidationPath = {profileConfigKey, dynamicCodeValidationUrlKey};
	
	private String[] cfcRegistrationCheckPath = {profileConfigKey, cfcRegistrationCheckUrlKey};
	
	private String[] sqmConnectionQualityPath = {profileConfigKey, sqmConnectionQualityUrlKey};
	private String[] sqmFalsePositivePath = {profileConfigKey, sqmFalsePositiveUrlKey};
    private String[] sqmConnectionPath = {profileConfigKey, sqmConnectionUrlKey};
    private String[] sqmPath = {profileConfigKey, sqmKey};
    
    private String[] acaMigrationPath = {profileConfigKey, acaMigrationUrlKey};	
	private String[] acaCredReissuePath = {profileConfigKey, acaCredReissueUrlKey};
	
	private String[] iseelVerificationPath = {profileConfigKey, iseelVerificationUrlKey};
	private String[] tokenValidationPath = {profileConfigKey, tokenValidationUrlKey};
	
	private String[] dialerIdPath = {profileConfigKey, dialerIdUrlKey};
	
	private String[] dsRegistrationPath = {profileConfigKey, dsRegistrationUrlKey};
	
	private String[] kronosRestApQueryApiPath = {profileConfigKey, kronosRestApQueryKey};
	private String[] kronosKeyExchangePath = {profileConfigKey, kronosKeyExchangeUrlKey};
	
	// SDK activation feature
	private String[] sdkActivationServerPath = {profileConfigKey, sdkActivationServerUrlKey};
	private String[] sdkVoucherActivationPath = {profileConfigKey, sdkVoucherActivationUrlKey};
	
	private String[] logServicePath = {profileConfigKey, logServiceUrlKey};
	
	private String[] amiPassValidatePath = {profileConfigKey, amiPassValidateUrlKey};
	
	// AID Feed URL
	private String[] aidFeedPath = {profileConfigKey, aidFeedKey};
	
	private String[] oaaAuthRequestPath = {profileConfigKey, oaaAuthServiceStartUrlKey};
	private String[] oaaSessionStopPath = {profileConfigKey, oaaAuthServiceStopUrlKey};
	
	public String getACACredReissueURL()
	{
		return acaCredReissueUrl;
	}
	
	public String getACAMigrationURL()
	{
		return acaMigrationUrl;
	}
	
	public String getActivationLoginURL()
	{
		return activationLoginUrl;
	}
	
	/**
	 * Filled from the ActivationConfirmationURL element, not from an element named after this
	 * getter.
	 */
	public String getActivationRecordURL()
	{
		return activationRecordUrl;
	}
	
    /**
     * Text of the AIDFeed element.
     */
    public String getAidFeedUrl()
    {
    	return aidFeedUrl;
    }
    
	/**
	 * Text of the CfcRegistrationCheckURL element.
	 */
	public String getCFCRegistrationChekURL()
	{
		return cfcRegistrationCheckUrl;
	}
	
	public String getCredentialsCheckURL()
	{
		return credentialsCheckUrl;
	}
	
	public String getDSRegistrationURL()
	{
		return dsRegistrationUrl;
	}
	
	public String getDialerIdURL()
	{
		return dialerIdUrl;
	}
	
	public String getISEELVerificationURL()
	{
		return iseelVerificationUrl;
	}
	
	/**
	 * Text of the KronosRestAPQueryAPI element.
	 */
	public String getKronosRestAPQueryAPI()
	{
		return kronosRestApQueryApi;
	}
	
	/**
	 * Filled from the KronosKeyExchangeURL element.
	 */
	public String getKronosRestKeyExchangeAPI()
	{
		return kronosRestKeyExchangeApi;
	}
	
	public String getLogServiceUrl()
	{
		return logServiceUrl;
	}
	
	public String getLoginURL()
	{
		return loginUrl;
	}
	
	/**
	 * Filled from the OAAuthServiceStartURL element.
	 */
	public String getOaaAuthRequestURL()
	{
		return oaaAuthRequestUrl;
	}
	
	/**
	 * Filled from the OAAuthServiceStopURL element.
	 */
	public String getOaaSessionStopURL()
	{
		return oaaSessionStopUrl;
	}
		
	public String getProfileFinderURL()
	{
		return profileFinderUrl;
	}
	
	public String getSQMClientURL()
	{
		return sqmClientUrl;
	}
	
	public String getSQMConnectionQualityURL()
	{
		return sqmConnectionQualityUrl;
	}
	
	public String getSQMConnectionURL()
	{
		return sqmConnectionUrl;
	}
	
	public String getSQMFalsePositiveURL()
	{
		return sqmFalsePositiveUrl;
	}
	
	/**
	 * Filled from the element named just SQM under ProfileConfig, not from one of the longer
	 * SQM...URL elements.
	 */
	public String getSQMFhisURL()
	{
		return sqmFhisUrl;
	}
	
	/**
	 * Text of the SDKActivationServerURL element.
	 */
	public String getSdkActivationServerUrl()
	{
		return sdkActivationServerUrl;
	}
	
	public String getUpdateURL()
	{
		return updateUrl;
	}
	
	public String getUserAuthorizationURL()
	{
		return userAuthorizationUrl;
	}
	
	/**
	 * Returns the activation server URL
	 */
	public String getmActivationServerURL()
	{
		// Filled from the ActivationServerURL element and null until that element has ended.
		return activationServerUrl;
	}
	
	/**
	 * Handles one parser event per call, chosen by getEventType. The signature declares no
	 * exceptions, so parser exceptions are handled inside the method.
	 */
	@Override
	protected boolean processXml(XmlPullParser parser)
	{
		try
		{
			// Every value is element text, so all work happens at END_TAG. START_TAG and any other
			// event fall through to return true.
			int parserEvent = parser.getEventType();
			switch (parserEvent)
			{
			case XmlPullParser.START_TAG:
				break;
			case XmlPullParser.END_TAG:
				// The chain tests the paths in order and stops at the first match. The paths are
				// all distinct, so their order does not change the result, and an element that
				// matches none is ignored.
				if (isCurrentPath(profileFinderPath))
					profileFinderUrl = getText();
				else if (isCurrentPath(loginPath))
					loginUrl = getText();
                else if (isCurrentPath(activationLoginPath))
                    activationLoginUrl = getText();
				else if (isCurrentPath(updatePath))
					updateUrl = getText();
				else if (isCurrentPath(activationConfirmationPath))
					activationRecordUrl = getText();
				else if (isCurrentPath(userAuthorizationPath))
					userAuthorizationUrl = getText();
				else if (isCurrentPath(sqmClientPath))
					sqmClientUrl = getText();
				else if (isCurrentPath(sqmConnectionQualityPath))
					sqmConnectionQualityUrl = getText();
				else if (isCurrentPath(sqmFalsePositivePath))
					sqmFalsePositiveUrl = getText();
				else if (isCurrentPath(sqmConnectionPath))
					sqmConnectionUrl = getText();
				else if (isCurrentPath(sqmPath))
					sqmFhisUrl = getText();
				else if (isCurrentPath(activationServerPath))
					activationServerUrl = getText();
				else if (isCurrentPath(credentialsCheckPath))
					credentialsCheckUrl = getText();
				else if (isCurrentPath(dynamicCodeValidationPath))
					getText();
				else if (isCurrentPath(cfcRegistrationCheckPath))
					cfcRegistrationCheckUrl = getText();
				else if (isCurrentPath(acaMigrationPath))
					acaMigrationUrl = getText();
				else if (isCurrentPath(acaCredReissuePath))
					acaCredReissueUrl = getText();
				else if (isCurrentPath(pushRegistrationPath))
					getText();
				else if (isCurrentPath(pushAcknowledgmentPath))
					getText();
				else if (isCurrentPath(blackListPath))
					getText();
				else if (isCurrentPath(whiteListPath))
					getText();
				else if (isCurrentPath(iseelVerificationPath))
					iseelVerificationUrl = getText();
				else if (isCurrentPath(tokenValidationPath))
					getText();
				else if (isCurrentPath(dialerIdPath))
					dialerIdUrl = getText();
				else if (isCurrentPath(dsRegistrationPath))
					dsRegistrationUrl = getText();
				else if (isCurrentPath(kronosRestApQueryApiPath))
					kronosRestApQueryApi = getText();
				else if (isCurrentPath(kronosKeyExchangePath))
					kronosRestKeyExchangeApi = getText();
				else if (isCurrentPath(sdkActivationServerPath))
					sdkActivationServerUrl = getText();
				else if (isCurrentPath(sdkVoucherActivationPath))
					getText();
				else if (isCurrentPath(logServicePath))	
					logServiceUrl = getText();
				
				else if (isCurrentPath(amiPassValidatePath))	
					getText();
				else if (isCurrentPath(aidFeedPath))
					aidFeedUrl = getText();
				else if (isCurrentPath(oaaAuthRequestPath))
					oaaAuthRequestUrl = getText();
				else if (isCurrentPath(oaaSessionStopPath))
					oaaSessionStopUrl = getText();
				break;
			}
		}
		catch (XmlPullParserException ex)
		{
			// An XmlPullParserException from the calls above is logged instead of rethrown, and
			// true is still returned.
			Logger.e("OM.ProfileConfig","XmlPullParserException: ", ex.getMessage());
		}
		return true;
	}
}
