/*
 * Forwards Wi-Fi signal-strength changes as RSSI events. onReceive filters for RSSI_CHANGED_ACTION
 * after the base class has logged the action, and handleRssiChange reads the new value and
 * broadcasts it on the main thread.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.util.Logger;

class OSRssiChangeReceiver extends OSEventReceiver
{
    private void handleRssiChange(Intent intent)
    {
        if (null != intent)
        {
            // Falls back to -65 when the intent carries no new-RSSI extra, so an event is still
            // sent.
            int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -65);
            Logger.d("OM.OSEventReceiver", "onRssiChange: " + newRssi);
            broadcastEvent(new OMWiFiRssiEvent(newRssi));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        if(intent != null && intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
            handleRssiChange(intent);
    }
}
