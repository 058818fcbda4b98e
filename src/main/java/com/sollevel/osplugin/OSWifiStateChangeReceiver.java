/*
 * Forwards Wi-Fi radio state changes. onReceive filters for WIFI_STATE_CHANGED_ACTION, and
 * handleWifiStateChange reads the current and previous state codes from the intent and broadcasts
 * them together as one event.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.util.Logger;

public class OSWifiStateChangeReceiver extends OSEventReceiver
{
    private void handleWifiStateChange(Context context, Intent intent)
    {
        /*
         * Forwards the current and previous Wi-Fi radio state as an event.
         */
        OSInitializer initializer = OSInitializer.getInstance(context);

        // The getInstance call above creates the initializer with this receiver's context if none
        // exists yet, and that also registers all of its receivers.
        if (intent == null || initializer == null)
            return;

        // A missing extra defaults to WIFI_STATE_UNKNOWN, so an event is still sent with that code
        // for either state.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        int prevWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        Logger.i("OM.OSWifiStateChangeReceiver", new Object[]{"Current State:", wifiState, "Previous state:", prevWifiState});

        // Raise the wifi state change event.
        this.broadcastEvent(new OMWiFiStateChangeEvent(wifiState, prevWifiState));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;

        // Only the Wi-Fi state action is handled; any other action is logged by the base class and
        // otherwise ignored.
        if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            handleWifiStateChange(context, intent);
    }
}
