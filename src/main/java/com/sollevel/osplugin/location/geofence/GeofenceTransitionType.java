/*
 * Direction of a geofence crossing, carried by transition events and the POI events built from
 * them.
 */
package com.sollevel.osplugin.location.geofence;

public enum GeofenceTransitionType
{
    ENTRY,
    EXIT
}
