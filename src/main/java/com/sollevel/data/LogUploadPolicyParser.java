/*
 * Collects integer error codes from Error elements under CMPolicy/LogUploadPolicy/Skip, for both
 * the AllPlatforms branch and the Android branch, into one list that CmPolicyLoader reads back. A
 * code is taken when its Error element closes, and empty text is skipped.
 */
package com.sollevel.data;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class LogUploadPolicyParser extends XmlConfigParser {
	private final String[] allPlatformsPath = new String[] { "CMPolicy",
			"LogUploadPolicy", "Skip", "AllPlatforms", "Error" };
	private final String[] androidPath = new String[] { "CMPolicy",
			"LogUploadPolicy", "Skip", "Android", "Error" };
	/**
	 * Nothing here clears this list, so codes from every parse add up in it unless a caller clears
	 * it.
	 */
	private List<Integer> tempErrorsList = new ArrayList<Integer>();

	public List<Integer> getTempErrorsList() {
		return tempErrorsList;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) {
		try {
			switch (parser.getEventType()) {
			case XmlPullParser.START_TAG:
				break;

			case XmlPullParser.END_TAG:
				if (isCurrentPath(allPlatformsPath)) {
					String errorCode = getText();
					if(StringUtils.isNullOrEmpty(errorCode)){
						break;
					}
					// Integer.parseInt throws NumberFormatException for non-numeric text, and the
					// catch below, which handles only XmlPullParserException, does not catch it.
					tempErrorsList.add(Integer.parseInt(errorCode));

				} else if (isCurrentPath(androidPath)) {
					String errorCode = getText();
					if(StringUtils.isNullOrEmpty(errorCode)){
						break;
					}
					tempErrorsList.add(Integer.parseInt(errorCode));
				}
				break;
			}
		} catch (XmlPullParserException e) {
			Logger.error("OM.LogUploadPolicyXml","Error while processing the Xml",e.getMessage());
			return false;
		}
		return true;
	}

}
