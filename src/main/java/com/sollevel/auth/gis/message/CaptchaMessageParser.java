/*
 * Extracts the captcha values MessageType, ResponseCode, Retry and ReplyMessage from a gateway XML
 * response, after the base parser has handled the whole response. parse isolates a CaptchaReply or
 * CaptchaPollReply element and streams it through processXmlResponse. That loop keeps currentPath
 * and text current and hands every token to processXml, which subclasses override to map their own
 * paths. If the element is missing or the pull parse throws, a relaxed string search from the
 * opening captcha tag to the end fills the same fields through setCaptchaValue.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** 
 * This class parses the captcha reply from AAA.
 */
public class CaptchaMessageParser extends GisMessageParser {
	protected static final String LOG_TAG = "OM.CaptchaMessageParser";
	
	/**
	 * Paths are listed root first and compared with currentPath by isCurrentPath. Each reply path
	 * has a poll counterpart that fills the same field.
	 */
	private final String[] captchaReplyPath = {"CaptchaReply"};
	private final String[] captchaPollReplyPath = {"CaptchaPollReply"};
	private final String[] captchaReplyMessageTypePath = {"CaptchaReply", "MessageType"};
	private final String[] captchaReplyResponseCodePath = {"CaptchaReply", "ResponseCode"};
	private final String[] captchaReplyRetryPath = {"CaptchaReply", "Retry"};
	private final String[] captchaReplyMessagePath = {"CaptchaReply", "ReplyMessage"};
	private final String[] captchaPollMessageTypePath = {"CaptchaPollReply", "MessageType"};
	private final String[] captchaPollResponseCodePath = {"CaptchaPollReply", "ResponseCode"};
	private final String[] captchaPollRetryPath = {"CaptchaPollReply", "Retry"};
	private final String[] captchaPollMessagePath = {"CaptchaPollReply", "ReplyMessage"};
	
	private int messageType;
	private int responseCode;
	private String replyMessage;
	private int retryCount;
	
	/**
	 * Holds the most recent TEXT token, which processXml uses as the value of the element being
	 * closed.
	 */
	private String text; // text of the current xml element

	/**
	 * Tag names of the current element path, root first.
	 */
	
	private ArrayList<String> currentPath = new ArrayList<String>();

    /**
     * Searches without regard to case for the first occurrence of the tag name, then takes the
     * text between the next '>' and the '<' before the name's next occurrence, trimmed. For
     * "<Retry> 2 </Retry>" the name is at 1 and the value starts at 7. The next name is at 12 with
     * its '<' at 10, so the result is "2". Returns null when a marker is missing or an exception
     * is logged.
     */
    private String findTagValue(String xmlString, String tagName){
        try{
            String xmlResponseValue = null;
    
            String xmlResponseName = tagName.toLowerCase();        
            String lowerXmlString = xmlString.toLowerCase(); //case-insensitive search
            
            int index = lowerXmlString.indexOf(xmlResponseName);
            if (index >= 0) {
                index = lowerXmlString.indexOf(">", index);
                if (index >= 0) {
                    index += 1;
                    int index2 = lowerXmlString.indexOf(xmlResponseName, index);
                    if(index2 >= 0){
                        // Stepping back to the '<' keeps the "</" of the closing tag out of the
                        // value.
                        index2 = lowerXmlString.lastIndexOf("<", index2);
                        if (index <= index2){
                            xmlResponseValue = xmlString.substring(index, index2).trim();
                        }
                    }
                }
            } 
            return xmlResponseValue;
        } catch (Exception e) {
            ConnectionLog.error(LOG_TAG, e.getMessage());
        }
        return null;
    } 
	
	/**
	 * Returns the text from the first CaptchaReply opening tag, or else the first CaptchaPollReply
	 * opening tag, to the end of the input. Both tags are found in a lower-cased copy, and the
	 * indexes are applied to the original string.
	 */
	private String extractCaptchaSection(String xml) {
		if (StringUtils.isNullOrEmpty(buffer))
			return "";

		String lowerCase_data =  //lower case for case-insensitive search
		xml.toLowerCase();
		try {
			int captchaReplyIndex = lowerCase_data.indexOf(("<CaptchaReply>").toLowerCase());
			if (captchaReplyIndex >= 0) {
				return xml.substring(captchaReplyIndex);
			}
			int captchaPollIndex = captchaReplyIndex < 0 ? lowerCase_data.indexOf(("<CaptchaPollReply>").toLowerCase()) : -1;
			if (captchaPollIndex >= 0) {
				return xml.substring(captchaPollIndex);
			}

			// An empty result means neither opening tag is present, and parseTagValues treats it
			// as failure.
			if (captchaReplyIndex < 0 && captchaPollIndex < 0) {
				return "";
			}
		} catch (Exception ex) {
			ConnectionLog.error(LOG_TAG, ex.getMessage());
		}

		return null;
	}
	
