package com.sollevel.conn;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's wifi locks are made without a binder, and WifiLock.toString() (which the engine
 * logs) locks on it; this shadow describes the lock without it.
 */
@Implements(WifiManager.WifiLock.class)
public class WifiLockShadow extends ShadowWifiManager.ShadowWifiLock {

    /**
     * Replaces the lock's own toString, so logging a lock in tests never touches the binder that
     * Robolectric leaves unset.
     */
    @Implementation
    @Override
    public String toString() {
        // Only the held flag is described, and it comes from the shadow's state.
        return "WifiLock{held=" + isHeld() + "}";
    }
}
