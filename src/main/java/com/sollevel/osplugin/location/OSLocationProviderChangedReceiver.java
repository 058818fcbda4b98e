package com.sollevel.osplugin.location;

import android.content.Context;
import android.content.Intent;

import app.event.EventCenter;

import com.sollevel.events.OMLocationProviderChangedEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.osplugin.OSEventReceiver;
import com.sollevel.util.DeviceInfo;

/**
 * The location provider changed receiver
 */
public class OSLocationProviderChangedReceiver extends OSEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only API 23 and above react to provider changes; on older devices the broadcast is
        // ignored.
        if (DeviceInfo.getAndroidSdkVersion() >= 23)
        {     
            // android M specific: request an active WiFi scan
            EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
            
            // get location again after user sets the location switch
            EventCenter.getInstance().broadcast(new OMLocationProviderChangedEvent());
        }
    }
}
