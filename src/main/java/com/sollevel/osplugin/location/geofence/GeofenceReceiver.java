/*
 * Receives geofence transitions through the PendingIntent that GeofenceHelper registers and
 * rebroadcasts entries and exits as OMGeofenceEvent on EventCenter, where GeofenceHelper's
 * receiver handles them. Errors and null ID arrays produce no event.
 */
package com.sollevel.osplugin.location.geofence;

import app.event.EventCenter;

public class GeofenceReceiver extends AbstractGeofenceTransitionService
{

    public GeofenceReceiver() {
        super("GeofenceReceiver");
    }

    @Override
    protected void onError(int errorCode) {
        // Transition errors are ignored.
    }

    private void broadcastEvent(String[] geofenceIds, GeofenceTransitionType transitionType) {
        OMGeofenceEvent event = new OMGeofenceEvent(geofenceIds, transitionType);
        EventCenter.getInstance().broadcast(event);
    }

    @Override
    protected void onEnteredGeofences(String[] geofenceIds) {
        if (geofenceIds != null)
            broadcastEvent(geofenceIds, GeofenceTransitionType.ENTRY);
    }

    @Override
    protected void onExitedGeofences(String[] geofenceIds) {
        if (geofenceIds != null)
            broadcastEvent(geofenceIds, GeofenceTransitionType.EXIT);
    }
}
