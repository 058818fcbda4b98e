/*
 * Package-private value holder for one geofence: a fixed id and centre, with WiFi items added one
 * at a time.
 */
package com.sollevel.osplugin.location.geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a geofence centre and its WiFi items. Only the id, latitude and longitude are final; the
 * item list is returned directly, so callers can change it.
 */
class GeofenceSpot
{
	private final String id;

	private final double latitude;
	private final double longitude;

	/**
	 * Starts empty; addWifiPoiItem appends in call order and keeps duplicates and nulls, with no
	 * check against items already present.
	 */
	private List <WifiPoiItem> wifiPoiItems = new ArrayList <WifiPoiItem> ();

	public GeofenceSpot(String id, double latitude, double longitude)
	{
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void addWifiPoiItem(WifiPoiItem poi)
	{
		wifiPoiItems.add(poi);
	}

	public String getId()
	{
		return id;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public List <WifiPoiItem> getWiFiPoiItems()
	{
		// Returns the live list, not a copy, so changes made through it change this geofence.
		return wifiPoiItems;
	}
}
