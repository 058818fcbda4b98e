/*
 * Map cluster read from JSON: a centroid, its hotspots and a size. Position, coordinates and
 * identity all come from the centroid, so two clusters with equal centroids are equal whatever
 * their hotspots or size.
 */
package com.weldezo.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.util.List;

public class Cluster implements ClusterItem, Network {
  @SerializedName("Centroid")
  private Centroid centroid;

  @SerializedName("Hotspots")
  private List<Hotspot> hotspots;

  @SerializedName("Size")
  private int size;

  /**
   * Not a JSON field; it is built from the centroid on the first getPosition call and reused after
   * that.
   */
  private LatLng position;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o != null && Cluster.class == o.getClass()) {
      Cluster that = (Cluster) o;
      return centroid != null ? centroid.equals(that.centroid) : that.centroid == null;
    }
    return false;
  }
  public Hotspot getHotspot() {
    // Null when the list is missing or empty, otherwise the first hotspot.
    return hotspots == null || hotspots.isEmpty() ? null : hotspots.get(0);
  }
  public double getLatitude() {
    // A missing centroid yields 0, so such a cluster sits at 0,0.
    return centroid != null ? centroid.getLatitude() : 0;
  }
  public double getLongitude() {
    return centroid != null ? centroid.getLongitude() : 0;
  }
  @Override public LatLng getPosition() {
    if (position == null) {
      position = new LatLng(getLatitude(), getLongitude());
    }
    return position;
  }
  public int getSize() {
    // Caps the reported size: 2500 returns 1000, and smaller values pass through.
    int limit = 1000;
    return Math.min(size, limit);
  }
  @Override
  public int hashCode() {
    int result;
    result = centroid != null ? centroid.hashCode() : 0;
    return result;
  }
}
