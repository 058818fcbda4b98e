/*
 * Connection event that carries a pre-authentication action for its getter.
 */
package com.sollevel.conn.payload;

import com.sollevel.constants.EnumPreAuthAction;

/**
 * preAuthResult is never assigned here and stays null unless a subclass or package code sets it.
 */
public class PreAuthResultEvent extends ConnectionEvent {

    EnumPreAuthAction preAuthResult; 
    
    public EnumPreAuthAction getPreAuthResult()
    {
        return preAuthResult;
    }

	/**
	 * Protected, so only subclasses and code in the same package can create it.
	 */
	protected PreAuthResultEvent() {
		
		// Passes null mode and network, so getConnectionMode and getNetwork return null.
		super(null, null);
	}
}
