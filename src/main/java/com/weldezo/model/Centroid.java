/*
 * Latitude and longitude pair filled from the JSON fields Latitude and Longitude, and compared by
 * value.
 */
package com.weldezo.model;

import com.google.gson.annotations.SerializedName;

public class Centroid {
  @SerializedName("Latitude")
  private double latitude;

  @SerializedName("Longitude")
  private double longitude;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o != null && Centroid.class == o.getClass()) {
      Centroid centroid = (Centroid) o;
      // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which stays
      // consistent with the bit-based hashCode.
      return ! ( Double.compare(centroid.latitude, latitude) != 0
                || Double.compare(centroid.longitude, longitude) != 0 );
    }
    return false;
  }
  public double getLatitude() {
    return latitude;
  }
  public double getLongitude() {
    return longitude;
  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    temp = Double.doubleToLongBits(latitude);
    // Each double folds its 64 bits into an int by XORing the two halves; the latitude part is
    // multiplied by 31 before the longitude part is added.
    result = (int) (temp ^ temp >>> 32);
    temp = Double.doubleToLongBits(longitude);
    result = result*31 + (int)(temp ^ temp >>> 32);
    return result;
  }
}
