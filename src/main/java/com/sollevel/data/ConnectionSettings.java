package com.sollevel.data;

/**
 *	Connection retry settings for applications that use the connection settings from the policy.
 *	Currently holds no data.
 */
public class ConnectionSettings
{
	/**
	 * Public and not final, so any code can change this value.
	 */
	public static int noValue = -1;

	/**
	 * The arguments are accepted and thrown away; no field is kept.
	 */
	ConnectionSettings(ConnectionsProfilerXml.ApplicationType app, int ReauthMaxRetry, int ReauthBaseDelay,
				int MaxIterationsTotal, int MaxPortsPerIteration)
	{
	}
}
