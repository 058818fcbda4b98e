/*
 * Connection payload that pairs a Wi‑Fi network and mode with the ConfigFetchResult of a
 * configuration request, so a receiving state can read the raw response and its HTTP result.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class AmIOnResultEvent extends ConnectionEvent {
	
	protected ConfigFetchResult amIOnResult;
	
	public AmIOnResultEvent(ConfigFetchResult amIOnResult, EnumConnectionMode connectionMode, WiFiNetwork ea) 
	{
        super(connectionMode, ea);
        this.amIOnResult = amIOnResult;
	}
	
	public ConfigFetchResult getAmIOnResult()
    {
        return amIOnResult;
    }
	
}
