package com.sollevel.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the platform's network policy (app standby, Doze, data saver) blocks this app's
 * network requests.
 */
public class NetworkPolicyUtil
{
    /** True when the active network is reported to this app as BLOCKED. */
    public static boolean areNetworkRequestsBlocked(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as not blocked, so callers go on
        // to make the request.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }
}
