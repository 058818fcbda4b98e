/*
 * Converts Android network and Wi-Fi values into the plugin's own enums and strings. Three
 * switch-based mappers translate supplicant states, detailed network states and coarse network
 * states. Each mapper starts from a fallback value, which it returns for any constant that has no
 * case. getNetworkType reduces ConnectivityManager type codes to "wifi", "wimax" or "mobile", and
 * isNetworkConnected uses that string to choose ONLINE, CONNECTED or DISCONNECTED for a
 * NetworkInfo.
 */
package com.sollevel.osplugin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.constants.EnumWifiNetworkState;
import com.sollevel.util.Logger;

public class OSUtil
{
    private static String TAG = "OM.OSUtil";

    /*
     * Converts the supplicant state from OS specific to OM enumerated value.
     */
    static EnumSupplicantState toEnumSupplicantState(SupplicantState supState)
    {
        // UNINITIALIZED is returned for any supplicant state without a case below; a null argument
        // throws NullPointerException at the switch.
        EnumSupplicantState osState = EnumSupplicantState.UNINITIALIZED;
        
        switch (supState)
        {
            // Each OS supplicant state maps to the enum constant of the same name.
            case ASSOCIATING:
                osState = EnumSupplicantState.ASSOCIATING;
                break;
            case ASSOCIATED:
                osState =  EnumSupplicantState.ASSOCIATED;
                break;
            case AUTHENTICATING:
                osState =  EnumSupplicantState.AUTHENTICATING;
                break;
            case COMPLETED:
                osState =  EnumSupplicantState.COMPLETED;
                break;
            case DISCONNECTED:
                osState =  EnumSupplicantState.DISCONNECTED;
                break;
            case DORMANT:
                osState =  EnumSupplicantState.DORMANT;
                break;
            case FOUR_WAY_HANDSHAKE:
                osState =  EnumSupplicantState.FOUR_WAY_HANDSHAKE;
                break;
            case GROUP_HANDSHAKE:
                osState =  EnumSupplicantState.GROUP_HANDSHAKE;
                break;
            case INACTIVE:
                osState =  EnumSupplicantState.INACTIVE;
                break;
            case INTERFACE_DISABLED:
                osState =  EnumSupplicantState.INTERFACE_DISABLED;
                break;
            case INVALID:
                osState =  EnumSupplicantState.INVALID;
                break;
            case SCANNING:
                osState =  EnumSupplicantState.SCANNING;
                break;
            case UNINITIALIZED:
                osState =  EnumSupplicantState.UNINITIALIZED;
                break;
            default:
                Logger.d(TAG, "unknown state: ", osState.toString());
                break;
        }
        return osState;
    }

    /*
     * Converts the network detailed state from OS specific to OM enumerated value.
     */
    static EnumWifiNetworkDetailedState toEnumWifiNetworkDetailedState(NetworkInfo.DetailedState detailedState)
    {
        // UNKNOWN is returned for any detailed state without a case below.
        EnumWifiNetworkDetailedState osDetailedState = EnumWifiNetworkDetailedState.UNKNOWN;

        switch (detailedState)
        {
            // Most detailed states map to a LINK_-prefixed constant, for example OBTAINING_IPADDR
            // becomes LINK_OBTAINING_IPADDR; only VERIFYING_POOR_LINK keeps its name unchanged.
            case IDLE:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_IDLE;
                break;
            case OBTAINING_IPADDR:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR;
                break;
            case SUSPENDED:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_SUSPENDED;
                break;
            case VERIFYING_POOR_LINK:
                osDetailedState = EnumWifiNetworkDetailedState.VERIFYING_POOR_LINK;
                break;
            case AUTHENTICATING:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_AUTHENTICATING;
                break;
            case BLOCKED:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_BLOCKED;
                break;
            case CAPTIVE_PORTAL_CHECK:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_CAPTIVE_PORTAL_CHECK;
                break;
            case CONNECTED:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_CONNECTED;
                break;
            case CONNECTING:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_CONNECTING;
                break;
            case DISCONNECTED:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_DISCONNECTED;
                break;
            case DISCONNECTING:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_DISCONNECTING;
                break;
            case SCANNING:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_SCANNING;
                break;
            case FAILED:
                osDetailedState = EnumWifiNetworkDetailedState.LINK_FAILED;
                break;
            default:
                Logger.d(TAG, "unknown state: ", detailedState.toString());
                break;
        }

        return osDetailedState;
    }

    /*
     * Converts the network state from OS specific to OM enumerated value.
     */
    static EnumWifiNetworkState toEnumWifiNetworkState(NetworkInfo.State netState)
    {
        // UNKNOWN covers any state without a case, including NetworkInfo.State.UNKNOWN.
        EnumWifiNetworkState omState = EnumWifiNetworkState.UNKNOWN;

        switch (netState)
        {
            // The five listed states map to constants of the same name.
            case CONNECTED:
                omState = EnumWifiNetworkState.CONNECTED;
                break;
            case CONNECTING:
                omState = EnumWifiNetworkState.CONNECTING;
                break;
            case DISCONNECTED:
                omState = EnumWifiNetworkState.DISCONNECTED;
                break;
            case DISCONNECTING:
                omState = EnumWifiNetworkState.DISCONNECTING;
                break;
            case SUSPENDED:
                omState = EnumWifiNetworkState.SUSPENDED;
                break;
            default:
                Logger.d(TAG, "unknown state: ", omState.toString());
                break;
        }

        return omState;
    }

    /*
     * Converts the int network type to an OM network type
     */
    public static String getNetworkType(int type)
    {
        // Anything other than Wi-Fi or WiMAX is tracked as "mobile"
        String networkType = "mobile";
        
        // Example: TYPE_WIFI gives "wifi" and TYPE_WIMAX gives "wimax"; TYPE_MOBILE, TYPE_ETHERNET
        // or any other code falls through and keeps "mobile".
        switch (type)
        {
            case ConnectivityManager.TYPE_WIFI:
                networkType = "wifi";
                break;
                
            case ConnectivityManager.TYPE_WIMAX:
                networkType = "wimax";
                break;
        }    
        return networkType;
    }
    
    /*
     * Checks if connectivity is available from the network information.
     *
     * EnumConnectionState.DISCONNECTED - No connected network
     * EnumConnectionState.CONNECTED - Connected non-mobile network
     * EnumConnectionState.ONLINE - Connected mobile network
     */
    public static EnumConnectionState isNetworkConnected(NetworkInfo networkInfo)
    {
        EnumConnectionState connectionState = EnumConnectionState.DISCONNECTED;
        String networkType = null;
        // A null NetworkInfo is logged and reported as DISCONNECTED.
        if (networkInfo == null)
        {
            Logger.i(TAG, new Object[] {"network info cannot be null"});
            return connectionState;
        }
        
        Logger.i(TAG, new Object[] {"Network Info: ", networkInfo.toString()});
        // The type string, not the raw type code, decides below between ONLINE and CONNECTED.
        networkType = getNetworkType(networkInfo.getType());

        // A connected network gives ONLINE when NetworkUtil.isMobileType accepts the type string
        // and CONNECTED otherwise.
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
        {
            if(NetworkUtil.isMobileType(networkType))
            {
                connectionState = EnumConnectionState.ONLINE;
            }
            else
                connectionState = EnumConnectionState.CONNECTED;
        }
        else if (networkInfo.isConnected())
        {
            if(NetworkUtil.isMobileType(networkType))
            {
                connectionState = EnumConnectionState.ONLINE;
            }
            else
                connectionState = EnumConnectionState.CONNECTED;
        }
        return connectionState;
    }
}
