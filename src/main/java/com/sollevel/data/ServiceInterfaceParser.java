/*
 * Parses service endpoint settings from pull-parser events. The start of each Service element
 * records its Name attribute, and the end of its URL child stores the URL text in the field picked
 * by that name. The getters return what the last parse stored, or null for names that never
 * appeared. getUpdateUrl appends query parameters to the stored update URL.
 */
package com.sollevel.data;

import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.StringUtils;

/**
 * Parses the ServiceInterface XML, reading the URL of each Service element by its Name attribute.
 */
public class ServiceInterfaceParser extends XmlConfigParser
{
	public static final PolicyFileName serviceInterfaceInfo = new PolicyFileName("ServiceInterface", "XML");

	// all the service URLs:
	private String updateServiceUrl;
	private String sqmClientUrl;
	private String sqmConnectionUrl;
	private String sqmFhisUrl;
	private String sqmUrl;
	/**
	 * Used for sqmFhisUrl when the SQM URL element is present but has empty text.
	 */
	private String defaultSqmUrl;
	private String iseelVerificationUrl;
	private String sqmConnectionQualityUrl;
	// structures for parsing XML nodes
	private String currentElementName;
	/**
	 * Path of the URL element, matched on END_TAG. parentServicePath below is matched on START_TAG
	 * to read the Name attribute.
	 */
	private final String[] servicePath = new String[] { "ServiceInterface", "Service", "URL" };
	private final String[] parentServicePath = new String[] { "ServiceInterface", "Service" };

	public ServiceInterfaceParser()
	{
		defaultSqmUrl = "http://datacollector.example/datacollector/rest/sqmservice/sqm-list";
	}

	// Getter methods for the URLs
	public String getISEELVerificationURL()
	{
		return iseelVerificationUrl;
	}

	public String getSqmClientUrl()
	{
		return sqmClientUrl;
	}

	public String getSqmConnectionQualityUrl()
	{
		return sqmConnectionQualityUrl;
	}

	public String getSqmConnectionUrl()
	{
		return sqmConnectionUrl;
	}

	public String getSqmFhisUrl()
	{
		return sqmFhisUrl;
	}

	public String getSqmUrl()
	{
		return sqmUrl;
	}

	/**
	 * deviceId and profileId are URL-encoded with the platform default charset, and ".V" plus
	 * clientVer is appended after encoding. Example: deviceId "a b", profileId "42", clientVer "3"
	 * and allow true give the stored URL followed by "?id=a+b&profileid=42.V3&test=true".
	 */
	public String getUpdateUrl(String deviceId, String profileId, String clientVer, boolean allow)
	{

		return updateServiceUrl + "?id=" + URLEncoder.encode(deviceId) + "&profileid="
				+ URLEncoder.encode(profileId) + "." + "V" + clientVer + "&test=" + (allow ? "true" : "false");
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		switch (parser.getEventType())
		{
		case XmlPullParser.START_TAG:
			if (isCurrentPath(parentServicePath))
			{
				currentElementName = parser.getAttributeValue(null, "Name");
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(servicePath))
			{
				// currentElementName holds the Name from the enclosing Service start tag, so each
				// URL is routed by its parent's name, and names not listed here are skipped.
				if ((currentElementName.equals("UpdateService")))
				{
					updateServiceUrl = getText();
				}
				else if ((currentElementName.equals("UpdateStatus")))
				{
					getText();
				}
				else if ((currentElementName.equals("SQMClient")))
				{
					sqmClientUrl = getText();
				}
				else if ((currentElementName.equals("SQMConnection")))
				{
					sqmConnectionUrl = getText();
				}
				else if ((currentElementName.equals("SQM")))
				{
					sqmFhisUrl = getText();
					// Missing or empty URL text falls back to defaultSqmUrl.
					if (StringUtils.isNullOrEmpty(sqmFhisUrl))
						sqmFhisUrl = defaultSqmUrl;
				}
				else if ((currentElementName.equals("SQMConnectionQuality")))
				{
					sqmConnectionQualityUrl = getText();
				}
				else if ((currentElementName.equals("SQM")))
				{
					sqmUrl = getText();
				}
				else if ((currentElementName.equals("ISEELVerification")))
				{
					iseelVerificationUrl = getText();
				}

			}
			break;
		}
		return true;
	}

}
