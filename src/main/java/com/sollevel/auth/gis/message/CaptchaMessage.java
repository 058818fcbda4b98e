package com.sollevel.auth.gis.message;

/**
 * Local Representation of the CaptchaMessage received from GIS. 
 */
public class CaptchaMessage extends GisMessage {

	/**
	 * Captcha fields are kept apart from the GisMessage ones, so a reply can carry both sets.
	 */
	private String replyMessage;
	private int captchaResponseCode;
	private int captchaMessageType;
	private int captchaRetryCount;

	/**
	 * Getter for captcha  MessageType
	 * @return MessageType
	 */
	public int getCaptchaMessageType() {
		return captchaMessageType;
	}

	/**
	 * Getter for capthca ResponseCode
	 * @return The ResponseCode as defined in the captchaReply element
	 */
	public int getCaptchaResponseCode() {
		return captchaResponseCode;
	}

	/**
	 * Setter for CaptchaMessageType
	 * @param messageType
	 * input to this function is an integer
	 */
	public void setCaptchaMessageType(int messageType) {
		this.captchaMessageType = messageType;
	}

	/**
	 * Setter for CaptchaReplyMessage
	 * @param replyMessage
	 * input to this function is a String
	 */
	public void setCaptchaReplyMessage(String replyMessage) {
		this.replyMessage = replyMessage;
	}

	/**
	 * Setter for CaptchaResponseCode
	 * @param responseCode
	 * input to this function is an integer
	 */
	public void setCaptchaResponseCode(int responseCode) {
		this.captchaResponseCode = responseCode;
	}

	/**
	 * Appears only in toString; there is no getter.
	 */
	public void setCaptchaRetryCount(int retryCount) {
		this.captchaRetryCount = retryCount;
	}
	/**
	 * returns a string representation for the gcMessage.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nGCMessage [");
		buffer.append("\n   MessageType       = ");
		buffer.append(captchaMessageType);
		buffer.append("\n   ResponseCode      = ");
		buffer.append(captchaResponseCode);
		buffer.append("\n   ReplyMessage      = ");
		buffer.append(replyMessage);
		buffer.append("\n   Retry\t\t       = ");
		buffer.append(captchaRetryCount);

		buffer.append("\n]");
		// Verbose text is appended only for codes the base class knows; otherwise the result is
		// null and the line is left out.
		String verboseMessageType = getVerboseMessageType(captchaMessageType);
		if(verboseMessageType != null){
			buffer.append(String.format("\n Captcha Message Type %d=%s", captchaMessageType, verboseMessageType));
		}
		String verboseResponseCode = getVerboseResponseCode(captchaResponseCode);
		if(verboseResponseCode != null){
			buffer.append(String.format("\n Captcha  Response code %d=%s",captchaResponseCode,verboseResponseCode));
		}
		// Appends the base GIS fields after the captcha block.
		buffer.append("\n").append(super.toString());

		return buffer.toString();
	}

}
