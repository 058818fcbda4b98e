package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Payload object carrying a connection mode and a network.
 */
public class ConnectRequestPayload extends ConnectionEvent
{
	/**
	 * Constructor.
	 * @param mode the {@link com.sollevel.constants.EnumConnectionMode} for the event
	 * @param network the {@link com.sollevel.conn.wlan.WiFiNetwork} for the event
	 */
	public ConnectRequestPayload(EnumConnectionMode mode, WiFiNetwork network)
	{
		// Only mode and network are carried; the base class holds both.
		super(mode, network);	
	}
}