	//Alternate parsing, syntax more relaxed.
	private boolean parseTagValues(String xml){
		// A null or empty section, as produced when no captcha tag is found, counts as a failed
		// parse.
		if (StringUtils.isNullOrEmpty(xml))
			return false;
		
		try{
		String tagText = null;
		//Captcha tag names.
		String[] tags =  { "MessageType", "ResponseCode", "ReplyMessage", "Retry" };
		
		// Each tag is looked up on its own, so a missing tag leaves that field unchanged. A
		// non-numeric value makes setCaptchaValue throw, which ends the loop and returns false.
		for (int i = 0; i < tags.length; i++) {
			tagText = findTagValue(xml, tags[i]);
			if (!StringUtils.isNullOrEmpty(tagText)) 
				setCaptchaValue(tags[i], tagText);
		}
				
		}catch(Exception ex){
		  Logger.error(LOG_TAG, "Exception: " + ex.getMessage());
		  return false;
		}
		return true;
	}
	/**
	 * Extracts the xml elements containg the captcha data from the full xml buffer.
	 */
	private String extractCaptchaElement(String xml) {
		// The search is case-sensitive and prefers CaptchaReply over CaptchaPollReply. The
		// returned string runs from the opening tag through its closing tag, so the pull parser
		// sees a single root element.
		try{
		int nextElementIndex;
		boolean captchaReply;

		if (StringUtils.isNullOrEmpty(xml)) {
			return "";
		} 

		int captchaReplyIndex = xml.indexOf("<CaptchaReply>");
		if (captchaReplyIndex >= 0) {
			captchaReply = true;
		} else { // check if CaptchaPollReply
			captchaReplyIndex = xml.indexOf("<CaptchaPollReply>");
			if (captchaReplyIndex < 0) {
				return "";
			} else {
				captchaReply = false;
			}
		}

		// The search starts on the opening tag's own '<', so nextElementIndex equals
		// captchaReplyIndex.
		nextElementIndex = xml.indexOf('<', captchaReplyIndex);
		if (nextElementIndex < 0) {
			return "";
		}

		// If the closing tag is absent, indexOf gives -1, so the end index is the closing tag's
		// length minus one. A substring call that then throws is logged, and the method returns
		// null, which parse treats like an empty result.
		return ((captchaReply) ? xml.substring(nextElementIndex, xml
				.indexOf("</CaptchaReply>", nextElementIndex + 1)
				+ "</CaptchaReply>".length()) : xml.substring(nextElementIndex,
						xml.indexOf("</CaptchaPollReply>", nextElementIndex + 1)
						+ "</CaptchaPollReply>".length()));
	}catch(Exception ex){
		ConnectionLog.error(LOG_TAG, ex.getMessage());
	}
	return null;
	}
	/**
	 * Returns the value of the messageType 
	 */
	public int getMessageType() {
		return messageType;
	}

	
	/**
	 * Returns the value of the replyMessage 
	 */
	public String getReplyMessage() {
		return replyMessage;
	}

	/**
	 * Returns the value of the RespCode 
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Returns the value of the retryCount 
	 */
	public int getRetryCount() {
		return retryCount;
	}

	protected String getText() {
		return text;
	}

	/**
	 * Determines whether the xml contains a CaptchaReply or CaptchaPollReply element
	 *  @param  xml    Gis Response in Xml form
	 *  @return  Returns true if found valid else says not a valid captcha
	 */
	public boolean isCaptchaAvailable(String xml) {
		
		// Null or empty input is logged and reported as having no captcha.
		if (StringUtils.isNullOrEmpty(xml)) {
			ConnectionLog.error(LOG_TAG, "Not a valid captcha");
			return false;
		}
		// Only the exact, case-sensitive opening tags are checked.
		return xml.indexOf("<CaptchaReply>") >= 0 ? true : (xml
				.indexOf("<CaptchaPollReply>") >= 0) ? true : false;
	}

	/**
	 * Determines whether the current tag tree path matches the specified tag tree path.
	 *
	 * @param path A String[] containing the tree of tag names.
	 * eg. path[0] = root element's tagName, path[1] = nested element's tagName, etc.
	 * @return Returns true if the current tag tree path matches the specified path, else returns false.
	 */
	public boolean isCurrentPath(String[] path) {
		// The lengths must match and each name must be equal, with case. For example,
		// {"CaptchaReply","Retry"} matches only while the parser is directly inside Retry under a
		// root CaptchaReply.
		if (path.length != currentPath.size()) {
			return false;
		}

		for (int i = 0; i < path.length; i++) {
			if (!currentPath.get(i).equals(path[i])) {
				return false;
			}
		}

		return true;
	}

