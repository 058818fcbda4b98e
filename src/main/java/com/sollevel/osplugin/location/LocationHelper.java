package com.sollevel.osplugin.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import accumulator.CompositeAccumulator;
import accumulator.DataAccumulatorManager;
import accumulator.LeafAccumulator;
import app.event.EventCenter;
import app.permission.PermissionManager;
import app.permission.PermissionResponseCallback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sollevel.constants.EnumLocationPriority;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;

/**
 * class to handle location service abstraction. this class runs on its own thread to get location updates from provider
 * so as to not to block client requests due to long operation lock up such as waiting for GPS for a fix.
 */
public class LocationHelper
{
    private static final String TAG = "OM.LocationHelper";

    private static final int MSG_LOCATION_CONNECT = 1;
    private static final int MSG_LOCATION_REGISTER = 2;
    private static final int MSG_LOCATION_UNREGISTER = 3;

    // most recent location younger than this (ms) is reused instead of requesting a new one
    private static final long RECENT_LOCATION_THRESHOLD = 120000L;

    private static LocationHelper instance;
    
    private Context context;
    
    // location service: play service or legacy
    private BaseLocationService locationService; 
    private PermissionCallback legacyService; 
    
    /**
     * Static and started once in the static block, so all location work runs serially on a single
     * looper thread.
     */
    private static HandlerThread handlerThread = new HandlerThread("OM.Location_handler");
    
    private Handler handler;
    
    static
    { 
        // keep thread running, start it once
        try
        {
            handlerThread.start();
        } 
        catch(Exception ex)
        {
            Logger.error(TAG,"Exception: ", ex.getMessage());
        }
    }
    
