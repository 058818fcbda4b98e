/*
 * Builds probe session IDs from the client ID and a counter stored in UserPreferences, and decides
 * from the probe policy whether this device is excluded from probing. It also holds small helpers:
 * a three-way comparison, an SDK level getter and a directory ID check. getIncrementedSessionId
 * goes through nextSessionSuffix, which reads, increments and writes back the stored counter, so
 * each call uses up one counter value.
 */
package com.sollevel.themis;

import android.content.Context;
import android.os.Build;

import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.ProbePolicy.ManufacturerExclusion;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPreferences;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.CounterEncoder;
import com.sollevel.util.DeviceInfo;

import java.util.List;

public class ThemisUtil
{
    /**
     * Wraps the counter to 0 once it reaches 64^5 (1,073,741,824), then pre-increments it, so the
     * value after a wrap is 1. The incremented value is saved before it is encoded as a
     * five-character suffix.
     */
    private static String nextSessionSuffix(Context context)
    {
        long count = UserPreferences.getInstance(context).getProbeDialerCounter();
        if (count >= Math.pow(64, 5)) {
            count = 0;
        }
        UserPreferences.getInstance(context).setProbeDialerCounter(++count);

        return CounterEncoder.getEncodedCounter(count, 5);
    }

    /**
     * Matches manufacturer and model names case-insensitively. A manufacturer entry with
     * excludeAll set excludes every model. Otherwise the first listed model whose name matches
     * decides the result by its SDK range, and later model entries are not checked. With no policy
     * list, or with no match, the device is not excluded.
     */
    static boolean isProbeExcludedDevice()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int sdkLevel = DeviceInfo.getAndroidSdkVersion();

        List<ManufacturerExclusion> excList = CMPolicyManager.getInstance().getProbeExcludedManufacturers();
        if (excList == null) {
            return false;
        }
        ActivationLog.i("ThemisUtil", "Probe policy : ", excList.toString());
        for (ManufacturerExclusion entry : excList) {
            if (entry.getName().equalsIgnoreCase(manufacturer)) {
                if (entry.isExcludeAll()) {
                    return true;
                }
                List<ManufacturerExclusion.ExcludedModel> models = entry.getModels();
                // An entry with no model list and no excludeAll excludes nothing, so the scan
                // moves on to later entries, which may repeat the same manufacturer.
                if (models == null) {
                    continue;
                }

                for (ManufacturerExclusion.ExcludedModel mod : models) {
                    if (mod.getName().equalsIgnoreCase(model)) {
                        int minim = mod.getMinOsVersion();
                        int maxim = mod.getMaxOsVersion();
                        // A bound of 0 means that side is open. For example, min 21 and max 0 give
                        // true on SDK 23 and false on SDK 19; both bounds at 0 give true on any
                        // level.
                        if (minim == 0 && maxim == 0) {
                            return true;
                        } else if (minim != 0 && maxim != 0) {
                            return (sdkLevel >= minim) && (sdkLevel <= maxim);
                        } else if (minim != 0) {
                            return (sdkLevel >= minim);
                        } else {
                            return (sdkLevel <= maxim);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ties count as above, so (5, 5, 3) returns true.
     */
    static boolean isAboveBoth(long num1, long num2, long num3)
    {
        return (num1 >= num2 && num1 >= num3);
    }

    /**
     * Returns the SDK version of the device.
     * 
     * @return The SDK version of the device
     */
    public static int getAndroidSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public static String getIncrementedSessionId(Context context)
    {
        String suffix = nextSessionSuffix(context);
        return "0P" + ApplicationPrefs.getInstance(context).getClientID() + suffix;
    }

    /**
     * Only these four exact strings match. A null ID makes the String switch throw a
     * NullPointerException.
     */
    public static boolean isThemisAuthDirectoryId(String directoryId)
    {
        switch (directoryId) {
            case "-108":
            case "-109":
            case "-111":
            case "-112":
                return true;
            default:
                return false;
        }
    }
}
