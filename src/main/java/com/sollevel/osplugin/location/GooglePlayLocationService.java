/*
 * Delivers device locations through the Google Play fused location API and forwards each fix to
 * the shared "locationInfo" accumulator and the event center. Callers set intervals, priority and
 * displacement through the base setters, then call connect and registerUpdates. A request made
 * while the client is disconnected starts a connect, and onConnected then issues the request. Two
 * fields carry intent across that asynchronous connect: updateType decides whether a fix ends the
 * subscription, and updatesRemoved stops onConnected from subscribing again after an unregister
 * that arrived while disconnected.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import accumulator.CompositeAccumulator;
import accumulator.DataAccumulatorManager;
import accumulator.LeafAccumulator;
import app.event.EventCenter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.events.OMLocationConnFailedEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.location.geofence.GeofenceHelper;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;

/**
 * Google Play Service implementation
 */
class GooglePlayLocationService extends BaseLocationService implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    private String tag = "OM.GooglePlayLocationService";
    /**
     * Static, so every instance shares one client and each new construction replaces it for all of
     * them.
     */
    private static GoogleApiClient googleApiClient;
    /**
     * Set when unregisterUpdates runs while disconnected; onConnected checks it, and only
     * registerUpdates clears it.
     */
    private boolean updatesRemoved;
    private GeofenceHelper geofenceManager; 

    /**
     Constructor
     @param context context
     */
    GooglePlayLocationService(Context context)
    {
        super(context);

        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        
        geofenceManager = new GeofenceHelper(context);
    }
    
    private LocationRequest createLocationRequest()
    {
        LocationRequest locationReq = LocationRequest.create();
        
        // The base default of 0 leaves the API's own displacement setting in place;
        // setSmallDisplacement never stores a value at or below 0, because it turns such values
        // into 100 meters.
        if(smallestDisplacement > 0F)
            locationReq.setSmallestDisplacement(smallestDisplacement);   
        
        // With the base defaults this asks for a fix every 1800000 ms (30 minutes) but accepts one
        // as often as every 60000 ms (1 minute).
        locationReq.setInterval(interval)
                .setFastestInterval(fastestInterval)
                .setPriority(priority);
            
        return locationReq;
    }   
    
    /**
     * Replaces, rather than merges into, the accumulator named locationInfo, so only the latest
     * latitude, longitude and provider strings are kept.
     */
    private void publishLocationInfo()
    {
        CompositeAccumulator locationInfo = new CompositeAccumulator("locationInfo");
        LeafAccumulator latitude = new LeafAccumulator("latitude",
                this.latitude);
        locationInfo.addLeafAccumulator(latitude);
        LeafAccumulator longitude = new LeafAccumulator("longitude",
                this.longitude);
        locationInfo.addLeafAccumulator(longitude);
        LeafAccumulator locationSouce = new LeafAccumulator("locationSource",
                this.provider);
        locationInfo.addLeafAccumulator(locationSouce);
        DataAccumulatorManager mgr = DataAccumulatorManager.getInstance();
        mgr.replaceAccumulator("locationInfo", locationInfo);
    } 
    
    private void requestUpdates()
    {        
        try
        {
            if(isConnected())
            {
                Logger.info(tag, "registerUpdates.");
                LocationRequest locationReq = createLocationRequest();

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationReq, this);
                
            } else 
            {
                // The connect is asynchronous; onConnected calls back into requestUpdates once the
                // client connects, unless updatesRemoved was set meanwhile.
                Logger.error(tag, "LocationClient is NOT connected, registration failed. Try to re-connect it!");
                connect();
            }
        } 
        catch(SecurityException se)
        {
            Logger.error(tag,se.getMessage());        
        }
        catch(Exception ex)
        {
            Logger.error(tag,ex.getMessage());
        }
    }

    @Override
    public void connect()
    {
        try
        {
            googleApiClient.connect();
            Logger.info(tag,"connect");
        } 
        catch(Exception ex)
        {
            Logger.error(tag, ex.getMessage());
        }
    }

    @Override
    public Location getLastLocation()
    {
        try
        {
            if(isConnected())
                return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            // When disconnected this returns null at once; the connect only helps a later call.
            Logger.error(tag, "LocationClient is NOT connected, getLastLocation failed. Try to re-connect it!");
            connect();
        } 
        catch(SecurityException se)
        {
            Logger.error(tag,se.getMessage());
        }
        catch(Exception ex)
        {
            Logger.error(tag,ex.getMessage());
        }
        
        return null;
    }

    public boolean isConnected()
    {
        try
        {
            // Any exception from the client counts as not connected.
            return googleApiClient.isConnected();
        } 
        catch(Exception ex)
        {
            Logger.error(tag, ex.getMessage());
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {          
        Logger.debug(tag,"onConnected()");
        // A connect with no earlier registration leaves updateType at NONE; it becomes MONO so the
        // first fix ends the subscription.
        switch(updateType)
        {
            case MONO: 
            case ALWAYS: break;
            default:  updateType = EnumUpdateType.MONO; break;
        }

        if(updatesRemoved)
            return;

        requestUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult ret)
    {
        // Only broadcasts the failure result; no reconnect is attempted here.
        EventCenter.getInstance().broadcast(new OMLocationConnFailedEvent(ret));
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Logger.error(tag,"onConnectionSuspended() "+cause);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        locationRetrievalTime = System.currentTimeMillis();
        // Latitude 37.4219983 times 100000 rounds to 3742200, which gives the string "37.422"; a
        // null location yields "0" and provider "unknown", while the later helpers keep their old
        // values.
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

        Logger.infoFiltered(1, tag, "onLocationChanged, Latitude:", CoreUtil.addEncDelimiter(latitude), ", Longitude: ",
                    CoreUtil.addEncDelimiter(longitude), ", mProvider: ", provider);
        
        // unless continuous updates were requested, stop after one location
        if(updateType != EnumUpdateType.ALWAYS)
            unregisterUpdates();
    }

    @Override
    public void registerUpdates(boolean oneTimeReq)
    {  
        // Once updateType is ALWAYS, later one-time requests cannot change it back to MONO.
        if(updateType != EnumUpdateType.ALWAYS)
            setUpdateType(oneTimeReq);
        updatesRemoved = false;
        
        requestUpdates();
        // Geofencing is initialised on every registration, whether or not the request above
        // succeeded.
        geofenceManager.initGeofencing();
    }

    @Override
    public void unregisterUpdates()
    {
        try
        {
            if(isConnected())
            {
                Logger.info(tag,"removeUpdates.");    
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            } else 
            {
                Logger.error(tag,"LocationClient is NOT connected, removeUpdates failed. Try to re-connect it!");
                // Without this flag, the onConnected that follows the reconnect would request
                // again the updates being removed.
                updatesRemoved = true;
                connect();
            }
        } 
        catch(SecurityException se)
        {
            Logger.error(tag,se.getMessage());        
        }
        catch(Exception ex)
        {
            Logger.error(tag,ex.getMessage());
        }
    }
}
