/*
 * Event carrying geofence IDs and transition direction from GeofenceReceiver to GeofenceHelper
 * over EventCenter; the ID array is stored and returned as given, not copied.
 */
package com.sollevel.osplugin.location.geofence;

import com.sollevel.events.OMEvent;

public class OMGeofenceEvent extends OMEvent
{
    private final String[] geofenceIds;
    private final GeofenceTransitionType transitionType;

    public OMGeofenceEvent(String[] geofenceIds, GeofenceTransitionType transitionType) {
        this.geofenceIds = geofenceIds;
        this.transitionType = transitionType;
    }

    public String[] getGeofenceIds() {
        return geofenceIds;
    }

    public GeofenceTransitionType getTransitionType() {
        return transitionType;
    }

}
