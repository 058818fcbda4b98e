/*
 * Parses a captcha reply into a CaptchaMessage. initialize creates the message, and parse copies
 * the four captcha values into it only when the inherited parse reports success. On failure the
 * message keeps its earlier values.
 */
package com.sollevel.auth.gis.message;

public class CaptchaLookupParser extends CaptchaMessageParser {

	public CaptchaMessage getGCMessage() {
		return (CaptchaMessage)gisMessage;
	}
	
	protected void initialize() {
		gisMessage = new CaptchaMessage();
	}
	
	public boolean parse(String xml) {
		
		if ( super.parse(xml) == true) {
			((CaptchaMessage)gisMessage).setCaptchaResponseCode(super.getResponseCode());
			((CaptchaMessage)gisMessage).setCaptchaMessageType(super.getMessageType());
			((CaptchaMessage)gisMessage).setCaptchaRetryCount(super.getRetryCount());
			((CaptchaMessage)gisMessage).setCaptchaReplyMessage(super.getReplyMessage());
			return true;
		} else {
			return false;
		}
	}
}
