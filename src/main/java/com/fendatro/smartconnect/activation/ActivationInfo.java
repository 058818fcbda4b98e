package com.fendatro.smartconnect.activation;

/** class representing activation information.
 * 
 */
public class ActivationInfo extends ActivationBase {

	private String message;
	
	/**
	 * getter method for the activation message
	 * 
	 * @return the message sent with the activation request
	 */
	String getMessage() {
		return message;
	}

}
