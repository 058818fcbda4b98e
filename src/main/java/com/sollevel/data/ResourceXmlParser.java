/*
 * Builds a map from resource ID to text from the pull-parser events that XmlConfigParser hands to
 * processXml. A Resource start tag records its ID attribute, and a Value end tag records its text.
 * Every end tag stores the current ID and value pair, so the last value seen under an ID wins.
 */
package com.sollevel.data;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceXmlParser extends XmlConfigParser
{
	private final String[] resourcesPath = new String[] { "Resources", "Resource"};
	private final String[] resourcePath = new String[] { "Resources", "Resource", "Value"};
	Map<String, String> resources = new HashMap<String, String>();
	private String currentId;
	private String currentValue;

	public ResourceXmlParser() {
		super();
		currentId = "";
		currentValue = "";
	}

	private String parseId(XmlPullParser parser)
	{
		return parser.getAttributeValue(null, "ID");
	}

	public String getResourceValue(String id) {
		return resources.get(id);
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
		throws XmlPullParserException
	{
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			//<Resource ID="loginSucceed">
			if (isCurrentPath(resourcesPath)) {
				currentId = parseId(parser);
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(resourcePath)) {
				currentValue = getText();
			}
			resources.put(currentId, currentValue);
			break;
		}
		return true;
	}
}
