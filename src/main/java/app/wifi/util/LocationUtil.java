/*
 * Location checks for the wifi flow: whether device location is switched on, whether location
 * permission still has to be requested, and whether the system would skip a rationale for it.
 */
package app.wifi.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class LocationUtil {

    public static boolean isLocationEnabled(Context context) {
        // API 19 and later read the single location mode; older releases count location as on when
        // any provider is allowed.
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // a missing setting is treated as location off
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * True only on M or later with neither fine nor coarse location granted, and a null context
     * gives false rather than throwing.
     */
    public static boolean permissionNeeded(Context context){
        return (context != null) && ConnectionCodes.isM() &&
                !ConnectionCodes.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !ConnectionCodes.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @SuppressLint("NewApi")
    public static boolean permissionsDisabled(Activity activity){
        // On M and later this is true whenever no rationale would be shown for fine location,
        // which includes a permission never yet requested.
        return ConnectionCodes.isM() && !activity.shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION
        );
    }

}
