/*
 * Holds the values read from a PreLogin or PreLoginStatusReply response. PreLoginParser fills the
 * URL, method, results URL and retry limit from PreLogin, and the retry count from
 * PreLoginStatusReply. It fills the inherited message type and response code from either element.
 * String fields start empty and numbers start at zero until a setter runs.
 */
package com.sollevel.auth.gis.message;

public class PreLoginMessage extends GisMessage {

	private String preLoginMethod = "";
	private String preLoginUrl = "";
	private String preLoginResultsUrl = "";
	/**
	 * Set from the PreLogin RetryLimit element, while preLoginRetryCount comes from
	 * PreLoginStatusReply RetryCount.
	 */
	private int retryLimit;
	private int preLoginRetryCount;

	/**
	 * Gets the preLoginResultsUrl.
	 */
	public String getPreLoginResultsURL() { return preLoginResultsUrl; }
	/**
	 * Returns the preLoginRetryCount value.
	 */
	public int getPreLoginRetryCount() {
		return preLoginRetryCount;
	}

	/**
	 * Returns the preLoginRetryLimit value. 
	 */
	public int getPreLoginRetryLimit() {
		return retryLimit;
	}

	/**
	 * Returns the preLoginUrl value. 
	 */
	public String getPreLoginUrl() {
		return preLoginUrl;
	}

	/**
	 * Sets the preLoginMethod.
	 * @param preLoginMethod
	 */
	public void setPreLoginMethod(String preLoginMethod) {
		this.preLoginMethod = preLoginMethod;
	}

	/**
	 * Sets the preLoginResultsUrl.
	 * @param preLoginResultsUrl1
	 */
	public void setPreLoginResultsUrl(String preLoginResultsUrl1) { this.preLoginResultsUrl = preLoginResultsUrl1; }  
	
	/**
	 * Sets the preLoginRetryCount.
	 * @param retryCount
	 */
	public void setPreLoginRetryCount(int retryCount) {
		preLoginRetryCount = retryCount;
	}

	/**
	 * Sets the preLoginRetryLimit.
	 * @param retryLimit
	 */
	public void setPreLoginRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

	/**
	 * Sets the preLoginUrl.
	 * @param preLoginUrl
	 */
	public void setPreLoginUrl(String preLoginUrl) {
		this.preLoginUrl = preLoginUrl;
	}


	/**
	 * returns the cgMessage string representation
	 */
	public String toString() {
		// Lists every field on its own line for logging, and reads the message type and response
		// code from the base message.
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nCGMessage [");
		buffer.append("\n PreLoginURL     \t\t =");
		buffer.append(preLoginUrl);
		buffer.append("\n PreLoginMethod  \t\t =");
		buffer.append(preLoginMethod);
		buffer.append("\n PreLoginResultsURL  \t =");
		buffer.append(preLoginResultsUrl);
		buffer.append("\n RetryLimit\t\t\t =");
		buffer.append(retryLimit);
		buffer.append("\n MessageType\t\t\t =");
		buffer.append(super.getMessageType());
		buffer.append("\n ResponseCode          =");
		buffer.append(super.getResponseCode());
		buffer.append("\n RetryCount\t\t\t =");
		buffer.append(preLoginRetryCount);
		buffer.append("\n]");
		
		// A readable description is appended only when the base class returns one for the value; a
		// null lookup adds no line.
		String captchaMessageType = getVerboseMessageType(super.getMessageType());
		if(captchaMessageType != null){
			buffer.append(String.format("\n Captcha Message Type %d=%s",super.getMessageType(),captchaMessageType));
		}
		String captchaResponseCode = getVerboseResponseCode(super.getResponseCode());
		if(captchaResponseCode != null){
			buffer.append(String.format("\n Captcha Response code %d=%s",super.getResponseCode(),captchaResponseCode));
		}

		return buffer.toString();
	}

}
