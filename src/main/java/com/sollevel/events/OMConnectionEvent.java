/*
 * Immutable record of one connection status change: the status and its code, the Connection
 * involved, the mode, an analytics accumulator, two session IDs and an untyped extras object. The
 * constructor derives the network type from the Connection. The progress and result subclasses
 * pass every argument straight through, so this constructor is where all fields get set.
 */
package com.sollevel.events;

import android.annotation.SuppressLint;

import accumulator.CompositeAccumulator;
import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;

/**
 * Suppresses the Android lint warning about a Parcelable class with no CREATOR field.
 */
@SuppressLint("ParcelCreator")
public class OMConnectionEvent extends OMEvent
{
	private final Connection network;	
	private final EnumConnectionMode connectionMode;
	private final EnumConnectionStatus status;
	private final int statusCode;
	private final EnumOMNetworkType networkType;
	private final CompositeAccumulator accumulator;
	private final String currentSessionId;
	private final String baseSessionId;
	/**
	 * Untyped payload; receivers must know what the sender put here and cast it themselves.
	 */
	private final Object extras;

	public OMConnectionEvent(EnumConnectionStatus connectionStatus, Connection networkConnection, EnumConnectionMode connectionMode, int statusCode, 
			CompositeAccumulator accumulator, String currentSessionId, String baseSessionId, Object extras)
	{
		this.status = connectionStatus;
		this.network = networkConnection;
		this.connectionMode = connectionMode;
		// A null connection gives EnumOMNetworkType.Undefined instead of a method call on null, so
		// an event built without a Connection still reports a non-null type.
		this.networkType = (networkConnection != null) ? networkConnection.getNetworkType() : EnumOMNetworkType.Undefined;
		this.statusCode = statusCode;
		this.accumulator = accumulator;
		this.currentSessionId = currentSessionId;
		this.baseSessionId = baseSessionId;
		this.extras = extras;
	}
	
	public CompositeAccumulator getAccumulator()
	{
		return accumulator;
	}

	public String getBaseSessionId() {
		return baseSessionId;
	}

	public EnumConnectionMode getConnectionMode()
	{
		return connectionMode;
	}

	public String getCurrentSessionId() {
		return currentSessionId;
	}

	public Object getExtras() {
		return extras;
	}

	public Connection getNetwork()
	{
		return network;
	}

	public EnumOMNetworkType getNetworkType()
	{
		return networkType;
	}

	public EnumConnectionStatus getStatus()
	{
		return status;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

}
