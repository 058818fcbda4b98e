package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.util.StringUtils;

import app.event.EventCenter;

import java.util.ArrayList;
import java.util.List;

import app.permission.PermissionManager;

/**
 * Singleton class of WifiUtil.
 */
public class WifiUtil
{
    private static String LOG_TAG = "OM.WifiUtil";
    private Context context;
    private WifiManager wifiManager;
    private static WifiUtil instance;
    /**
     * Static, so the 15 second internet test limit applies across the whole process.
     */
    private static long lastInternetCheckMs = 0;
    private TestAmIOn internetTester;
    private InternetTestCallback testCallback;
    /**
     * Static with scanThrottleMs: at most one platform scan request per 60000 ms, whoever calls.
     */
    private static long lastStartScanMs = 0;
    private static long scanThrottleMs = 60000; // 1 minute

    /**
     * Use the given context to get the wifi manager.
     */
    private WifiUtil(Context context)
    {
        this.context = context;
        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        this.internetTester = new TestAmIOn();
        this.testCallback = new InternetTestCallback();
        //call the check connection
        this.isConnected();
    }

    private void checkInternetConnection()
    {
        // Stamped before the test starts, so at most one test per 15 seconds even while a test is
        // running.
        if(System.currentTimeMillis() - lastInternetCheckMs > 15000)
        {
            lastInternetCheckMs = System.currentTimeMillis();
            internetTester.registerCallback(testCallback);
            JsonLog.ConnectionLog.i(LOG_TAG, "testing internet");
            internetTester.testConnection(context, 2);
        }
    }

    /**
     * Not synchronized; the first context passed is kept, and later contexts are ignored.
     */
    public static WifiUtil getsInstance(Context context)
    {
        if (instance == null)
        {
            instance = new WifiUtil(context);
        }
        return instance;
    }

    /**
     * Get the current wifi scan result
     * @return the scan result, or an empty list without location permission or on a security error
     */
    public List<ScanResult> getScanResult()
    {
        // Starts empty so callers get an empty list, not null, when permission is missing or
        // reading fails.
        List<ScanResult> scanResults = new ArrayList<ScanResult>();
        // scan results are only read when the location permission is granted
        PermissionManager permissionManager= PermissionManager.getInstance(context);
        if(permissionManager.hasLocationPermission())
        {
            try
            {
                scanResults = wifiManager.getScanResults();
            }
            catch (SecurityException se)
            {
                JsonLog.ConnectionLog.e(LOG_TAG, se.getMessage());
            }
        }
        return scanResults;
    }

    /**
     * Check if a saved configuration for the network exists on the device
     */
    public boolean isConfigurationExists(WiFiNetwork wiFiNetwork)
    {
        if(wiFiNetwork != null && !StringUtils.isNullOrEmpty(wiFiNetwork.ssid))
        {
            List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
            if(wifiConfigurationList != null)
            {
                for(WifiConfiguration wifiConfiguration :wifiConfigurationList)
                {
                    String configSsid = WiFiNetwork.stripSsidQuotes(wifiConfiguration.SSID);
                    // The SSID is compared after stripSsidQuotes, so the network's ssid is
                    // expected to be given without quotes.
                    if(configSsid.equals(wiFiNetwork.ssid))
                    {
                        JsonLog.ConnectionLog.i(LOG_TAG, "configuration found: ", configSsid);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if the current wifi is connected; an internet test is started when it is.
     *
     * @return true means wifi is connected
     */
    public boolean isConnected()
    {
        return isConnected(null);
    }

    /**
     * Check if the current wifi is connected; an internet test is started when it is.
     * The caller may pass the expected ssid -- if no expected ssid is passed in then we
     * get the ssid from the WifiManager connection info.
     *
     * @param expectedSsid null unless the caller wants to explicitly validate connection to
     *                     a specific ssid
     * @return true means wifi is connected
     */
    public boolean isConnected(String expectedSsid)
    {
        if(!wifiManager.isWifiEnabled())
        {
            return false;
        }
        boolean isConnected = false;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // With no expected SSID the current SSID is used, so the comparison below only checks that
        // an SSID is present.
        if (expectedSsid == null && wifiInfo != null)
        {
            expectedSsid = wifiInfo.getSSID();
        }
        if(wifiInfo != null)
        {
            String ssid = wifiInfo.getSSID();
            if(ssid != null && ssid.length() > 0 && ssid.equals(expectedSsid))
            {
                int ip = wifiInfo.getIpAddress();
                SupplicantState supplicantState = wifiInfo.getSupplicantState();
                // Connected needs a non-zero IP address and an ASSOCIATED or COMPLETED supplicant
                // state.
                if(ip != 0 &&
                        (supplicantState == SupplicantState.ASSOCIATED || supplicantState == SupplicantState.COMPLETED))
                {
                    isConnected = true;
                }

            }
        }
        if(isConnected)
        {
            checkInternetConnection();
        }
        return isConnected;
    }

    /**
     * check if the wifi is enabled
     */
    public boolean isWifiEnabled()
    {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Start a wifi scan request
     * @return true if the scan request has been fulfilled
     */
    public boolean startScan()
    {
        // Within 60000 ms of the last attempt this returns false without asking the platform; the
        // time is stamped even if startScan throws.
        if( (System.currentTimeMillis()-lastStartScanMs) > scanThrottleMs)
        {
            lastStartScanMs = System.currentTimeMillis();
            try
            {
                return wifiManager.startScan();
            }
            catch (Exception e)
            {
                JsonLog.ConnectionLog.e(LOG_TAG, e.getMessage());
            }
        }
        return false;
    }

    private static class InternetTestCallback implements TestAmIOn.TestAmIOnCallback
    {
        InternetTestCallback()
        {
        }

        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS connected, int testNumber)
        {
            // Only results of test number 2, the number used by checkInternetConnection, are
            // broadcast.
            if(testNumber == 2)
            {
                OMConnectivityEvent connectivityEvent;
                if(connected == TestAmIOn.INTERNET_STATUS.CONNECTED)
                {
                    connectivityEvent = new OMConnectivityEvent(EnumConnectionState.ONLINE, "wifi");
                }
                else
                {
                    connectivityEvent = new OMConnectivityEvent(EnumConnectionState.DISCONNECTED, "wifi");
                }

                EventCenter.getInstance().broadcastOnMainThread(connectivityEvent);
            }
        }
    }


}
