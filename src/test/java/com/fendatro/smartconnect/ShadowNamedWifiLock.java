package com.fendatro.smartconnect;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's Wi-Fi lock with a name: its lock is built without the binder that
 * WifiLock.toString reads, and the engine logs each lock by toString.
 */
@Implements(WifiManager.WifiLock.class)
public class ShadowNamedWifiLock extends ShadowWifiManager.ShadowWifiLock {
    @Implementation
    @Override
    public String toString() {
        return "WifiLock{held=" + isHeld() + "}";
    }
}
