package com.sollevel.events;

import com.sollevel.osplugin.location.geofence.GeofenceTransitionType;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;

import java.util.List;

/*
 * Event notifying that a geofence transition (ENTER/DWELL/EXIT) occurred.
 *
 */

public class OMPoiGeofenceEvent extends OMEvent {

    // the transition type
    private final GeofenceTransitionType transitionType;

    // the list of POI items for this geofence transition
    private final List<WifiPoiItem> poiItems;


    /**
     * Stores the list as given, so later changes by the sender stay visible to every listener that
     * holds this event.
     */
    public OMPoiGeofenceEvent(final GeofenceTransitionType transitionType, final List<WifiPoiItem> poiItems) {
        this.transitionType = transitionType;
        this.poiItems = poiItems;
    }

    /**
     * Returns the same list reference that was passed in, with no copy made.
     */
    public List<WifiPoiItem> getPoiItems() {
        return poiItems;
    }

    public GeofenceTransitionType getTransitionType() {
        return transitionType;
    }
}
