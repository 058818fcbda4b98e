/*
 * Delivers device locations through the platform LocationManager on devices without Google Play
 * services, publishing each fix the same way as the fused-API service: into the "locationInfo"
 * accumulator and as an event. registerUpdates subscribes this object to both the network and GPS
 * providers, and onLocationChanged handles whichever reports first. Unless updateType is ALWAYS,
 * that first fix removes every subscription. getLastLocation reads the cached fix of whichever
 * enabled provider the platform rates best.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import accumulator.CompositeAccumulator;
import accumulator.DataAccumulatorManager;
import accumulator.LeafAccumulator;
import app.event.EventCenter;

import com.sollevel.events.OMLocationEvent;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;

/**
 * Support devices that don't have Google Play services
 */
class LegacyLocationService extends BaseLocationService implements LocationListener
{
    private static final String TAG = "OM.LegacyLocationService";

    /**
     Constructor
     @param context context
     */
    public LegacyLocationService(Context context)
    {
        super(context);
    }       
    
    private void publishLocationInfo()
    {
        CompositeAccumulator locationInfo = new CompositeAccumulator("locationInfo");
        LeafAccumulator latitude = new LeafAccumulator("latitude", this.latitude);

        locationInfo.addLeafAccumulator(latitude);
        LeafAccumulator longitude = new LeafAccumulator("longitude", this.longitude);

        locationInfo.addLeafAccumulator(longitude);
        LeafAccumulator locationSouce = new LeafAccumulator("locationSource", this.provider);

        locationInfo.addLeafAccumulator(locationSouce);
        DataAccumulatorManager mgr = DataAccumulatorManager.getInstance();

        mgr.replaceAccumulator("locationInfo", locationInfo);
    }     
    
    public String getBestProvider()
    {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAccuracy(Criteria.NO_REQUIREMENT); 
        // With no power or accuracy requirement and enabled providers only, this returns null when
        // no provider is enabled.
        String mProvider = locationManager.getBestProvider(criteria, true); 

        Logger.info(TAG,"getBestProvider() = " + mProvider);
        return mProvider;
    }

    @Override
    public Location getLastLocation()
    {   
        String mProvider = getBestProvider();

        if(mProvider != null)
        {
            try
            {
                // May be null if that provider has no cached fix; an exception is logged and also
                // gives null.
                return locationManager.getLastKnownLocation(mProvider);
            }
            catch(Exception ex)
            {  
                Logger.info(TAG,"getLastLocation " + ex.getMessage());
            }
        } 
        return null;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Fields absent from the fix keep their values from an earlier fix, so a single event can
        // mix readings from two providers.
        locationRetrievalTime = System.currentTimeMillis();
        getLat(location);
        getLong(location);
        getProvider(location);
        setAccuracy(location);
        getElapsedRealTimeNanos(location);
        getAltitude(location);
        getBearing(location);
        getSpeed(location);
        
        publishLocationInfo();

        EventCenter.getInstance().broadcast(new OMLocationEvent(latitude, longitude, provider, 
                locationRetrievalTime, accuracy, elapsedRealtimeNanos, altitude, bearing, speed));

        Logger.infoFiltered(1, TAG, "onLocationChanged, Latitude:", CoreUtil.addEncDelimiter(latitude), ", Longitude: ",
                    CoreUtil.addEncDelimiter(longitude), ", mProvider: ", provider);
        
        // Removing the listener stops both providers at once, so a one-time request ends after
        // whichever provider answers first.
        if(updateType != EnumUpdateType.ALWAYS)
            unregisterUpdates();
    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void registerUpdates(boolean oneTimeReq)
    {
        if(updateType != EnumUpdateType.ALWAYS)
            setUpdateType(oneTimeReq);
       
        try
        {
            Logger.info(TAG,"registerUpdates.");
            // Both providers use interval as the minimum time and smallestDisplacement as the
            // minimum distance; fastestInterval and priority play no part on this path.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, smallestDisplacement, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, smallestDisplacement, this);
        } catch(Exception e) 
        {
            // A failure on the network request skips the GPS request, since both sit in one try.
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterUpdates()
    {
        try
        {
            // Removes this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
            Logger.info(TAG,"removeUpdates.");
        } catch(Exception e)
        {
            Logger.error(TAG, e.getMessage());
        }
    }
}
