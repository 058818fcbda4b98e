/*
 * Map marker that wraps either a cluster or a single hotspot. Its position comes from the cluster
 * when one was given, otherwise from the hotspot.
 */
package com.weldezo.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ClusterMapItem implements ClusterItem {
  private Cluster cluster;
  private Hotspot hotspot;

  public ClusterMapItem (Cluster cluster) {
    this.cluster = cluster;
    // For a cluster this is its first hotspot, possibly null, which getSSID then reports as an
    // empty string.
    this.hotspot = cluster.getHotspot();
  }

  public ClusterMapItem(Hotspot hotspot) {
    this.hotspot = hotspot;
  }

  public Hotspot getHotspot() {
    return hotspot;
  }

  @Override
  public LatLng getPosition() {

    return cluster != null ? cluster.getPosition() : hotspot.getPosition();
  }

  public String getSSID() {
    return hotspot != null ? hotspot.getSSID() : "";
  }
}
