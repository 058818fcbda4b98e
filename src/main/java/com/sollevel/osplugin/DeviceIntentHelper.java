/*
 * Registers each kind of device broadcast receiver with the system, building the intent filter for
 * that receiver's actions and handing registration and bookkeeping to the static methods inherited
 * from IntentHelper. One lazily created instance is shared. Every register method first asks
 * IntentHelper whether that receiver object is already recorded as registered, and if so it only
 * logs and returns. Calling a method twice with the same object therefore registers it once, but a
 * second object of the same receiver type is not treated as a duplicate.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.sollevel.osplugin.battery.OSBatteryReceiver;
import com.sollevel.osplugin.location.OSLocationProviderChangedReceiver;
import com.sollevel.util.Logger;

class DeviceIntentHelper extends IntentHelper
{
    private static String TAG4 = "OM.DeviceIntentHelper";
    /**
     * Holds the one shared helper; it stays null until getInstance is first called.
     */
    private static DeviceIntentHelper instance = null;

    private DeviceIntentHelper () {   }

    /**
     * Returns the shared helper and creates it on first use; the constructor is private, so this
     * is the only way to get one.
     */
    public static DeviceIntentHelper getInstance()
    {
        if (instance == null)
            instance = new DeviceIntentHelper();
        return instance;
    }

    void registerLocaleReceiver(Context context, OSLocaleChangeReceiver localeReceiver)
    {
        /* Locale change intent */
        if (IntentHelper.isReceiverRegistered(localeReceiver))
            Logger.i(TAG4, new Object[]{"locale intent already registered"});
        else
        {
            // Only the locale-changed action is routed to this receiver, so a single-action filter
            // built from the constructor is enough.
            IntentHelper.registerReceiver(context, localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
    }

    void registerUserSwitchReceiver(Context context, OSUserSwitchReceiver userSwitchReceiver)
    {
        /* User switch intent */
        if (IntentHelper.isReceiverRegistered(userSwitchReceiver))
            Logger.i(TAG4, new Object[]{"user intent already registered"});
        else
        {
            // Background and foreground user switches go to the same receiver, which has to tell
            // them apart by the intent's action.
            IntentFilter filters = new IntentFilter();
            filters.addAction(Intent.ACTION_USER_BACKGROUND);
            filters.addAction(Intent.ACTION_USER_FOREGROUND);
            IntentHelper.registerReceiver(context, userSwitchReceiver, filters);
        }
    }

    void registerBatteryReceiver(Context context, OSBatteryReceiver batteryReceiver)
    {
        /* Battery intent */
        if (IntentHelper.isReceiverRegistered(batteryReceiver))
            Logger.i(TAG4, new Object[]{"Battery intent already registered"});
        else
        {
            IntentFilter filters = new IntentFilter();

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering returns the last
            // battery intent and IntentHelper logs it as sticky; power-save-mode changes share the
            // same receiver.
            filters.addAction(Intent.ACTION_BATTERY_CHANGED);
            filters.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

            IntentHelper.registerReceiver(context, batteryReceiver, filters);
        }
    }

    void registerConnectivityReceiver(Context context, OSConnectionReceiver connectivityReceiver)
    {
        /* Connectivity intent */
        if (IntentHelper.isReceiverRegistered(connectivityReceiver))
            Logger.i(TAG4, new Object[]{"screen intent already registered"});
        else
        {
            IntentFilter filters = new IntentFilter();
            // CONNECTIVITY_ACTION is also sticky, which is why OSConnectionReceiver checks for the
            // copy delivered at registration time.
            filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            IntentHelper.registerReceiver(context, connectivityReceiver, filters);
        }
    }

    void registerScreenReceiver(Context context, OSScreenReceiver screenReceiver)
    {
        /* screen intent */
        if (IntentHelper.isReceiverRegistered(screenReceiver))
            Logger.i(TAG4, new Object[]{"screen intent already registered"});
        else
        {
            IntentFilter filters = new IntentFilter();

            // Screen on and screen off share one receiver, which tells them apart by action.
            filters.addAction(Intent.ACTION_SCREEN_ON);
            filters.addAction(Intent.ACTION_SCREEN_OFF);

            IntentHelper.registerReceiver(context, screenReceiver, filters);
        }
    }

    void registerShutdownReceiver(Context context, OSShutdownReceiver shutdownReceiver)
    {
        /* shutdown intent */
        if (IntentHelper.isReceiverRegistered(shutdownReceiver))
            Logger.i(TAG4, new Object[]{"shutdown intent already registered"});
        else
        {
            IntentFilter filters = new IntentFilter();
            // The receiver only hears the shutdown action.
            filters.addAction(Intent.ACTION_SHUTDOWN);
            IntentHelper.registerReceiver(context, shutdownReceiver, filters);
        }
    }

    void registerLocationProviderReceiver(Context context, OSLocationProviderChangedReceiver locationReceiver)
    {
        /* Location Provider intent */
        if (IntentHelper.isReceiverRegistered(locationReceiver))
            Logger.i(TAG4, new Object[]{"Location Provider intent already registered"});
        else
        {
            IntentFilter filter = new IntentFilter();
            // Location provider changes are the only action in this filter.
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            IntentHelper.registerReceiver(context, locationReceiver, filter);
        }
    }

}