	public boolean parse(String xml) {
		boolean ok, captchaOk;
		ConnectionLog.info(LOG_TAG, "Start CaptchaMessageParser.Parse");
		
		// The base parser runs on the whole response before the null check, and its result is
		// combined with the captcha result at the end.
		ok = super.parse(xml);

		if (StringUtils.isNullOrEmpty(xml))
			return false;

		captchaOk = false;
		String captchaString = extractCaptchaElement(xml);
		// processXmlResponse returns false only when it catches an exception, such as malformed
		// XML or a non-numeric value rejected by setCaptchaValue. The relaxed parse therefore runs
		// only when the element is missing or the pull parse throws.
		if (!StringUtils.isNullOrEmpty(captchaString)) {
			captchaOk = processXmlResponse(captchaString);
		}
		
		if(!captchaOk){
			ConnectionLog.error(LOG_TAG, "Captcha tags, trying alternate parsing");
			
			String capSection = extractCaptchaSection(xml);
			captchaOk  = parseTagValues(capSection);
		}
		
		// True if either the base parse or a captcha parse succeeded; this does not mean all four
		// captcha values were found.
		return (ok || captchaOk);
	}

	
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		
		// Called for every token while currentPath already includes the current element. START_TAG
		// only logs, and END_TAG stores the latest text for the element being closed.
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(captchaReplyPath)) {
				ConnectionLog.info(LOG_TAG, "Processing CaptchaReply");
			} else if (isCurrentPath(captchaPollReplyPath)) {
				ConnectionLog.info(LOG_TAG, "Processing CaptchaPollReply");
			}
			
			break;
			
		case XmlPullParser.END_TAG:
			// Reply and poll elements fill the same fields, so whichever closes last sets the
			// value.
			if (isCurrentPath(captchaReplyMessageTypePath) || isCurrentPath(captchaPollMessageTypePath)) {
				setCaptchaValue("MessageType", getText());
			} else if (isCurrentPath(captchaReplyResponseCodePath) || isCurrentPath(captchaPollResponseCodePath)) {
				setCaptchaValue("ResponseCode", getText());
			} else if (isCurrentPath(captchaReplyRetryPath) || isCurrentPath(captchaPollRetryPath)) {
				setCaptchaValue("Retry", getText());			
			} else if (isCurrentPath(captchaReplyMessagePath) || isCurrentPath(captchaPollMessagePath)) {
				setCaptchaValue("ReplyMessage", getText());			
			} 

			break;
		default:
			break;
		}

		return true;
	}

	public boolean processXmlResponse(String xml) {
		try {
			XmlPullParser parser = XmlPullParserFactory
			.newInstance()
			.newPullParser();

			// A null encoding lets the parser determine it, and getBytes() encodes with the
			// platform default charset.
			parser.setInput(
					new ByteArrayInputStream(xml.getBytes()),
					null);



			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) { 
				
				// Opening tags are pushed before processXml runs and closing tags are popped after
				// it, so processXml still finds the closing element on currentPath and can match
				// its full path.
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					currentPath.add(parser.getName()); 
				} else if (parser.getEventType() == XmlPullParser.TEXT) {
					this.text = parser.getText();
					// A bare newline between tags is blanked so it is not stored as a value.
					if (this.text.equals("\n")) {
						this.text = "";
					}
				}

				if (!processXml(parser)) {
					break;
				} 
		
				if (parser.getEventType() == XmlPullParser.END_TAG) {
					currentPath.remove(currentPath.size() - 1);
				}

				// nextToken reports every token, including whitespace and comments, and not only
				// elements and text.
				parser.nextToken();
			} 

		} catch (Exception e) {
			// Any parse or number-format error ends the loop, and fields set before the error keep
			// their values.
			ConnectionLog.error(LOG_TAG, e.getMessage());
			return false;
		}

		return true;
	}

	/*
	 * Set the captcha tag value to this parser's fields
	 */
	protected void setCaptchaValue(String tagName, String tagValue) {

		ConnectionLog.info(LOG_TAG, "Captcha Tag Name: " + tagName
				+ " Captcha Tag value:" + tagValue);

		// Tag names match without regard to case. Numeric values are trimmed and parsed with
		// Integer.parseInt, which throws NumberFormatException on non-numeric text. Unknown names
		// are ignored.
		if (tagName.equalsIgnoreCase("MessageType")) {
			messageType = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("ResponseCode")) {
			responseCode = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("Retry")) {
			retryCount = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("ReplyMessage")) {
			replyMessage = tagValue.trim();
		} 
	}
}
