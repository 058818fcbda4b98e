package com.fendatro.smartconnect;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import app.permission.PermissionManager;

/**
 * Tells the usage counters whether the system usage statistics may be queried: the usage access
 * granted in the settings, and the phone state permission for the subscriber id.
 */
public class UsageTracker {

    public boolean hasNetworkStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts. A default or errored mode, or a missing AppOpsManager, gives
        // false.
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return PermissionManager.getInstance(context).hasTelephonyPermission();
    }
}
