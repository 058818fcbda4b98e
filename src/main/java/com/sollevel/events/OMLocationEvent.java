/*
 * Holds one location fix: latitude and longitude as strings, the provider, two time values,
 * accuracy, altitude, bearing and speed. All are set once in the constructor and exposed by
 * getters, with no setters.
 */
package com.sollevel.events;

public class OMLocationEvent extends OMEvent {

    /**
     * Coordinates are kept as strings in whatever format the sender produced; getLat and getLong
     * return them unparsed.
     */
    private String latitude;
    private String longitude;
    private String provider;
    /**
     * lastLocationTime and elapsedRealTime are two separate long time values, passed through
     * without conversion.
     */
    private long lastLocationTime;
    private float accuracy;
    private long elapsedRealTime;
    /**
     * Altitude alone is a double; accuracy, bearing and speed are floats, matching the
     * constructor's parameter types.
     */
    private double altitude;
    private float bearing;
    private float speed;

    public OMLocationEvent(String latitude,
                           String longitude,
                           String provider,
                           long lastLocationTime,
                           float accuracy,
                           long elapsedRealTime,
                           double altitude,
                           float bearing,
                           float speed) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
        this.lastLocationTime = lastLocationTime;
        this.accuracy = accuracy;
        this.elapsedRealTime = elapsedRealTime;
        this.altitude = altitude;
        this.bearing = bearing;
        this.speed = speed;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public long getElapsedRealTime() {
        return elapsedRealTime;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }


    public String getLat() {
        return this.latitude;
    }

    public String getLong() {
        return this.longitude;
    }

    public String getProvider() {
        return provider;
    }

    public float getSpeed() {
        return speed;
    }
}
