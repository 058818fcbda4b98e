package com.sollevel.conn.payload;

import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.statemachine.Payload;

/** 
 * Class to get information about connection network used and connection mode. 
 * This class is base class and has other child classes As derived class.
 *   Ex:
 *       DisableNetworkEvent
 *       AssociationFailEvent
 *       ConnectionStatusEvent
 *       
 */
public class ConnectionEvent extends Payload
{
    /*
     * Object of Connection
     * @see com.sollevel.conn.Connection
     */
    protected final Connection network;
    /*
     * Object of EnumConnectionMode
     * @see com.sollevel.constants.EnumConnectionMode
     */
    protected final EnumConnectionMode connectionMode;

    /*Contain two parameter connection mode and network
     * @params connectionMode,network
     */
    public ConnectionEvent(EnumConnectionMode connectionMode, Connection network)
    {
        // References are stored as given; no null checks or copies.
        this.network = network;
        this.connectionMode = connectionMode;
    }
    
    /*Return object of EnumConnectionMode
     * @see com.sollevel.constants.EnumConnectionMode
     */
    public EnumConnectionMode getConnectionMode() {
		return connectionMode;
	}

    /*
     * Return object of connection network
     * @see com.sollevel.conn.Connection
     */
    public Connection getNetwork()
    {
        return network;
    }
}
