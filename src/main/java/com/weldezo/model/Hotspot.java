/*
 * A single hotspot site read by Gson from capitalized JSON keys, which can sit inside a Cluster or
 * be placed on a map by itself. It is Serializable, and as a map item its position comes straight
 * from its coordinates.
 */
package com.weldezo.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

public class Hotspot implements Serializable, ClusterItem, Network {
  @SerializedName("SiteAddress")
  private String address;

  @SerializedName("SiteType")
  private String siteType;

  @SerializedName("SiteName")
  private String siteName;

  @SerializedName("Distance")
  private double distance;

  @SerializedName("SSID")
  private String ssid;

  @SerializedName("Latitude")
  private double latitude;

  @SerializedName("Longitude")
  private double longitude;

  public String createReport() {
    // Three lines: SSID, type, then latitude / longitude; a missing string prints as "null".
    return
        "SSID: " + ssid + "\n" +
        "type: " + siteType + "\n" +
        "lat: " + latitude + " / " + "lng: " + longitude;
  }
  public String getAddress() {
    return address;
  }

  public double getDistance() {
    return distance;
  }
  public double getLatitude() {
    return latitude;
  }
  public double getLongitude() {
    return longitude;
  }
  @Override
  public LatLng getPosition() {
    // Builds a new LatLng on each call, unlike Cluster, which caches its position.
    return new LatLng(latitude, longitude);
  }
  public String getSSID() {
    return ssid;
  }
  public String getSiteName() {
    return siteName;
  }
  public String getType() {
    return siteType;
  }
}
