/*
 * Mutable coordinate holder that copies latitude and longitude from either a geocoded Address or a
 * device Location; both stay zero until a set call.
 */
package com.weldezo.model;

import android.location.Address;
import android.location.Location;

public class HotspotLocation {
  private double latitude;
  private double longitude;

  public double getLatitude() {
    return latitude;
  }
  public double getLongitude() {
    return longitude;
  }

  public void set(Address address) {
    latitude = address.getLatitude();
    longitude = address.getLongitude();
  }

  public void set(Location location) {
    latitude = location.getLatitude();
    longitude = location.getLongitude();
  }
}
