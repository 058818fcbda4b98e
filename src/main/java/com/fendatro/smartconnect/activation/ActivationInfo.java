package com.fendatro.smartconnect.activation;

/** class representing activation information.
 * 
 */
public class ActivationInfo extends ActivationBase {
	
	/**
	 * getter method for the activation message; not available here
	 * 
	 * @return never returns normally
	 */
	String getMessage() {
		// Always throws, so no caller can get a message from this object.
		throw new NullPointerException();
	}

}
