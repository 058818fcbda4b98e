/*
 * Turns Wi-Fi network-state broadcasts into network-changed events that carry the BSSID, the
 * mapped coarse and detailed states, and extra connection details. onReceive chooses a handler by
 * SDK level. From level 28 up, it asks WifiManager for the current connection info and takes the
 * BSSID from it; below that, it uses the BSSID extra and the NetworkInfo from the intent. In both
 * paths the intent's NetworkInfo states are mapped through OSUtil and the event is broadcast on
 * the main thread.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.constants.EnumWifiNetworkState;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;

public class OSWifiNetworkChangeReceiver extends OSEventReceiver
{
    private static String TAG = "OM.OSWifiNetworkChangeReceiver";
    
    private void handleNetworkStateChange(Intent intent)
    {
        if(null != intent)
        {    
            // The NetworkInfo and the BSSID both come from the intent's extras, and the
            // NetworkInfo is also passed along as the event's payload.
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            String bssId = intent.getStringExtra(WifiManager.EXTRA_BSSID);

            Logger.i(TAG, new Object[]{"onNetworkStateChange: ", netInfo.toString(), "BSSID: ", bssId });    

            EnumWifiNetworkState enumNetworkState = OSUtil.toEnumWifiNetworkState(netInfo.getState());
            EnumWifiNetworkDetailedState enumDetailedState = OSUtil.toEnumWifiNetworkDetailedState(netInfo.getDetailedState());
            
            // Pass the network state change to UI thread
            broadcastEvent(new OMWiFiNetworkChangedEvent(bssId, enumNetworkState, enumDetailedState, netInfo));
        }
    }

    private void handleNetworkStateChangeWithInfo(Intent intent, WifiInfo wifiInfo)
    {
        if(null != intent)
        {
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The BSSID stays empty when WifiManager returns no connection info, and the event
            // then carries a null WifiInfo.
            String bssId = "";

            if (wifiInfo != null)
            {
                bssId = wifiInfo.getBSSID();
                Logger.i(TAG, new Object[]{"onNetworkStateChange: ", wifiInfo.toString(), "BSSID: ", bssId });
            }
            // The states still come from the intent's NetworkInfo even though the BSSID and
            // payload come from WifiInfo.
            EnumWifiNetworkState enumNetworkState = OSUtil.toEnumWifiNetworkState(netInfo.getState());
            EnumWifiNetworkDetailedState enumDetailedState = OSUtil.toEnumWifiNetworkDetailedState(netInfo.getDetailedState());

            // Pass the network state change to UI thread
            broadcastEvent(new OMWiFiNetworkChangedEvent(bssId, enumNetworkState, enumDetailedState, wifiInfo));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        if(intent != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // On SDK level 28 and above, the BSSID is read from WifiManager.getConnectionInfo
            // instead of the intent; if the WifiManager service is null, no event is sent.
            if (DeviceInfo.getAndroidSdkVersion() >= 28) {
                // The service is looked up on the application context.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    handleNetworkStateChangeWithInfo(intent, wifiInfo);
                }
            } else {
                handleNetworkStateChange(intent);
            }
        }
    }
}
