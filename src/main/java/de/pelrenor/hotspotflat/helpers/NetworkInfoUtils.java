package de.pelrenor.hotspotflat.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Reads the current Wi-Fi and mobile connection for the analytics payload.
 */
public class NetworkInfoUtils {
    /** Returned when no Wi-Fi signal can be read. */
    public static final int UNKNOWN_SIGNAL = 999;

    private static WifiInfo wifiInfo(Context context) {
        // Taken from the application context, so the manager holds no activity.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null ? wifi.getConnectionInfo() : null;
    }

    /**
     * The Wi-Fi signal as a level from 0 (bad) to 4 (excellent).
     */
    public static int getWifiSignalStrength(Context context) {
        WifiInfo info = wifiInfo(context);
        // A signal is only reported while the active network is a connected Wi-Fi.
        if (info == null || !isWifi(context)) return UNKNOWN_SIGNAL;
        // Five levels give a range of 0–4.
        return WifiManager.calculateSignalLevel(info.getRssi(), 5);
    }

    public static String getConnectedWifiName(Context context) {
        WifiInfo info = wifiInfo(context);
        // Android reports a UTF-8 SSID in quotes; they are stripped, so "Cafe" with quotes becomes
        // Cafe. Null only when no WifiInfo is available.
        return info != null ? info.getSSID().replace("\"", "") : null;
    }

    /**
     * The key management of the configured network that is connected now: WPA, WEP or OPEN.
     */
    public static String getWifiConnectionSecurityType(Context context) {
        WifiInfo info = wifiInfo(context);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (info == null || wifi == null) return "UNKNOWN";
        List<WifiConfiguration> configs;
        // Reading the configured networks can need a permission; without it the result is UNKNOWN.
        try {
            configs = wifi.getConfiguredNetworks();
        } catch (SecurityException e) {
            return "UNKNOWN";
        }
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // The configuration is matched to the live connection by network id.
                if (config.networkId != info.getNetworkId()) continue;
                // Any PSK or EAP key management counts as WPA. Otherwise a first WEP key means
                // WEP, and none means OPEN.
                if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                        || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) return "WPA";
                return config.wepKeys[0] != null ? "WEP" : "OPEN";
            }
        }
        // A null list or no matching configuration.
        return "UNKNOWN";
    }

    /**
     * The mobile generation of the active data network: 2G, 3G, 4G or "Unknown".
     */
    public static String getNetworkClass(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type;
        try {
            // No telephony service, or no permission to read it, counts as an unknown type.
            type = tm != null ? tm.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        } catch (SecurityException e) {
            type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // Types not listed, including ones newer than LTE, return "Unknown".
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "Unknown";
        }
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        // Only a connected Wi-Fi that is the active network counts. Wi-Fi that is up but not the
        // default network returns false.
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
