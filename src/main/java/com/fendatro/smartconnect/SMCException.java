/*
 * A checked exception that carries only a message and adds no fields.
 */
package com.fendatro.smartconnect;

@SuppressWarnings("serial")
public class SMCException extends Exception {

	public SMCException(final String message) {
		super(message);
	}
	
	

}
