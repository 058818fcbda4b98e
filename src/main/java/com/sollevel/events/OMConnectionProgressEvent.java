/*
 * Holds exactly the same data as OMConnectionEvent under a separate class, so receivers can tell
 * progress reports from result events by type alone.
 */
package com.sollevel.events;

import accumulator.CompositeAccumulator;
import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

public class OMConnectionProgressEvent extends OMConnectionEvent
{
	public OMConnectionProgressEvent(EnumConnectionStatus status, Connection network, EnumConnectionMode connectionMode, int statusCode, 
			CompositeAccumulator accumulator, String currentSessionId, String baseSessionId, Object extras)
	{
		// All eight arguments pass through unchanged, in the parent constructor's order.
		super(status, network, connectionMode, statusCode, accumulator, currentSessionId, baseSessionId, extras);
	}
}
