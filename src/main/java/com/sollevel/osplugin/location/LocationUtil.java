package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;
import com.sollevel.constants.EnumLocationPriority;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.OSInitializer;
import ch.hsr.geohash.GeoHash;
import ch.hsr.geohash.WGS84Point;
import com.sollevel.util.StringUtils;

/**
 util class for location service general purpose processing
 */
public class LocationUtil
{
    private static final String LOCATION_LOG = "SMC.LocationUtil";

    private static LocationManager locationManager;
    
    private static boolean isGpsEnabled(Context context)
    { 
        // The manager is cached on first use; a null result is retried on the next call.
        if (locationManager == null)
            locationManager = OSInitializer.getInstance(context).getLocationManagerInstance();

        return (locationManager != null) ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
    }
    
    private static boolean isNetworkEnabled(Context context)
    {
        if (locationManager == null)
            locationManager = OSInitializer.getInstance(context).getLocationManagerInstance();

        return (locationManager != null) ? locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
    }

    /**
     * @param lat1 the 1st GPS location in latitude value
     * @param lng1 the 1st GPS location in longitude value
     * @param lat2 the 2nd GPS location in latitude value
     * @param lng2 the 2nd GPS location in longitude value
     * @return the distance in meters(m) between two locations
     */
    public static double distFrom(double lat1, double lng1, double lat2, double lng2)
    {
        // Haversine formula; for two points 1 degree of latitude apart on one meridian this gives
        // about 111319 m.
        double latDiff = Math.toRadians(lat2 - lat1);
        double lgnDiff = Math.toRadians(lng2 - lng1);

        double a = Math.pow(Math.sin(latDiff / 2), 2)
                + Math.pow(Math.sin(lgnDiff / 2), 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));

        // c is the central angle in radians, so the distance scales linearly with the radius.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // earth radius in meters
        double distanceMeters = c * 6.378137E06;
        return distanceMeters;
    }
    
    /**
     convert location priority locally understandable type to play service type
     @param priority priority
     @return return priority by play service recoganized type
     */
    public static int getLocationPriority(EnumLocationPriority priority)
    {
        int pri;
        switch(priority)
        {
            case PRIORITY_HIGH_ACCURACY: 
                pri = LocationRequest.PRIORITY_HIGH_ACCURACY; 
                break;
            case PRIORITY_BALANCED_POWER_ACCURACY: 
                pri = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY; 
                break;
            // Any priority other than the two named ones, including low power, maps to no-power.
            default:
                pri = LocationRequest.PRIORITY_NO_POWER; 
                break;
        } 
        
        return pri;
    }  
    
    public static boolean isAnyProviderEnabled(final Context context)
    {
        // Short-circuits, so the network provider is not queried when GPS is enabled.
        return isGpsEnabled(context) || isNetworkEnabled(context);
    }
    
    /**
     check to if location is within vicinity (based on given current lat/lang and 
     given destination location in geohash) by certain radius
     @param myCurrLoc my current location
     @param destLoc destination location
     @param vincinityRadiusDalt the radius range measured in meters(m) value from osp node
     @param vincinityRadiusDflt the radius default value in meters(m), if the value if not provided from osp node
     @return true if within the area of vicinity; false otherwise
     */
    public static boolean isWithinVicinity(Location myCurrLoc, String destLoc, double vincinityRadiusDalt, double vincinityRadiusDflt)
    {
        boolean vicinity = false;
        
        double radius = vincinityRadiusDalt;

        // -1 is the sentinel for a radius not supplied by the server; any other value, even
        // negative, is used as given.
        if (radius == -1.0)
            radius = vincinityRadiusDflt;  //if osp key/value is not sent set the radius to default

        try
        {           
            // A null location or empty geohash returns false rather than throwing.
            if (myCurrLoc != null && !StringUtils.isNullOrEmpty(destLoc))
            {
                // A malformed geohash throws, is logged and yields false.
                GeoHash combinedGeoHash = GeoHash.fromGeohashString(destLoc);
                WGS84Point combinedCoords = combinedGeoHash.getPoint();
                
                double diff = LocationUtil.distFrom(myCurrLoc.getLatitude(),
                        myCurrLoc.getLongitude(), combinedCoords.getLatitude(),
                        combinedCoords.getLongitude());

                // The boundary counts as inside: a distance equal to the radius returns true.
                vicinity = (diff <= radius);
            }
        }
        catch (Exception e)
        {
            ConnectionLog.error(LOCATION_LOG, e.getMessage());
        }
        return vicinity;
    }
    
}
