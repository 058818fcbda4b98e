package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

/** 
 * Class to get information about authentication method,connection mode and connection status. 
 *   Ex:
 *       connectionMode,network
 *       authMethod
 *       connectionStatus
 */
public class ConnectionStatusEvent extends ConnectionEvent
{
	/**
	 * Raw status code, stored without validation.
	 */
	protected final int connectionStatus;
	protected final EnumAuthenticationMethod authMethod;
	
	/**
	 * The success reason argument is accepted but not stored.
	 */
	public ConnectionStatusEvent(int connectionStatus, EnumConnectionMode connectionMode, EnumAuthenticationMethod method, WiFiNetwork ea, EnumConnectSuccessReason success)
    {
        super(connectionMode, ea);
        this.connectionStatus = connectionStatus;
        this.authMethod = method;
    }
	
	/*Return object of EnumAuthenticationMethod
     * @see com.sollevel.constants.EnumAuthenticationMethod
     */
	public EnumAuthenticationMethod getAuthMethod()
    {
        return authMethod;
    }
	
	/*Return event code of connection status
     */
	public int getConnectionStatus()
    {
        return connectionStatus;
    }
}