    private LocationHelper(Context context)
    {
        this.context = context;
        
        // Each message runs on the handler thread, so slow provider calls never block callers of
        // register or unregister.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                    case MSG_LOCATION_CONNECT:
                   
                        try
                        {
                            locationService.connect();
                        } 
                        catch(Exception ex)
                        {
                            Logger.error(TAG,ex.getMessage());
                        }
                        break;
                    case MSG_LOCATION_REGISTER:
                        
                        Logger.info(TAG,"register");
                        
                        try
                        {
                            // The message object must be a Boolean; anything else throws and is
                            // only logged.
                            Boolean oneTime = (boolean)msg.obj;
                            locationService.registerUpdates(oneTime);
                        } 
                        catch(Exception ex)
                        {
                           Logger.error(TAG,ex.getMessage());
                        }
                        break;
                    case MSG_LOCATION_UNREGISTER:
                        
                        Logger.info(TAG,"unregister");
                        
                        try
                        {
                            locationService.unregisterUpdates();
                        } 
                        catch(Exception ex)
                        {
                            Logger.error(TAG,ex.getMessage());
                        }
                        break;
                    default: Logger.error(TAG,"received:",msg.what); break;
                }
            }
        };

        if(isGooglePlayAvailable(context))
        {
            locationService = new GooglePlayLocationService(context);
            // Connection is queued before any register message, and the handler runs messages in
            // order.
            handler.sendEmptyMessage(MSG_LOCATION_CONNECT);
        }
        else 
            locationService = new LegacyLocationService(context);      
    }
    
    private void broadcastLocation(String latitude, String longtitude, String provider)
    {
        CompositeAccumulator locationInfo = new CompositeAccumulator("locationInfo");
        LeafAccumulator latitudeDA = new LeafAccumulator("latitude",
                latitude);
        locationInfo.addLeafAccumulator(latitudeDA);
        LeafAccumulator longitudeDA = new LeafAccumulator("longitude",
                longtitude);
        locationInfo.addLeafAccumulator(longitudeDA);
        LeafAccumulator locationSouceDA = new LeafAccumulator("locationSource",
                provider);
        locationInfo.addLeafAccumulator(locationSouceDA);
        DataAccumulatorManager mgr = DataAccumulatorManager.getInstance();
        mgr.replaceAccumulator("locationInfo", locationInfo);
    }
    
    private boolean isGooglePlayAvailable(Context context)
    {
        switch(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context))
        {
            case ConnectionResult.SUCCESS: return true;
            default: { Logger.info(TAG,"play services not available"); return false; }
        }        
    }
    
    /**
     singleton provider   
     @param context context
     @return LocationHelper instance
     */
    public static LocationHelper getInstance(Context context)
    {
        if(instance == null)
            instance = new LocationHelper(context);

        return instance;
    }
    
    /**
     get last known location
     @return location object
     */
    public Location getLastLocation()
    {   
        try
        {
            return locationService.getLastLocation();
        } 
        catch(Exception e)
        {
            Logger.error(TAG,e.getMessage());
            return null;
        }
    }
    
    /**
     * get location fix
     * @param bOneTime true to get one time request; false rcv continuous location udpates
     * @param bForceNewLocation true to always request a new location instead of reusing a recent one
     */
    public void register(boolean bOneTime, boolean bForceNewLocation)
    {
        PermissionManager permissionMgr = PermissionManager.getInstance(context);
        if(permissionMgr.hasLocationPermission())
        {
            // has permission, get the location
            long recentLocTime = locationService.getLocationRetrievalTime();

            // A retrieval time of 0 (never fetched) gives a huge difference, so the first call
            // always registers.
            long timeDiff = System.currentTimeMillis()-recentLocTime;

            // A fix younger than 120000 ms (two minutes) is rebroadcast instead of waking a
            // provider, unless forced.
            if ((timeDiff <= RECENT_LOCATION_THRESHOLD) && !bForceNewLocation )
            {
                //use the most recent location
                //Here we need to send the location in the LocationEvent.
                String latitude = locationService.latitude;
                String longitude = locationService.longitude;
                String provider = locationService.provider;
                float accuracy = locationService.accuracy;
                long elapsedRealtimeNanos = locationService.elapsedRealtimeNanos;
                double altitude = locationService.altitude;
                float bearing = locationService.bearing;
                float speed = locationService.speed;
                broadcastLocation(latitude, longitude, provider);

                Logger.infoFiltered(1,TAG,String.format("Sending last known location : Lat:%s, Long:%s, Provider:%s",CoreUtil.addEncDelimiter(latitude),CoreUtil.addEncDelimiter(longitude),provider));

                // Rebroadcasts the original retrieval time, so listeners can see the fix's real
                // age.
                EventCenter.getInstance().broadcast(new OMLocationEvent(latitude, longitude, provider, 
                        recentLocTime, accuracy, elapsedRealtimeNanos, altitude, bearing, speed));
            }
            else
            { 
                //do regular registration 

                Message msg = Message.obtain(handler, MSG_LOCATION_REGISTER, bOneTime);
                handler.sendMessage(msg);
            }   
        }
        else if(legacyService == null)
        {
            // create location permission callback
            legacyService = new PermissionCallback();
        }  
    }
    
    /**
     set upper limit to how fast your app will receive updates (in miliseconds)    
     @param fastestInterval fastestInterval
     */
    public void setFastestInterval(long fastestInterval)
    {
        locationService.setFastestInterval(fastestInterval);
    }    
    
    /**
     set desired interval for location updates (in miliseconds)    
     @param interval interval
     */
    public void setInterval(long interval)
    {
        locationService.setInterval(interval);
    }
    
    /**
     set location request priority   
     @param priority priority
     */
    public void setPriority(EnumLocationPriority priority)
    {
        int pri = LocationUtil.getLocationPriority(priority);
        locationService.setPriority(pri);
    }  
    
    /**
     Sets the minimum displacement between location updates in meters  
     @param displacement displacement
     */
    public void setSmallestDisplacement(float displacement)
    {
        locationService.setSmallDisplacement(displacement);
    }
       
    /**
     deregister with native platform to avoid location event callback
     */
    public void unregister()
    {
        Logger.info(TAG,"unregister");
        handler.sendEmptyMessage(MSG_LOCATION_UNREGISTER);
    }
    
    private class PermissionCallback implements PermissionResponseCallback
    {
        @Override
        public void onPermissionResponse(String permission, int code)
        {
            // Only a grant of fine location triggers registration; coarse-only grants are ignored
            // here.
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && code == PackageManager.PERMISSION_GRANTED)
            { 
                register(true, false);
            }            
        }
    }
}
