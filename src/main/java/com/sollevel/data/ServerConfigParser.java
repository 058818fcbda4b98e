/*
 * Reads server endpoints and default IDs from a ServerConfig XML document, acting only on the end
 * tags that XmlConfigParser passes to processXml. Each end tag is compared against the two-level
 * paths. A match copies the element's text into the related field, which the getters then return.
 * A field stays null when its element is absent, and a repeated element keeps its last value.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerConfigParser extends XmlConfigParser
{
	/**
	 * Each path lists element names from the root down and is checked against the parser's current
	 * position by isCurrentPath.
	 */
	private final String[] profileServerPath = new String[] {"ServerConfig", "ProfileServer"};
	private final String[] pushRegistrationServerPath = new String[] {"ServerConfig", "PushRegistrationServer"};
	private final String[] dataCollectorServerPath = new String[] {"ServerConfig", "DataCollectorServer"};
	private final String[] activationServerPath = new String[] {"ServerConfig", "ActivationServer"};
	private final String[] defaultProfileIdPath = new String[] {"ServerConfig", "DefaultProfileID"};
	private final String[] defaultCompanyIdPath = new String[] {"ServerConfig", "DefaultCompanyID"};
	private final String[] hotspotFinderHostNamePath = new String[] {"ServerConfig", "HotspotFinderDefaultHostName"};
	private final String[] iseelVerificationUrlPath = new String[] {"ServerConfig", "ISEELVerificationURL"};
	private final String[] kronosServerPath = new String[] {"ServerConfig", "KronosServer"};
	private final String[] kronosDnsServerPath = new String[] {"ServerConfig", "KronosDnsServer"};
	private final String[] logServiceServerPath = new String[] {"ServerConfig", "LogServiceServer"};
	private final String[] amiPassServerPath = new String[] {"ServerConfig", "AmiPassServer"};
	private final String[] aidServerPath = new String[] {"ServerConfig", "AidServer"};
	private final String[] oaaServerPath = new String[] {"ServerConfig", "OAAServer"};

	/**
	 * Filled only while parsing, so read them after the parse ends; any of them can be null.
	 */
	private String profileServer;
	private String dataCollectorServer;
	private String activationServer;
	private String kronosRestServer;
	private String kronosDnsServer;
	private String defaultProfileId;
	private String defaultCompanyId;
	private String logServiceServer;
	private String aidServer;
	private String oaaServer;

	public String getActivationServer()
	{
		return activationServer;
	}

	public String getAidServer() {
		return aidServer;
	}

	/**
	 * Returns the value of the DataCollectorServer element.
	 */
	public String getDataCollector() {
		return dataCollectorServer;
	}

	public String getDefaultCompanyID()
	{
		return defaultCompanyId;
	}

	public String getDefaultProfileID()
	{
		return defaultProfileId;
	}

	public String getKronosDnsServer()	{
		return kronosDnsServer;
	}
	/**
	 * Returns the value of the KronosServer element, not of KronosDnsServer.
	 */
	public String getKronosRestServer() {
		return kronosRestServer;
	}

	public String getLogServiceServer() {
		return logServiceServer;
	}

	public String getOaaServer() {
		return oaaServer;
	}

	public String getProfileServer()
	{
		return profileServer;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
	{
		try {
			// Values are taken at the end tag, when the element's full text has been read; start
			// tags and other events do nothing here.
			switch(parser.getEventType()) {
			case XmlPullParser.END_TAG:
				// The paths are all distinct, so at most one branch matches, and the order of the
				// chain does not change the result.
				if (isCurrentPath(profileServerPath)) {
					profileServer = getText();
				} else if (isCurrentPath(dataCollectorServerPath)) {
					dataCollectorServer = getText();
				} else if (isCurrentPath(activationServerPath)) {
					activationServer = getText();
				} else if (isCurrentPath(defaultProfileIdPath)) {
					defaultProfileId = getText();
				} else if (isCurrentPath(defaultCompanyIdPath)) {
					defaultCompanyId = getText();
				} else if (isCurrentPath(hotspotFinderHostNamePath)) {
					getText();
				} else if (isCurrentPath(pushRegistrationServerPath)) {
					getText();
				} else if (isCurrentPath(iseelVerificationUrlPath)) {
					getText();
				} else if (isCurrentPath(kronosServerPath)) {
					kronosRestServer = getText();
				} else if (isCurrentPath(kronosDnsServerPath)) {
					kronosDnsServer = getText();
				} else if (isCurrentPath(logServiceServerPath)) {
					logServiceServer = getText();
				} else if (isCurrentPath(amiPassServerPath)) {
					getText();
				} else if (isCurrentPath(aidServerPath)) {
					aidServer = getText();
				} else if (isCurrentPath(oaaServerPath)) {
					oaaServer = getText();
				}
				break;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return true;
	}
}
