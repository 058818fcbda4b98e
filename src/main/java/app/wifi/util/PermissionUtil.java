/*
 * Reports whether storage write permission still has to be requested, which can only be true on M
 * or later.
 */
package app.wifi.util;

import android.Manifest;
import android.content.Context;

public class PermissionUtil {

    public static boolean permissionNeeded(Context context){
         return ConnectionCodes.isM() &&
                 !ConnectionCodes.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
