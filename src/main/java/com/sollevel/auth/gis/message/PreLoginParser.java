/*
 * Reads a PreLogin or PreLoginStatusReply response into a PreLoginMessage. parse cuts the input
 * down to the WISPAccessGatewayParam element and runs the inherited pull loop. That loop maintains
 * currentPath and text and calls this class's processXml for every token. processXml matches the
 * full path of each closing element and passes its text to setGISTagValue, which converts the
 * value and stores it on the message created by initialize. Captcha elements are not read here,
 * because this processXml replaces the inherited one.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses the PreLogin response from AAA.
 */
public class PreLoginParser extends CaptchaMessageParser {
	/**
	 * Each path is a full path from the root. Matching is exact and case-sensitive, so elements of
	 * the same name under other parents are ignored.
	 */
	private final String[] messageTypePath = {"WISPAccessGatewayParam", "PreLogin", "MessageType"};
	private final String[] responseCodePath = {"WISPAccessGatewayParam", "PreLogin", "ResponseCode"};
	private final String[] preLoginMethodPath = {"WISPAccessGatewayParam", "PreLogin", "PreLoginMethod"};
	private final String[] preLoginUrlPath = {"WISPAccessGatewayParam", "PreLogin", "PreLoginURL"};
	private final String[] retryLimitPath = {"WISPAccessGatewayParam", "PreLogin", "RetryLimit"};

    //pre-login results
	private final String[] preLoginResultsUrlPath = {"WISPAccessGatewayParam", "PreLogin", "PreLoginResultsURL" };

    //prelogin status reply
	private final String[] statusReplyMessageTypePath = {"WISPAccessGatewayParam", "PreLoginStatusReply", "MessageType"};
	private final String[] statusReplyResponseCodePath = {"WISPAccessGatewayParam", "PreLoginStatusReply", "ResponseCode"};
	private final String[] statusReplyRetryCountPath = {"WISPAccessGatewayParam", "PreLoginStatusReply", "RetryCount"};

	/**
	 * Returns the PreLoginMessage
	 */
	public PreLoginMessage GetCGMessage() {
		return (PreLoginMessage)gisMessage;
	}

	
	/**
	 * Override from the GisMessageParser class. Creates a new instance of PreLoginMessage
	 */
	protected void initialize() {
		gisMessage = new PreLoginMessage();
	}

	/**
	 * This function parses the PreLoginResponse from AAA
	 */
	public boolean parse(String xml) {
		
		ConnectionLog.info(LOG_TAG, "start parse");

		if (StringUtils.isNullOrEmpty(xml)) {
			ConnectionLog.error(LOG_TAG, "no gis response found");
			return false;
		}

		// Any text before the root element is dropped from what gets parsed.
		int i_start = xml.indexOf("<WISPAccessGatewayParam");
		if (i_start < 0) {
			ConnectionLog.error(LOG_TAG, "no start tag found");
			return false;
		}
		
		// Ends one character past the closing tag name to take in the '>' of the tag. If the
		// closing tag is missing, the response is rejected.
		int i_end = xml.indexOf("</WISPAccessGatewayParam");
		if (i_end < 0) {
			ConnectionLog.error(LOG_TAG, "no end tag found");
			return false;
		}
		// If the closing tag starts at 100, the substring ends before 125, covering the 24
		// characters of the tag name and its '>'.
		xml = xml.substring(i_start, i_end + "</WISPAccessGatewayParam".length() + 1);
		
		// The result is not checked, so true is returned whenever both root tags exist, even if
		// pull parsing stopped on an exception. Fields set before that point remain on the
		// message.
		processXmlResponse(xml);
		return true;
	}

	
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		
		switch (parser.getEventType()) {
		case XmlPullParser.END_TAG:
			// PreLogin and PreLoginStatusReply paths fill the same MessageType and ResponseCode
			// fields, using the text of the last TEXT token.
			if (isCurrentPath(messageTypePath) || isCurrentPath(statusReplyMessageTypePath)) {
				setGISTagValue("MessageType", getText());
			} else if (isCurrentPath(responseCodePath) || isCurrentPath(statusReplyResponseCodePath)) {
				setGISTagValue("ResponseCode", getText());
			} else if (isCurrentPath(preLoginMethodPath)) {
				setGISTagValue("PreLoginMethod", getText());
			} else if (isCurrentPath(preLoginUrlPath)) {
				setGISTagValue("PreLoginURL", getText());
			} else if (isCurrentPath(retryLimitPath)) {
				setGISTagValue("RetryLimit", getText());
			}else if (isCurrentPath(preLoginResultsUrlPath)) {
				setGISTagValue("PreLoginResultsURL", getText());
			}else if (isCurrentPath(statusReplyRetryCountPath)) {
				setGISTagValue("RetryCount", getText());
			} 
				
			break;
		default:
			break;
		}
		return true;
	}

	/*
	 * Set the GIS tag value to the PreLoginMessage
	 */
	
	protected void setGISTagValue(String tagName, String tagValue) {
		
		ConnectionLog.info(LOG_TAG, "GIS Tag Name: " + tagName + " GIS Tag value:" + tagValue);
		
		// The cast needs gisMessage to be the PreLoginMessage created by initialize.
		PreLoginMessage preLoginMsg = (PreLoginMessage)gisMessage;
		if (tagName.equalsIgnoreCase("PreLoginMethod")) {
			preLoginMsg.setPreLoginMethod(tagValue);
		} else if (tagName.equalsIgnoreCase("PreLoginURL")) {
			preLoginMsg.setPreLoginUrl(tagValue);
		} else if (tagName.equalsIgnoreCase("PreLoginResultsURL")) {
			preLoginMsg.setPreLoginResultsUrl(tagValue);
		} else if (tagName.equalsIgnoreCase("RetryLimit")) {
			// Numeric values are trimmed and parsed with Integer.parseInt, while string values are
			// stored as read, without trimming. A NumberFormatException passes through processXml
			// to the inherited processXmlResponse, which logs it and stops the loop.
			preLoginMsg.setPreLoginRetryLimit(Integer.parseInt(tagValue.trim()));
		} else if (tagName.equals("RetryCount")) {
			preLoginMsg.setPreLoginRetryCount(Integer.parseInt(tagValue.trim()));
		}else if (tagName.equalsIgnoreCase("MessageType")) {
			preLoginMsg.setMessageType(Integer.parseInt(tagValue.trim()));
		}else if (tagName.equalsIgnoreCase("ResponseCode")) {
			preLoginMsg.setResponseCode(Integer.parseInt(tagValue.trim()));
		}else if (tagName.equalsIgnoreCase("ReplyMessage")) {
			preLoginMsg.setReplyMessage(tagValue);
		}
	}
	
}
