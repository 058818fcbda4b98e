/*
 * Reads profile identity from a Profile XML document. The id attribute of the root Profile element
 * is taken at its start tag. The AccountID, Version, Status and TargetBundle/Platform values are
 * element text taken at their end tags. Each value stays null, or false for testProfile, until its
 * element is seen.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileXml extends XmlConfigParser
{
	public static final PolicyFileName PROFILE_FILE = new PolicyFileName("Profile", "XML");
	
	private boolean testProfile;
	private String accountId;
	private String version;
	private String profileId;
	private String platform;
	
	private final String[] profilePath = {"Profile"};
	private final String[] accountIdPath = {"Profile", "AccountID"};
	private final String[] namePath = {"Profile", "Name"};
	/**
	 * Matches only Profile/Version. TargetBundle/Version has its own three-level path and does not
	 * change version.
	 */
	private final String[] versionPath = {"Profile", "Version"};
	private final String[] statusPath = {"Profile", "Status"};
	private final String[] replaceProfilePath = {"Profile", "ReplaceProfile"};
	
	// Target bundle
	private final String[] platformPath = {"Profile", "TargetBundle", "Platform"};
	private final String[] targetBundleVersionPath = {"Profile", "TargetBundle", "Version"};
	
	public String getAccountId()
	{
		return accountId;
	}
	
	public String getPlatform()
	{
		return platform;
	}
	
	public String getProfileId()
	{
		return profileId;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public boolean isTestProfile()
	{
		return testProfile;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		switch (parser.getEventType())
		{
		case XmlPullParser.START_TAG:
			if (isCurrentPath(profilePath))
				profileId = parser.getAttributeValue(null, "id");
			break;
		case XmlPullParser.END_TAG:
			// Status sets testProfile to true only for the text "test" in any letter case. For
			// example, "Test" gives true and "Production" gives false.
			if (isCurrentPath(accountIdPath))
				accountId = getText();
			else if (isCurrentPath(namePath))
				getText();
			else if (isCurrentPath(versionPath))
				version = getText();
			else if (isCurrentPath(statusPath))
				testProfile = getText().equalsIgnoreCase("test");
			else if (isCurrentPath(replaceProfilePath))
				getText().equalsIgnoreCase("Yes");
			
			else if (isCurrentPath(platformPath))
				platform = getText();
			else if (isCurrentPath(targetBundleVersionPath))
				getText();
			
			break;
		}

		return true;
	}
}
