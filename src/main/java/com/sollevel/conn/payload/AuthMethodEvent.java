/*
 * Connection payload that records which authentication method applies to a Wi‑Fi network in a
 * given mode; the method is fixed at construction.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

public class AuthMethodEvent extends ConnectionEvent {
	
	protected final EnumAuthenticationMethod authMethod;
	
	public AuthMethodEvent(EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode, WiFiNetwork ea) 
	{
        super(connectionMode, ea);
        this.authMethod = authMethod;
	}
	
	public EnumAuthenticationMethod getAuthenticationMethod()
    {
        return authMethod;
    }
}
