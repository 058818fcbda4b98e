/*
 * Queries the power manager for doze, light idle, interactive and battery-saver state. Each check
 * is gated by API level and reports false on platforms too old to support it. isStandByMode
 * combines a network-policy check from NetworkPolicyUtil with isInteractive.
 */
package com.sollevel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.sollevel.net.http.NetworkPolicyUtil;

import java.lang.reflect.Method;

public class DozeUtil {

    /**
     * isLightDeviceIdleMode is looked up by name through reflection. A missing method or any
     * invocation error is logged and treated as not idle.
     */
    @TargetApi(24)
    private static boolean isLightDeviceIdle(PowerManager powerManager)
    {
        if (Build.VERSION.SDK_INT >= 24) {
            // isLightDeviceIdleMode is called by reflection
            try {
                Method isLightDeviceIdleMethod = powerManager.getClass().getMethod("isLightDeviceIdleMode");
                Object objIsLightIdle = isLightDeviceIdleMethod.invoke(powerManager);
                return ((boolean)objIsLightIdle == true);
            } catch (Exception ex) {
                Logger.e("iPass.DozeUtil","Exception trying to get light idle mode: " + ex.toString());

            }
        }
        return false;
    }

    public static boolean isDozing(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // An app exempt from battery optimizations is reported as not dozing even if the
            // device is idle, so control falls through to false.
            if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Logger.i("iPass.DozeUtil","DOZE: Ignoring battery optimizations");
            } else
                if (powerManager.isDeviceIdleMode()) {
                    Logger.i("iPass.DozeUtil", "DOZE: In deep idle mode");
                    return true;
                } else if (isLightDeviceIdle(powerManager)) {
                    Logger.i("iPass.DozeUtil", "DOZE: In light idle mode");
                    return true;
                } else {
                    Logger.i("iPass.DozeUtil", "DOZE: Not in idle mode");
                }
        }
        return false;
    }

    // Method to check if user is interacting with the phone
    @SuppressWarnings("deprecation")
    public static boolean isInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // isInteractive needs API 21, and older versions fall back to the deprecated
            // isScreenOn. A null power manager counts as not interactive.
            if (Build.VERSION.SDK_INT >= 21) {
                if (powerManager.isInteractive()) {
                    Logger.i("iPass.DozeUtil","Device is interactive");
                    return true;
                }
            } else {
                if (powerManager.isScreenOn()) {
                    Logger.i("iPass.DozeUtil","Screen is on");
                    return true;
                }
            }
        }
        return false;
    }
    
    public static boolean isPowerSavingModeEnabled(Context context) {
    	boolean powerSaveMode = false;
    	if (context != null) {
	    	PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    	// isPowerSaveMode needs API 21, and a null context or service gives false.
	    	if (Build.VERSION.SDK_INT >= 21 && powerManager != null && powerManager.isPowerSaveMode()) {
	    		powerSaveMode = true;
	    	}
    	}
    	return powerSaveMode;
    }
    
    // On API >= 23, checks whether network requests are blocked while the device is interactive
    public static boolean isStandByMode(Context context) {
    	boolean standbyMode = false;
    	// All three conditions must hold. Short-circuit order means isInteractive, and its
    	// logging, runs only when network requests are blocked on API 23 and up.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && NetworkPolicyUtil.areNetworkRequestsBlocked(context) && isInteractive(context)) {
    		standbyMode = true;
    	}
    	return standbyMode;
    }
}
