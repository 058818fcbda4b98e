/*
 * Immutable connection-result event that adds an integer status code and an opaque extra object to
 * the mode and network held by ConnectionEvent. WifiConnectedState reads both values to choose its
 * authentication steps and to build its broadcasts.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Connect result payload that records status of the connection.
 *
 */
public class ConnectResultPayload extends ConnectionEvent
{

	protected final int statusCode;

	/**
	 * Returned unchanged by getExtra. WifiConnectedState passes it on as the extra of the
	 * CONNECTED connection broadcast.
	 */
	private final Object extra;

	public ConnectResultPayload(
			int status,
			EnumConnectionMode mode,
			EnumAuthenticationMethod auth,
			WiFiNetwork network,
			EnumConnectSuccessReason connectSuccessReason,
			Object extra)
	{
		super(mode, network);
		this.statusCode = status;
		this.extra = extra;
	}

	public int getConnectionStatusCode()
	{
		return statusCode;
	}

	public Object getExtra()
	{
		return extra;
	}
}
