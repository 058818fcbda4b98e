package com.sollevel.osplugin;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sollevel.util.Logger;

/**
 *  Wifi intents helper class, registers the wifi broadcast receivers
 *
 */
class OSReceiverRegistry extends IntentHelper
{
    private static String  TAG = "OM.WifiIntentHelper";
    private HandlerThread handlerThread = null;
    private Handler      handler =  null;
    private static OSReceiverRegistry instance = null;
    
    private OSReceiverRegistry()
    {
        // start a handler to process broadcast receivers
        startHandlerThread();
    }
    
    /**
     * Every receiver registered here is handed this thread's handler, so their onReceive calls run
     * one after another on this background thread, away from the main thread.
     */
    private void startHandlerThread()
    {
        handlerThread = new HandlerThread("OM.Wifi_BroadcastReceiver");
        handlerThread.start();
        // getLooper blocks until the started thread has its looper ready, so the Handler is never
        // built on a null looper.
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }
    /**
     * OSReceiverRegistry
     *
     * Instantiates the singleton instance of OSReceiverRegistry
     *
     * @return the singleton instance of OSReceiverRegistry
     */
    public static OSReceiverRegistry getInstance()
    {
        // Created lazily, and the first call also starts the background handler thread that lives
        // as long as the singleton.
        if (instance == null)
        {
            instance = new OSReceiverRegistry();
        }
        return instance;
    }

    /**
     *  This method register the Wifi Network Change Receiver, which notifies the changes in network state
     *
     * @param context <code>Context</code>
     * @param receiver <code>OSWifiNetworkChangeReceiver</code>
     */

    void register(Context context, OSWifiNetworkChangeReceiver receiver)
    {
        // Each register overload does nothing except log when the receiver is already registered,
        // so callers may call it repeatedly without duplicate registrations.
        if (isReceiverRegistered(receiver)) {
            Logger.d(TAG, "network change intent already registered");
            return;
        }

        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // register it with handler
        registerReceiverWithHandler(context, receiver, filter, handler);
    }

    /**
     *  This method register the Wifi State Change Receiver, which notifies when wifi state changes
     *
     * @param context <code>Context</code>
     * @param receiver <code>OSWifiStateChangeReceiver</code>
     */
    void register(Context context, OSWifiStateChangeReceiver receiver)
    {
        if (isReceiverRegistered(receiver)) {
            Logger.d(TAG, "wifi state change intent already registered");
            return;
        }

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // register it with handler
        registerReceiverWithHandler(context, receiver, filter, handler);
    }

     /**
     * This method register the Rssi Change Receiver, which notifies when RSSI changes
     *
     * @param context <code>Context</code>
     * @param receiver <code>OSRssiChangeReceiver</code>
     */

    void register(Context context, OSRssiChangeReceiver receiver)
    {
        if (isReceiverRegistered(receiver)) {
            Logger.d(TAG, "RSSI intent already registered");
            return;
        }

        // This literal is the value of WifiManager.RSSI_CHANGED_ACTION.
        IntentFilter filter = new IntentFilter("android.net.wifi.RSSI_CHANGED");
        // register it with a handler
        registerReceiverWithHandler(context, receiver, filter, handler);
    }

    /**
     * This registers for the Wifi scan receiver
     * @param context - Context
     * @param receiver - Wifi scan receiver
     */
    void register(Context context, OSWifiScanReceiver receiver)
    {
        if (isReceiverRegistered(receiver)) {
            Logger.info(TAG, "scan result intent already registered");
            return;
        }

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // register it with handler
        registerReceiverWithHandler(context, receiver, filter, handler);
    }

    /**
     * This method registers the receiver for Wifi Supplicant Connection changes
     *
     * @param context <code>Context</code>
     * @param receiver <code>OSWifiBssReceiver</code>
     */
    void register(Context context, OSWifiBssReceiver receiver)
    {
		if (isReceiverRegistered(receiver)) {
            Logger.d(TAG, "supplicant connection intent already registered");
            return;
        }

	    IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // register it with handler
        registerReceiverWithHandler(context, receiver, filter, handler);
    }

   /**
     *  This method registers the Wifi Supplicant State Receiver, which notifies when the supplicant state changes
     *
     * @param context <code>Context</code>
     * @param receiver <code>OSWifiSupplicantReceiver</code>
     */

    void register(Context context, OSWifiSupplicantReceiver receiver)
    {
        if (isReceiverRegistered(receiver))
        {
            Logger.d(TAG, "supplicant state intent already registered");
            return;
        }

        IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // register it with a handler
        registerReceiverWithHandler(context, receiver, filter, handler);
    }
}
