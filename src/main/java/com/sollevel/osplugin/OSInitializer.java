/*
 * Sets up the plugin's system listeners once per process and caches the system services they use.
 * The first getInstance call runs the constructor, which starts a location registration, creates
 * the connectivity, device and location-request receivers, registers the broadcast receivers
 * through DeviceIntentHelper, and subscribes the location-request receiver to the event center.
 * Wi-Fi receivers are handled apart from these: registerWifiIntents registers them through
 * OSReceiverRegistry, and unregisterWifiIntents removes them through IntentHelper. The context
 * passed to the first call is kept for the life of the instance, and later calls ignore their
 * argument.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.battery.OSBatteryReceiver;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.osplugin.location.OSLocationProviderChangedReceiver;
import com.sollevel.util.Logger;

import app.event.EventCenter;

public class OSInitializer
{
    /**
     * Context from the first getInstance call; every registration and service lookup in this class
     * uses it.
     */
    private Context context;
    
    private OSReceiverRegistry receiverRegistry;
    private DeviceIntentHelper deviceIntentHelper;
    private static String TAG = "OM.Initializer";
    /**
     * The one shared initializer, created by the first getInstance call.
     */
    private static OSInitializer instance = null;

    /**
     * Each receiver is created once, either in the constructor or lazily by its register method,
     * and then reused, so repeated registration sees the same object and IntentHelper can
     * recognise it.
     */
    private OMLocationRequestReceiver locationRequestReceiver = null;
    private OSConnectionReceiver connectivityReceiver = null;
    private OSScreenReceiver screenReceiver = null;
    private OSShutdownReceiver shutdownReceiver = null;
    private OSLocaleChangeReceiver localeReceiver = null;
    private OSUserSwitchReceiver userSwitchReceiver = null;
    private OSWifiStateChangeReceiver wifiStateReceiver = null;
    private OSWifiNetworkChangeReceiver wifiNetworkReceiver = null;
    private OSWifiScanReceiver wifiScanReceiver = null;
    private OSWifiBssReceiver wifiBssReceiver = null;
    private OSWifiSupplicantReceiver wifiSupplicantReceiver = null;
    private OSRssiChangeReceiver rssiReceiver = null;
    private OSBatteryReceiver batteryReceiver = null;
    private OSLocationProviderChangedReceiver locationProviderReceiver = null;
    /**
     * Services are cached in static fields after the first non-null lookup; a null result is not
     * kept, so the next call looks the service up again.
     */
    private static ConnectivityManager connectivityManager = null;
    private static LocationManager locationManager = null;
    private static WifiManager wifiManager = null;
    /**
     * True only after every register call in registerWifiIntents has returned without an
     * exception; it becomes false after unregisterWifiIntents runs without one.
     */
    private boolean wifiIntentsRegistered = false;

    private void registerLocationRequestReceiver(Context context)
    {
        if (locationRequestReceiver == null)
            locationRequestReceiver = new OMLocationRequestReceiver(context);
        // Lets OMLocationRequestEvent broadcasts reach the receiver, which then reconfigures
        // LocationHelper.
        EventCenter.getInstance().subscribe(OMLocationRequestEvent.class, locationRequestReceiver);
    }

    private void registerConnectionReceiver()
    {
        if (connectivityReceiver == null)
            connectivityReceiver = new OSConnectionReceiver();
        // DeviceIntentHelper skips this if the same receiver object is already registered.
        deviceIntentHelper.registerConnectivityReceiver(context, connectivityReceiver);
    }

    private OSInitializer(Context necessaryContext)
    {
        // This must be set before the register helpers below run, because they read the field
        // rather than a parameter.
        context = necessaryContext;

        receiverRegistry = OSReceiverRegistry.getInstance();
        deviceIntentHelper = DeviceIntentHelper.getInstance();
        
        LocationHelper locationHelper = LocationHelper.getInstance(context);
        // Asks for one location update at startup without forcing it; the arguments have the same
        // meaning as monoUpdate and forceUpdate in OMLocationRequestReceiver.
        locationHelper.register(true, false);

        // Setup receivers so that when broadcasts happen, they'll notify the application
        connectivityReceiver = new OSConnectionReceiver();
        screenReceiver = new OSScreenReceiver();
        userSwitchReceiver = new OSUserSwitchReceiver();
        localeReceiver = new OSLocaleChangeReceiver();
        shutdownReceiver = new OSShutdownReceiver();
        // Built here with the constructor's context, so registerLocationRequestReceiver reuses
        // this object instead of creating another.
        locationRequestReceiver = new OMLocationRequestReceiver(context);
        batteryReceiver = new OSBatteryReceiver(false);
        locationProviderReceiver = new OSLocationProviderChangedReceiver();

        // Connectivity is registered first, then the device receivers, then the event-center
        // subscription.
        registerConnectionReceiver();
        registerDeviceReceivers();
        registerLocationRequestReceiver(context);
    }

    public static OSInitializer getInstance(Context context)
    {
        // Only the first call builds the instance; the context passed to any later call is
        // ignored.
        if (instance == null)
            instance = new OSInitializer(context);
        return instance;
    }

    /*
     * Receivers for dealing with device-specific events 
     */    
    private void registerDeviceReceivers()
    {
        // Each of these calls is skipped with a log if the same receiver object is already
        // registered.
        deviceIntentHelper.registerScreenReceiver(context, screenReceiver);
        deviceIntentHelper.registerUserSwitchReceiver(context, userSwitchReceiver);
        deviceIntentHelper.registerLocaleReceiver(context, localeReceiver);
        deviceIntentHelper.registerShutdownReceiver(context, shutdownReceiver);
        deviceIntentHelper.registerBatteryReceiver(context, batteryReceiver);
        deviceIntentHelper.registerLocationProviderReceiver(context, locationProviderReceiver);
    }
    
    /*
     * Returns the connectivity manager instance.
     */
    ConnectivityManager getConnectivityManager(Context context)
    {
        // If the lookup returns null, that null goes to the caller and the next call tries again.
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        return connectivityManager;
    }

    /*
     * Register for network change events
     */
    void registerWifiNetworkReceiver()
    {
        if (wifiNetworkReceiver == null)
            wifiNetworkReceiver = new OSWifiNetworkChangeReceiver();
        // Registration goes through OSReceiverRegistry instead of DeviceIntentHelper. The receiver
        // object is kept so that unregisterWifiIntents can pass the same object to IntentHelper.
        receiverRegistry.register(context, wifiNetworkReceiver);
    }

    public boolean areWifiIntentsRegistered()
    {
        return wifiIntentsRegistered;
    }

    /*
     * Register for RSSI change events
     */
    void registerRssiReceiver()
    {
    	if(rssiReceiver == null)
    	    rssiReceiver = new OSRssiChangeReceiver();	
    	receiverRegistry.register(context, rssiReceiver);
    }

    /*
     * Register for supplicant events
     */
    void registerWifiSupplicantReceiver()
    {
        if (wifiSupplicantReceiver == null)
            wifiSupplicantReceiver = new OSWifiSupplicantReceiver();
        receiverRegistry.register(context, wifiSupplicantReceiver);
    }

    /*
     * Register for bss change events
     */
    void registerWifiBssReceiver()
    {
        if (wifiBssReceiver == null)
            wifiBssReceiver = new OSWifiBssReceiver();
        receiverRegistry.register(context, wifiBssReceiver);
    }

    /*
     * Register for wifi scan result events
     */ 
    void registerWifiScanReceiver()
    {
        if (wifiScanReceiver == null)
            wifiScanReceiver = new OSWifiScanReceiver();
        receiverRegistry.register(context, wifiScanReceiver);
    }

    /*
     * Register for wifi state change events
     */
    void registerWifiStateReceiver()
    {
        if (wifiStateReceiver == null)
            wifiStateReceiver = new OSWifiStateChangeReceiver();
        receiverRegistry.register(context, wifiStateReceiver);
    }
    
    public LocationManager getLocationManagerInstance()
    {
        if (locationManager == null)
        {
            // Uses the stored context, not one passed in; a missing service is logged and null is
            // returned.
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null)
                Logger.e(TAG,"LocationManager service doesnt exist");
        }   
        
        return locationManager;
    }
    
    public WifiManager getWifiManagerInstance()
    {
        if (wifiManager == null)
        {
            // Same lazy lookup as the location manager, on the stored context, with a log when the
            // service is missing.
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
                Logger.e(TAG,"wifi service doesnt exist");
        }

        return wifiManager;
    }

    /**
     * Starts listening to Wi-Fi events.
     */
    public void registerWifiIntents()
    {
        Logger.i(TAG, new Object[]{"registering for wifi events"});
        // If any register call throws, the earlier ones stay registered, the later ones are
        // skipped, and the flag keeps its previous value.
        try
        {
            registerWifiStateReceiver();
            registerWifiScanReceiver();
            registerWifiNetworkReceiver();
        	registerRssiReceiver();
            registerWifiSupplicantReceiver();
            registerWifiBssReceiver();
            wifiIntentsRegistered = true;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * Stops listening to Wi-Fi events.
     */
    public void unregisterWifiIntents()
    {
        Logger.i(TAG, new Object[]{"unregistering from wifi events"});
        try
        {
            // The first call that throws, such as one for a receiver the system does not know,
            // stops the remaining calls and leaves the flag unchanged.
            IntentHelper.unregisterReceiver(context, wifiNetworkReceiver);
            IntentHelper.unregisterReceiver(context, wifiSupplicantReceiver);
            IntentHelper.unregisterReceiver(context, wifiBssReceiver);
            IntentHelper.unregisterReceiver(context, wifiStateReceiver);
            IntentHelper.unregisterReceiver(context, rssiReceiver);
            wifiIntentsRegistered = false;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception:", e.getMessage());
        }
    }
}
