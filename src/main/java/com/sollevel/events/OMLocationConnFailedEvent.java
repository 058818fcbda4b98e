/*
 * Event built from a Google Play services ConnectionResult.
 */
package com.sollevel.events;

import com.google.android.gms.common.ConnectionResult;

public class OMLocationConnFailedEvent extends OMEvent
{
	public OMLocationConnFailedEvent(ConnectionResult connectionResult) {

    }
}
