/*
 * Turns scan-results-available broadcasts into OMWiFiScanResultEvent, but only while the app holds
 * location permission. onReceive checks the action and the permission and then hands off to
 * handleScanResults. That method reads the scan list from the WifiManager held by OSInitializer
 * rather than from the intent. On devices where DeviceInfo.isFaultyMarshmallowReleaseVersion() is
 * true, it also switches the wifi intent registration on or off before broadcasting.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.event.EventCenter;
import app.permission.PermissionManager;

import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.constants.EnumWifiNetworkState;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;

import java.util.List;

/**
 * Wifi scan event data
 */
class OSWifiScanReceiver extends OSEventReceiver
{
    /**
     * OSWifiScanReceiver
     * exists only to know what the scan results are
     */


    private void handleScanResults(Context context)
    {
        OSInitializer osInitializer = OSInitializer.getInstance(context);
        // The list comes from the shared WifiManager, so it reflects the latest scan the system
        // holds, not data carried in the broadcast.
        List<ScanResult> scanResults = osInitializer.getWifiManagerInstance().getScanResults();

        // With a null list, no event is broadcast and the registration state is left as it is.
        if (scanResults == null) {
            Logger.e("OM.OSEventReceiver", "received null scan list");
            return;
        }
        if (DeviceInfo.isFaultyMarshmallowReleaseVersion())
        {
            boolean isWifiIntentRegistered = OSInitializer.getInstance(context).areWifiIntentsRegistered();
            // Unregistering happens only when the list is empty, every location provider is off
            // and the intents are registered. An empty list while a provider is on changes
            // nothing.
            if ((scanResults.size() == 0) && !LocationUtil.isAnyProviderEnabled(context)
                    && (isWifiIntentRegistered)) {
                    // device location is disabled: stop listening and report the wifi link as disconnected
                    OSInitializer.getInstance(context).unregisterWifiIntents();
                    OMWiFiNetworkChangedEvent networkEvent = new OMWiFiNetworkChangedEvent("00:00:00:00:00:00", EnumWifiNetworkState.DISCONNECTED,
                            EnumWifiNetworkDetailedState.LINK_DISCONNECTED, (NetworkInfo) null);
                    EventCenter.getInstance().broadcastOnMainThread(networkEvent);
            } else if((scanResults.size() != 0) && !isWifiIntentRegistered){
                    OSInitializer.getInstance(context).registerWifiIntents();
            }
        }
        // This runs for every non-null list, including an empty one. After the disconnect branch,
        // listeners get the network event first and the scan event second.
        broadcastEvent(new OMWiFiScanResultEvent(scanResults));
    }


	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (intent != null && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            Logger.d("OM.OSEventReceiver", "sending scan result");
            // Without location permission the broadcast is dropped with no event and no log.
            if (PermissionManager.getInstance(context).hasLocationPermission()) {
                handleScanResults(context);
            }
		}
	}
}
