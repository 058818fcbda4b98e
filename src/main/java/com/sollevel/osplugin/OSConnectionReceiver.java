/*
 * Handles connectivity-change broadcasts by reading the active network from ConnectivityManager
 * and publishing two events: an app opt-out flag, and the connection state with the network type.
 * onReceive filters for CONNECTIVITY_ACTION and skips repeat deliveries of the sticky broadcast.
 * checkConnectivity then queries the network, and setAppOptOut and broadcastConnectivity send the
 * results. The last network type seen is kept per instance, so a later disconnect is reported with
 * the type that was in use before it.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.util.Logger;

import app.event.EventCenter;

/**
 * Processes the CONNECTIVITY_CHANGE intent.
 */
class OSConnectionReceiver extends OSEventReceiver
{
    private ConnectivityManager connectivityManager = null;
    /**
     * Starts as "unknown" and is updated each time an active network is found; DISCONNECTED events
     * reuse it.
     */
    private String lastNetworkType = "unknown";
    private static String TAG = "OM.OSConnectionReceiver";
    /**
     * This flag is static, so all instances share it: after any instance is constructed, the first
     * sticky connectivity intent is processed and later sticky copies are ignored.
     */
    private static boolean initialized;

    /*
     * Resets the flag used to skip repeated sticky connectivity intents.
     */
    public OSConnectionReceiver()
    {
        // A new receiver lets the next sticky delivery through, which is the copy the system hands
        // over when the receiver is registered.
        initialized = false;
    }
    
    /*
     * Checks the connectivity of the device.
     */
    private void checkConnectivity(Context context)
    {
        if (context == null)
        {
            Logger.e(TAG, "invalid context");
            return;
        }
        
        // Retrieve connectivity manager object
        ConnectivityManager connectivityManager = this.connectivityManager;
        // With no manager held by this instance, the one cached by OSInitializer is used; this
        // call also creates the initializer if it does not exist yet.
        if (connectivityManager == null)
            connectivityManager = OSInitializer.getInstance(context).getConnectivityManager(context);
        if (connectivityManager != null)
        {
            // Retrieve active network information
            NetworkInfo isConnected = connectivityManager.getActiveNetworkInfo();
            // No active network means no default network. It is reported as DISCONNECTED with the
            // previous type, and no opt-out event is sent in this case.
            if (isConnected == null)
            {
                Logger.i(TAG, new Object[] {"no default network available"});
                broadcastConnectivity(EnumConnectionState.DISCONNECTED, lastNetworkType);
            }
            else 
            {
                Logger.i(TAG, new Object[] {"NetworkInfo:", isConnected} );
                // Example: a connected network that NetworkUtil classes as mobile gives ONLINE,
                // another connected network gives CONNECTED, and anything else gives DISCONNECTED.
                EnumConnectionState connectionState = OSUtil.isNetworkConnected(isConnected);
                lastNetworkType  = OSUtil.getNetworkType(isConnected.getType()); 
                // The opt-out event is broadcast before the connectivity event.
                setAppOptOut(connectionState, lastNetworkType );
                broadcastConnectivity(connectionState, lastNetworkType);
            }
        }
    }

    /*
     * Sends the connectivity event to the application
     */
    private void broadcastConnectivity(EnumConnectionState connectionState, String networkType)
    {
        // Pass the network state to UI
        broadcastEvent(new OMConnectivityEvent(connectionState, networkType, OMConnectivityEvent.EventSource.OS));
    }
    
    /*
     * Handler for connectivity change intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs the base class's logging of the action before any filtering here.
        super.onReceive(context, intent);

        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
        	// isInitialStickyBroadcast is true only for the copy delivered at registration; live
        	// broadcasts always reach checkConnectivity.
        	if(isInitialStickyBroadcast())
        	{
        		if (initialized)
        		{
        			Logger.i(TAG, new Object[] {"ignoring sticky connection intent"});
        			return;
        		}
        		// This is the first, so process it
        		initialized = true;
        	}
            // Fetch connectivity information. 
            checkConnectivity(context);
        }
    }
    
    /**
     *
     * @param connectionState The state of the network
     * @param networkType The type of the network
     */
    protected void setAppOptOut(EnumConnectionState connectionState, String networkType)
    {
        boolean appOptOut = false;

        // The flag is true only when the state is CONNECTED and NetworkUtil classes the type as
        // mobile and not Wi-Fi; every other combination, including ONLINE, sends false.
        if (connectionState == EnumConnectionState.CONNECTED && !NetworkUtil.isWiFiType(networkType)
                                        && NetworkUtil.isMobileType(networkType))
        {
            appOptOut = true;
        }

        OMAppOptOutEvent omAppOptOutEvent  = new OMAppOptOutEvent(appOptOut);
        // An event is sent on every call, with false as well as true, through
        // EventCenter.broadcast rather than the main-thread variant that broadcastEvent uses.
        EventCenter.getInstance().broadcast(omAppOptOutEvent);
    }
}
