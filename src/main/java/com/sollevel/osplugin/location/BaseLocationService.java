package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

/**
 * abstract class to handle location service abstraction
 */
abstract class BaseLocationService
{
    /*
     location data structure temp storage
     */
    protected double altitude;
    /**
     * -1 marks that no location has supplied an accuracy yet; setAccuracy overwrites it only for a
     * non-null location.
     */
    protected float accuracy = -1.0F;
    protected long elapsedRealtimeNanos;
    //Location variables
    protected String latitude;
    protected String longitude;
    protected String provider;
    protected float bearing;
    protected float speed;
    protected LocationManager locationManager;

    /*
     Used to convey the setting of location update type
     */
    protected enum EnumUpdateType
    {
        NONE,
        MONO,
        ALWAYS
    }

    /**
     * Default fastest interval of 60000 ms (one minute); setFastestInterval falls back to this for
     * zero or negative input.
     */
    protected long fastestInterval = 60000L;
    /**
     * Default update interval of 1800000 ms (30 minutes); setInterval falls back to this for zero
     * or negative input.
     */
    protected long interval = 1800000L;

    /**
     * Smallest displacement required in meters
     */
    protected float smallestDisplacement = 0;

    /**
     * Passed as-is into the Play services location request; setPriority stores any value without
     * range checks.
     */
    protected int priority = 102;

    /**
     * NONE until a registration or connection sets MONO or ALWAYS; onConnected promotes NONE to
     * MONO.
     */
    protected EnumUpdateType updateType = EnumUpdateType.NONE;

    /**
     * timestamp of last successful location retrieval.
     */
    protected long locationRetrievalTime = 0; //In milliseconds

    /**
     Constructor
     @param context context
     */
    public BaseLocationService(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }    
    
    protected void connect(){}

    /**
     get altitude info from obtained location
     @param loc location
     */
    protected void getAltitude(Location loc)
    {
        // Altitude, bearing and speed keep their previous values when the new location lacks them,
        // so a fix can carry stale figures from an earlier one.
        if(loc != null && loc.hasAltitude())
            altitude = loc.getAltitude();
    }
    
    /**
     get bearing info from obtained location
     @param loc location
     */
    protected void getBearing(Location loc)
    { 
        if(loc != null && loc.hasBearing())
            bearing = loc.getBearing();
    }      
    
    protected void getElapsedRealTimeNanos(Location loc)
    {
        if(loc != null)
        {
            // Below API 18 the location has no elapsed-realtime clock, so wall-clock time in
            // milliseconds is stored instead of nanoseconds since boot.
            elapsedRealtimeNanos = (Build.VERSION.SDK_INT > 17)
                    ? loc.getElapsedRealtimeNanos() : loc.getTime();
        }
    }
  
    /**
     get the last known location
     @return location data structure
     */     
    public abstract Location getLastLocation();    
    
    protected void getLat(Location loc)
    {  
        //We want 5 decimals and Double values from the location are very big numbers so fromLoc rounding 
        //them and making them 5 decimal values
        if (loc != null)
        {
            // Rounds to 5 decimals, e.g. 37.1234567 becomes 3712345.67, rounds to 3712346, then
            // divides to 37.12346.
            double temp = Math.round(loc.getLatitude() * 100000);
            temp = temp / 100000;
            latitude = String.valueOf(temp);
        } 
        else
        {
            // A null location yields the string "0", not null, so consumers always get a parseable
            // value.
            latitude = String.valueOf(0);
        }
    }
    /**
     timestamp of last succesful location.
     @return location retrieval time
     */
    public long getLocationRetrievalTime()
    {
        return locationRetrievalTime;
    }

    protected void getLong(Location loc)
    {
        //We want 5 decimals and Double values from the location are very big numbers so fromLoc rounding 
        //them and making them 5 decimal values
        if (loc != null)
        {
            double temp = Math.round(loc.getLongitude() * 100000);
            temp = temp / 100000;
            longitude = String.valueOf(temp);
        } else
        {
            longitude = String.valueOf(0);
        }
    }  
    
    protected void getProvider(Location loc)
    {
        //Update the provider anyway considering the loc
        provider = (loc != null) ? loc.getProvider() : "unknown";
    }
     
    protected void getSpeed(Location loc)
    {
        if(loc != null && loc.hasSpeed())
            speed = loc.getSpeed();
    }

    /**
     register with native platform to get callback
     @param oneTimeReq true to get only one time update; false to get continuous location updates
     */
    public abstract void registerUpdates(boolean oneTimeReq);
    
    /**
     sets the default accuracy data
     @param loc location
     */
    protected void setAccuracy(Location loc)
    { 
        if(loc != null)
            accuracy = loc.getAccuracy();
    }
    
    public void setFastestInterval(long fastestInterval)
    {
        this.fastestInterval = (fastestInterval > 0) ? fastestInterval : 60000L;
    }       
    
    public void setInterval(long interval)
    {
        this.interval = (interval > 0) ? interval : 1800000L;
    }
    
    /**
     set location request priority   
     @param priority priority
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }   
    
    public void setSmallDisplacement(float smallDisplacement)
    {
        // Unlike the intervals, a zero or negative displacement is replaced with 100 metres rather
        // than the field's initial 0.
        this.smallestDisplacement = (smallDisplacement <= 0) ? 100 : smallDisplacement;
    }   
    
    public void setUpdateType(boolean oneTimeReq)
    {
        // Any call moves the type off NONE; callers guard so that ALWAYS is never downgraded to
        // MONO.
        updateType = (oneTimeReq) ? EnumUpdateType.MONO : EnumUpdateType.ALWAYS;
    }
    
    /**
     unregister from native platform callback
     */
    public abstract void unregisterUpdates();   
}
