/*
 * Wraps a native connection library in one Java class. The constructor reads the persisted
 * registration and library state from the "hotspot" SharedPreferences file, builds a key/value
 * list of device properties and obtains a native handle that every later instance call passes
 * back. Login, logout, network test and registration each start their own thread, which holds the
 * shared static lock syncObj while it runs, and report progress and outcomes as local broadcasts
 * limited to the app's own package. Result codes that carry a notice trigger processNotifications,
 * which reads a bit mask from the native side and turns it into further broadcasts, log uploads,
 * configuration refreshes and template updates. The context and device id are static and are
 * overwritten by each constructor; the user agent is static and is filled only once.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import com.mazuma.wifi.R;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hotspot class which handles the connection to the cloud servers through the native library.
 */
public class Hotspot
{
    /**
     * Hotspot Result Codes passed by functions in API.
     */
    public static final int DS_CONNECT_ERROR             = 0xFF;
    /**
     * Bit flags tested one at a time in processNotifications. 0xFFFFFFFF is -1 as an int and is
     * compared as a whole value; it is checked before any bit test because -1 has every bit set.
     */
    private static final int DS_CONNECT_N_ERROR           = 0xFFFFFFFF;
    private static final int DS_CONNECT_N_REGISTER        = 0x01;
    private static final int DS_CONNECT_N_MESSAGE         = 0x04;
    private static final int DS_CONNECT_N_SOFTWARE        = 0x08;
    private static final int DS_CONNECT_N_CORE_LOG        = 0x20;
    private static final int DS_CONNECT_N_CONFIG          = 0x40;
    private static final int DS_CONNECT_N_LOCAL_TEMPLATES = 0x0800;
    /**
     * Result codes from native login, network test and aggregate report. The *_NOTICE variants
     * mean notifications are waiting, and the caller runs processNotifications before it handles
     * the code.
     */
    public static final int DS_CONNECT_OK                = 0x32;
    public static final int DS_CONNECT_OK_NOTICE         = 0x33;
    public static final int DS_CONNECT_OK_NO_LOGIN       = 0x34;
    public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE= 0x35;
    public static final int DS_CONNECT_NOTICE            = 0x36;
    public static final int DS_CONNECT_ALIVE             = 0x0A;
    public static final int DS_CONNECT_ALIVE_NOTICE      = 0x0B;
    public static final int DS_CONNECT_NOT_ALIVE         = 0x14;

    /**
     * hotspotLogin maps the four credential codes (0x66 to 0x69) to LOGIN_NO_ACCOUNT, 0x6A to
     * LOGIN_NEED_TC_ACCEPT and 0x6B to LOGIN_FAILED with a blacklisted extra. 0x64 falls into the
     * generic LOGIN_FAILED branch.
     */
    public static final int DS_CONNECT_LOGIN_FAILED      = 0x64;
    public static final int DS_CONNECT_NO_CREDENTIALS    = 0x66;
    public static final int DS_CONNECT_NEED_USERNAME     = 0x67;
    public static final int DS_CONNECT_NEED_PASSWORD     = 0x68;
    public static final int DS_CONNECT_NEED_BOTH         = 0x69;
    public static final int DS_CONNECT_NEED_TC_ACCEPT    = 0x6A;
    public static final int DS_CONNECT_BLACKLISTED       = 0x6B;

    /**
     * Registration codes exchanged with the native library. Only COMPLETE and PENDING have their
     * own preference strings; every other code, 0x98 to 0x9A included, is stored and broadcast as
     * REGISTRATION_UNKNOWN.
     */
    public static final int DS_CONNECT_REG_COMPLETE              = 0x96;
    public static final int DS_CONNECT_REG_PENDING               = 0x97;
    public static final int DS_CONNECT_REG_PENDING_ALREADY_REG   = 0x9A;
    public static final int DS_CONNECT_REG_ERROR                 = 0x98;
    public static final int DS_CONNECT_REG_UNKNOWN               = 0x99;
    // 9A is the code for "pending (already registered)"

    public static final String REGISTRATION_COMPLETE = "complete";
    /**
     * These strings are stored under SETTINGS_REGISTRATION_STATUS and sent in the "registered"
     * extra. The constructor turns them back into codes, and any unrecognised string becomes
     * DS_CONNECT_REG_UNKNOWN.
     */
    public static final String REGISTRATION_PENDING  = "pending";
    public static final String REGISTRATION_UNKNOWN  = "unknown";

    /**
     * getLinkSecurity returns this value when Wi-Fi is not connected. It shares its int range with
     * UNSECURE, SECURE and UNKNOWN below.
     */
    private static final int DISCONNECTED   = 2;

    /* Security status of Wifi link. */
    private static final int UNSECURE       = 0;
    private static final int SECURE         = 1;
    private static final int UNKNOWN        = 3;

    /**
     * Values for CoreConfiguration.logUploadMode. With ALWAYS, uploadLogsToServerIfRequired
     * uploads after every successful login. With ON_CLIENT_ERROR, or any other value, it uploads
     * only when forced or when the stored pending flag is set.
     */
    public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR = 1;
    public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS          = 2;

    /**
     * Action names for app-local broadcasts. Of this group, the class itself sends only
     * ACTION_REGISTRATION_CHANGE and ACTION_DEVICE_PROPERTIES_UPDATE.
     */
    public static final String ACTION_GREY_SHADE_CHANGE = "com.ixvirio.hotspot.GREY_SHADE_CHANGE";
    public static final String ACTION_RSSI_LIMITS_CHANGE  =
            "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";
    public static final String ACTION_POLICY_POLL_PERIOD_CHANGE =
            "com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";
    public static final String ACTION_ENABLE_DISABLE_CHANGE =
            "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";
    public static final String ACTION_PASSIVE_MODE_CHANGE   =
            "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";
    public static final String ACTION_REGISTRATION_CHANGE   =
            "com.ixvirio.hotspot.REGISTRATION_CHANGE";
    public static final String ACTION_DEVICE_PROPERTIES_UPDATE   =
            "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE";

    // Wifi network states
    static final int WIFI_NETWORK_PROVIDER_UNKNOWN  = -1;
    /**
     * Status values held by WiFiNetwork.mStatus. Its toString prints any value outside this list
     * as UNKNOWN.
     */
    static final int WIFI_NETWORK_CONNECT_UNKNOWN   = 0;
    static final int WIFI_NETWORK_CONNECT_AVAIL     = 1;
    static final int WIFI_NETWORK_CONNECT_PORTAL    = 2;
    static final int WIFI_NETWORK_CONNECT_WITH_TERMS= 3;
    static final int WIFI_NETWORK_CONNECT_UNAVAIL   = 4;

    /**
     * Security values held by WiFiNetwork.mSecure. Its toString prints any value outside this list
     * as OTHER.
     */
    static final int WIFI_NETWORK_SECURITY_OPEN     = 0;
    static final int WIFI_NETWORK_SECURITY_WEP      = 1;
    static final int WIFI_NETWORK_SECURITY_WPA      = 2;
    static final int WIFI_NETWORK_SECURITY_OTHER    = 3;

    /**
     * Prefixes for the placeholder credentials sent to the native library when real credentials
     * are kept locally. The net id is appended by plain string concatenation, so net id 7 gives
     * the prefix followed by "7".
     */
    static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";
    static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";

    /**
     * Action names for the login, logout and network-test broadcasts. The final intents usually
     * carry ssid and bssid extras, so a receiver can tell which network an outcome belongs to.
     */
    public static final String ALIVE_STARTED             = "com.ixvirio.hotspot.ALIVE_STARTED";
    public static final String ALIVE                     = "com.ixvirio.hotspot.ALIVE";
    public static final String NOT_ALIVE                 = "com.ixvirio.hotspot.NOT_ALIVE";
    public static final String LOGIN_NO_ACCOUNT          = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
    /**
     * Generic failure response (wrong response Code) from cloud for login request,
     * includes no response from the server.
     */
    public static final String LOGIN_FAILED              = "com.ixvirio.hotspot.LOGIN_FAILED";
    public static final String LOGIN_SUCCESSFUL          = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
    public static final String LOGIN_STARTED             = "com.ixvirio.hotspot.LOGIN_STARTED";
    public static final String LOGIN_NEED_TC_ACCEPT      = "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";
    public static final String LOGIN_NONE_REQUIRED       = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
    public static final String LOGOUT_STARTED            = "com.ixvirio.hotspot.LOGOUT_STARTED";
    public static final String LOGOUT_SUCCESSFUL         = "com.ixvirio.hotspot.LOGOUT_COMPLETED";
    public static final String LOGOUT_FAILED             = "com.ixvirio.hotspot.LOGOUT_FAILED";
    /**
     * ACTION_MESSAGE and ACTION_SOFTWARE_UPDATE are sent from processNotifications, and
     * ACTION_CONFIG_UPDATE from doConfigUpdate. ACTION_SIGNUP_COMPLETE is not sent from this
     * class.
     */
    public static final String ACTION_MESSAGE               = "com.ixvirio.hotspot.MESSAGE";
    public static final String ACTION_SIGNUP_COMPLETE       = "com.ixvirio.hotspot.SIGNUP_COMPLETE";
    public static final String ACTION_SOFTWARE_UPDATE       = "com.ixvirio.hotspot.SOFTWARE_UPDATE";
    public static final String ACTION_CONFIG_UPDATE         = "com.ixvirio.hotspot.CONFIG_UPDATE";

    // Intent actions that are used for server communication
    public static final String ACTION_SERVER_REGISTER_NOTIFY = "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY";

    /**
     * Name of the SharedPreferences file and the keys kept in it. The file is opened in mode 0
     * (private) at each use rather than cached.
     */
    public static final String SETTINGS_BUNDLE              = "hotspot";
    public static final String SETTINGS_LIBRARY_STATE       = "library-state";
    public static final String SETTINGS_SIGNUP_COMPLETE     = "signup-complete";
    public static final String SETTINGS_EASYWIFI_ENABLED    = "easywifi-enabled";
    public static final String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";
    public static final String SETTINGS_REGISTRATION_STATUS = "registration-status";
    public static final String SETTINGS_UPLOAD_LOGS_SERVER  = "upload-logs-server";
    public static final String SETTINGS_SIM_LOCK_CARRIER_CODES  = "sim-lock-carrier-codes";

    /**
     * Shared by all instances. The first constructor fills it, and userAgent and
     * hotspotGetUserAgent return it.
     */
    private static String USER_AGENT;

    /**
     * Static lock that serialises native calls across threads and instances. Each background
     * thread started here holds it for its whole run, so a login, logout, test or registration
     * waits behind any other holder.
     */
    private static final Object syncObj = new Object();
    /**
     * Each constructor sets this from its identifiers, so the most recently created instance
     * determines the value.
     */
    private static String deviceId;
    /**
     * Handle returned by nativeHotspotInit and passed to nearly every native call. The constructor
     * throws instead of leaving it 0.
     */
    private long nativeHandle = 0;
    /**
     * When true, processNotifications does not broadcast ACTION_SERVER_REGISTER_NOTIFY for a
     * register notification.
     */
    private boolean mDoNotRegister = false;
    /**
     * Current configuration. The constructor, doConfigUpdate and reloadHotspotPolicy replace it as
     * a whole; it supplies maxGreyShade and logUploadMode.
     */
    private CoreConfiguration mCoreConfiguration = new CoreConfiguration();
    /**
     * Set to true when nativeHotspotConfigUpdate returns a negative value.
     */
    private AtomicBoolean mConfigUpdateFailed = new AtomicBoolean(false);
    /**
     * Application context stored by the constructor. Every broadcast, preference access and static
     * helper uses it; getLinkSecurity returns UNKNOWN while it is still null.
     */
    private static Context sContext = null;
    /**
     * Asset file name of the public key that hotspotKeyStr uses for RSA encryption.
     */
    String              PUBLIC_KEY_NAME = "key4keystr";

    private static final String TAG = "Hotspot";

    /**
     * The constructor reads this from a boolean resource. Until then it is false, so nothing goes
     * to logcat and only the native log receives messages.
     */
    private static boolean sLoggingEnabled;

    private static String wifiMac             = null;

    /**
     * Loads the native library once, when the class is initialised. An UnsatisfiedLinkError is
     * swallowed, so class loading still succeeds and the error appears when a native method is
     * first called.
     */
    static
    {
        try
        {
            System.loadLibrary("ixvirio-jni");
            hotspotLog(TAG, Log.INFO, "Loading shared library from library path");
        }
        catch (UnsatisfiedLinkError e) { }
    }

    /**
     * Bundle of device identity values. The Hotspot constructor requires deviceId and sends most
     * of the other fields to the native library as named properties. Any field may be null.
     */
    public static class DeviceIdentifiers
    {
        public String        imei          = null;
        public String        meid          = null;
        public String        iccid         = null;
        public String        wifiMac       = null;
        public String        deviceId      = null;
        public String        operatorName  = null;
        public String        phoneNumber   = null;
        public String        androidId     = null;
        public String        advertId      = null;
        public Boolean       limitTracking = null;

        private static String JSON_IMEI          = "imei";
        private static String JSON_MEID          = "meid";
        private static String JSON_ICCID         = "iccid";
        private static String JSON_WIFIMAC       = "wifiMac";
        private static String JSON_DEVICEID      = "deviceId";
        private static String JSON_OPERATORNAME  = "operatorName";
        private static String JSON_PHONENUMBER   = "phoneNumber";
        private static String JSON_ANDROIDID     = "androidId";
        private static String JSON_ADVERTID      = "advertId";
        private static String JSON_LIMITEDTRACKING = "limitTracking";

        public DeviceIdentifiers()
        {
        };

        /**
         * Copies each field reference. The String and Boolean values are immutable, so the copy
         * cannot change the source object's values.
         */
        public DeviceIdentifiers(DeviceIdentifiers other)
        {
            this.imei         = other.imei;
            this.meid         = other.meid;
            this.iccid        = other.iccid;
            this.wifiMac      = other.wifiMac;
            this.deviceId     = other.deviceId;
            this.operatorName = other.operatorName;
            this.phoneNumber  = other.phoneNumber;
            this.androidId    = other.androidId;
            this.advertId     = other.advertId;
            this.limitTracking = other.limitTracking;
        }

        /**
         * Leaves deviceId null, so callers must assign it before passing the object to a Hotspot
         * constructor; otherwise that constructor throws IllegalStateException.
         */
        public DeviceIdentifiers(
                String imei, String meid, String iccid, String wifiMac,
                String operatorName, String phoneNumber, String androidId, String advertId, Boolean limitTracking)
        {
            this.imei         = imei;
            this.meid         = meid;
            this.iccid        = iccid;
            this.wifiMac      = wifiMac;
            this.deviceId     = null;
            this.operatorName = operatorName;
            this.phoneNumber  = phoneNumber;
            this.androidId    = androidId;
            this.advertId     = advertId;
            this.limitTracking = limitTracking;
        }

        /**
         * Reverse of toJson: a missing key becomes null, and limitTracking stays null unless its
         * key is present. The three states true, false and unset therefore survive a round trip.
         */
        public DeviceIdentifiers(JSONObject json)
        {
            this.imei         = json.optString(JSON_IMEI, null);
            this.meid         = json.optString(JSON_MEID, null);
            this.iccid        = json.optString(JSON_ICCID, null);
            this.wifiMac      = json.optString(JSON_WIFIMAC, null);
            this.deviceId     = json.optString(JSON_DEVICEID, null);
            this.operatorName = json.optString(JSON_OPERATORNAME, null);
            this.phoneNumber  = json.optString(JSON_PHONENUMBER, null);
            this.androidId    = json.optString(JSON_ANDROIDID, null);
            this.advertId     = json.optString(JSON_ADVERTID, null);
            if (json.has(JSON_LIMITEDTRACKING))
            {
                this.limitTracking  = json.optBoolean(JSON_LIMITEDTRACKING);
            }
            else
            {
                this.limitTracking  = null;
            }
        }

        /**
         * Builds a JSONObject with one key per field. org.json's put with a null value removes the
         * key, so null fields are absent and the JSON constructor reads them back as null. Returns
         * null if put throws.
         */
        public JSONObject toJson()
        {
            JSONObject json = new JSONObject();

            try
            {
                json.put(JSON_IMEI, this.imei);
                json.put(JSON_MEID, this.meid);
                json.put(JSON_ICCID, this.iccid);
                json.put(JSON_WIFIMAC, this.wifiMac);
                json.put(JSON_DEVICEID, this.deviceId);
                json.put(JSON_OPERATORNAME, this.operatorName);
                json.put(JSON_PHONENUMBER, this.phoneNumber);
                json.put(JSON_ANDROIDID, this.androidId);
                json.put(JSON_ADVERTID, this.advertId);
                json.put(JSON_LIMITEDTRACKING, this.limitTracking);
            }
            catch (JSONException e)
            {
                hotspotLog(TAG, "Exception converting DeviceIdentifiers to JSON: " +
                    e.toString());
                return null;
            }
            return json;
        }

        /**
         * Lists every field in declaration order and writes "null" for unset ones. Values such as
         * imei and phoneNumber appear as stored.
         */
        @Override
        public String toString()
        {
            return "{ " +
                    (imei         == null ? "null" : imei ) + ", " +
                    (meid         == null ? "null" : meid ) + ", " +
                    (iccid        == null ? "null" : iccid) + ", " +
                    (wifiMac      == null ? "null" : wifiMac) + ", " +
                    (deviceId     == null ? "null" : deviceId) + ", " +
                    (operatorName == null ? "null" : operatorName) + ", " +
                    (phoneNumber  == null ? "null" : phoneNumber) + ", " +
                    (androidId  == null ? "null" : androidId) + ", " +
                    (advertId  == null ? "null" : advertId) + ", " +
                    (limitTracking  == null ? "null" : limitTracking) + " }";
        }
    }

    /**
     * Settings supplied by the caller. maxGreyShade goes to nativeHotspotInit and
     * nativeSetMaxGreyShade, with -1 as the default, and logUploadMode controls
     * uploadLogsToServerIfRequired.
     */
    public static class CoreConfiguration
    {
        public int     maxGreyShade  = -1;
        public int     logUploadMode = HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR;
    }

    /**
     * Describes one network, filled in through its setters. The SSID is held in hex-string form
     * and only getSsid decodes it.
     */
    public static class WiFiNetwork
    {
        String          mSsid;
        String          mBssid;
        int             mStatus;
        int             mSecure;
        int             mProviderId;

        public String   getBssid()
        {
            return mBssid;
        }
        public String   getHexSsid()
        {
            return mSsid;
        }
        public int      getSecure()
        {
            return mSecure;
        }
        /**
         * Decodes the stored hex SSID with CoreUtils.unhexString on every call; getHexSsid returns
         * the undecoded form.
         */
        public String   getSsid()
        {
            return CoreUtils.unhexString(mSsid);
        }
        public int      getStatus()
        {
            return mStatus;
        }
        public void     setBssid(String bssid)
        {
            mBssid = bssid;
        }
        public void     setHexSsid(String ssid)
        {
            mSsid = ssid;
        }
        public void     setProviderId(int providerid)
        {
            mProviderId = providerid;
        }
        public void     setSecure(int secure)
        {
            mSecure = secure;
        }
        public void     setStatus(int status)
        {
            mStatus = status;
        }
        /**
         * Debug text with symbolic security and status names. Each default label shares a branch
         * with OTHER or UNKNOWN, so unexpected values print those names instead of a number.
         */
        public String   toString()
        {
            String str = "ssid=" + mSsid;
            str += " bssid=" + mBssid;
            switch (mSecure)
            {
                case WIFI_NETWORK_SECURITY_OPEN:
                    str += " secure=OPEN";
                    break;
                case WIFI_NETWORK_SECURITY_WEP:
                    str += " secure=WEP";
                    break;
                case WIFI_NETWORK_SECURITY_WPA:
                    str += " secure=WPA";
                    break;
                default:
                case WIFI_NETWORK_SECURITY_OTHER:
                    str += " secure=OTHER";
                    break;
            }
            switch (mStatus)
            {
                case WIFI_NETWORK_CONNECT_AVAIL:
                    str += " status=AVAIL";
                    break;
                case WIFI_NETWORK_CONNECT_PORTAL:
                    str += " status=PORTAL";
                    break;
                case WIFI_NETWORK_CONNECT_WITH_TERMS:
                    str += " status=WITH_TERMS";
                    break;
                case WIFI_NETWORK_CONNECT_UNAVAIL:
                    str += " status=UNAVAIL";
                    break;
                default:
                case WIFI_NETWORK_CONNECT_UNKNOWN:
                    str += " status=UNKNOWN";
                    break;
            }
            str += " providerId=" + mProviderId;
            return str;
        }
    }

    /**
     * Returns null until the first Hotspot has been constructed.
     */
    public static String userAgent()
    {
        return USER_AGENT;
    }

    /**
     * Exposes the lock so code outside this class can serialise its own work with the native calls
     * made here.
     */
    public static Object syncObject()
    {
        return syncObj;
    }

    /**
     * Device id from the most recent constructor; null before any instance exists.
     */
    public static String deviceId()
    {
        return deviceId;
    }

    /**
     * Delegates with passiveMode false; the next overload then turns auto-registration on.
     */
    public Hotspot(Context context, String License, DeviceIdentifiers identifiers,
            CoreConfiguration coreCfg, String version)
    {
        this(context, License, identifiers, coreCfg, version, false);
    }

    public Hotspot(Context context, String License, DeviceIdentifiers identifiers,
            CoreConfiguration coreCfg, String version, boolean passiveMode)
    {
        this(context, License, identifiers, coreCfg, version, passiveMode, true);
    }

    /**
     * The order of steps matters. sContext is stored first because the user-agent lookup reads the
     * static. The device id is checked before any native work, and the handle is checked before
     * the user agent is set, so a failed init throws without touching USER_AGENT.
     */
    public Hotspot(Context context, String License, DeviceIdentifiers identifiers,
            CoreConfiguration coreCfg, String version, boolean passiveMode, boolean autoRegister)
    {
        sContext = context;

        //The auto-register flag can be used by applications which handle the registration asychronously,
        //to register only when credential state is available.
        doNotAutoRegister(!autoRegister);

        // A null coreCfg keeps the default CoreConfiguration: maxGreyShade -1 and uploads only on
        // client error.
        if (coreCfg != null)
        {
            mCoreConfiguration = coreCfg;
        }

        sLoggingEnabled = context.getResources().getBoolean(R.bool.ds_logging);

        final String devId = identifiers.deviceId;

        // Throws before the static deviceId is changed or a native handle is created.
        if (devId == null)
        {
             throw new IllegalStateException("Cannot proceed: no deviceId");
        }
        deviceId = devId;

        SharedPreferences prefs    = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
        // Converts the persisted registration string back into a code; for example, "pending"
        // gives 0x97. A missing key defaults to "unknown" and so to DS_CONNECT_REG_UNKNOWN.
        String regStatus = prefs.getString(SETTINGS_REGISTRATION_STATUS, REGISTRATION_UNKNOWN);
        int registrationState =
                (regStatus.equals(REGISTRATION_PENDING)  ? DS_CONNECT_REG_PENDING  :
                 (regStatus.equals(REGISTRATION_COMPLETE)? DS_CONNECT_REG_COMPLETE :
                                                           DS_CONNECT_REG_UNKNOWN));

        /* Attempt to get operator name if needed. */
        if ((identifiers.operatorName == null) || (identifiers.operatorName.length() == 0))
        {
            // Writes into the caller's identifiers object, so the caller can also see the
            // filled-in operator name afterwards.
            identifiers.operatorName = getNetworkOperatorName(context);
            hotspotLog(TAG, "Added operator name: " + identifiers.operatorName);
        }

        /* Assemble the keys and values to submit to the native library. */
        String            limitTracking = null;
        // Every property value is passed as a string, so the Boolean becomes the text "true" or
        // "false" and stays null when unset.
        if (identifiers.limitTracking != null)
        {
            limitTracking = identifiers.limitTracking.booleanValue() ? "true" : "false";
        }
        Locale            defaultLocale = Locale.getDefault();
        // keys and values are parallel arrays of nine entries each: entry i of keys names entry i
        // of values. Adding a property means adding to both at the same index. Values may be null.
        String[]          keys          = { "model", "carrier", "mac", "meid", "imei", "iccid",
                                            "android_id", "advert_id", "limit_ad_track" };
        String[]          values        = { Build.MODEL,
                                            identifiers.operatorName,
                                            identifiers.wifiMac,
                                            identifiers.meid,
                                            identifiers.imei,
                                            identifiers.iccid,
                                            identifiers.androidId,
                                            identifiers.advertId,
                                            limitTracking };

        // Passes the file-stream path for "ixvirio" as the storage directory, the library state
        // saved by hotspotSaveState (null if never saved) and the version string as the parameter
        // the native signature calls extraHeader.
        nativeHandle = nativeHotspotInit(License,
                context.getFileStreamPath("ixvirio").toString(),
                deviceId, registrationState, keys, values,
                context, defaultLocale != null ? defaultLocale.toString() : null,
                prefs.getString(SETTINGS_LIBRARY_STATE, null),
                mCoreConfiguration.maxGreyShade, version, passiveMode);

        hotspotLog(TAG, "deviceId: " + deviceId +
                        " nativeHandle: " + nativeHandle);

        // The constructor throws here, so it never returns an instance whose handle is 0.
        if (nativeHandle == 0)
        {
            throw new IllegalStateException("nativeHotspotInit: no handle returned");
        }

        // Computed once per process: later instances reuse the value, and a literal fallback is
        // used when CoreUtils returns null.
        if (USER_AGENT == null)
        {
            USER_AGENT = CoreUtils.getDefaultUserAgentString(sContext);
            
            if (USER_AGENT == null)
            {
                USER_AGENT = "Mozilla/5.0 (Linux; Android; Generic) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36 tmobile_wispr1";
            }
        }

        hotspotLog(TAG, Log.INFO, "user agent set to: " + USER_AGENT);
    }

    /**
     * Stores the inverse of the constructor's autoRegister flag; only processNotifications reads
     * it.
     */
    private void doNotAutoRegister(boolean doNotRegister)
    {
        mDoNotRegister = doNotRegister;
    }

    /**
     * Runs on a new thread under syncObj and asks the native side to register with false. A
     * complete result broadcasts ACTION_DEVICE_PROPERTIES_UPDATE with success true, a pending one
     * broadcasts ACTION_REGISTRATION_CHANGE with "pending", and any other code a properties update
     * with success false.
     */
    public void updateDeviceProperties()
    {
        Thread updateThread = new Thread()
        {
            public void run()
            {
                synchronized(syncObj)
                {
                    hotspotLog(TAG, Log.INFO, "updateDeviceProperties - attempting update");
                    int update_result = Hotspot.this.nativeHotspotRegisterDevice(Hotspot.this.nativeHandle, false);
                    Intent propUpdate = null;
                    switch (update_result) {
                        case DS_CONNECT_REG_COMPLETE:
                            hotspotLog(TAG, Log.INFO, "updateDeviceProperties - successful update");
                            propUpdate = new Intent(ACTION_DEVICE_PROPERTIES_UPDATE);
                            propUpdate.putExtra("success" , true);
                            break;

                        case DS_CONNECT_REG_PENDING:
                            hotspotLog(TAG, Log.INFO, "updateDeviceProperties - device reg still pending");
                            propUpdate = new Intent(ACTION_REGISTRATION_CHANGE);
                            propUpdate.putExtra("registered" , REGISTRATION_PENDING);
                            break;

                        default:
                            hotspotLog(TAG, Log.WARN, "updateDeviceProperties - Expected reg complete but got registration status of " +
                                    update_result);
                            propUpdate = new Intent(ACTION_DEVICE_PROPERTIES_UPDATE);
                            propUpdate.putExtra("success" , false);
                            break;
                    }
                    // Every broadcast in this class is limited to the app's own package and sent
                    // through LocalBroadcastManager, so receivers must register with that manager
                    // to see it.
                    propUpdate.setPackage(sContext.getPackageName());
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(propUpdate);
                }
            }
        };
        updateThread.start();
    }

    /**
     * Updates the cached configuration and the native value without taking syncObj.
     */
    public void hotspotSetMaxGreyShade(int maxgreyshade)
    {
        mCoreConfiguration.maxGreyShade = maxgreyshade;
        nativeSetMaxGreyShade(nativeHandle, maxgreyshade);
    }

    /**
     * Unlike most native calls in this class, this one is not guarded by syncObj.
     */
    public void hotspotSetPassiveMode(boolean passiveMode)
    {
        hotspotLog(TAG, "Setting passive mode = " + passiveMode);
        hotspotLog(TAG, String.format("handle = %x", nativeHandle));
        nativeSetPassiveMode(nativeHandle, passiveMode);
    }

    /**
     * Saves the native library's state string under SETTINGS_LIBRARY_STATE. The constructor passes
     * it back to nativeHotspotInit, so the state survives a restart only if this ran first. commit
     * writes synchronously on the calling thread.
     */
    public void hotspotSaveState()
    {
        String libraryState = nativeHotspotGetLibraryState(nativeHandle);

        SharedPreferences          prefs  = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor   editor = prefs.edit();

        editor.putString(SETTINGS_LIBRARY_STATE, libraryState);
        editor.commit();
    }

    /**
     * Request the login.
     *
     * @param info The returned WifiInfo object from check wifi connection.
     *
     */
    public void hotspotLogin(WifiInfo info)
    {
        // The SSID is built from the WifiInfo and the BSSID normalised by CoreUtils.stripBssid
        // before the threaded overload is called.
        final SSID   ssid  = new SSID(info);
        final String bssid = CoreUtils.stripBssid(info.getBSSID());
        hotspotLog(TAG, "SSID=<"+ssid.getString()+">");

        hotspotLogin(ssid, bssid);
    }

    /**
     * Starts a thread that broadcasts LOGIN_STARTED, runs the native login under syncObj, handles
     * notifications for notice codes and then maps the result to one final broadcast. The finally
     * block adds ssid and bssid to that final intent in every path, including after a caught
     * Throwable.
     */
    public void hotspotLogin(final SSID ssid, final String bssid)
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                Intent intent = null;
                try
                {
                    // The lock is taken inside the try, so an exception thrown while it is held
                    // releases it before the catch turns the outcome into LOGIN_FAILED.
                    synchronized(syncObj)
                    {
                        intent = new Intent(LOGIN_STARTED);
                        intent.putExtra("ssid", ssid.getString());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

                        hotspotLog(TAG, "Calling login for SSID: " + ssid.toString() +
                            " BSSID: " + bssid);

                        int result = nativeHotspotLogin(nativeHandle, ssid.getBytes(), bssid);

                        hotspotLog(TAG, Log.INFO, "Login attempt finished: return code = " + result +
                            ", sequence = " + nativeHotspotGetSequence(nativeHandle));
                        // Notifications are handled before the switch, so their broadcasts
                        // (message, config update, software update) go out before the final login
                        // result.
                        if (result == DS_CONNECT_OK_NOTICE || result == DS_CONNECT_NOTICE ||
                                result == DS_CONNECT_OK_NO_LOGIN_NOTICE)
                        {
                            processNotifications();
                        }

                        // Example: 0x33 (OK_NOTICE) first handles notifications, then may upload
                        // logs and ends as LOGIN_SUCCESSFUL. 0x64, or any code not listed, ends as
                        // LOGIN_FAILED.
                        switch (result)
                        {
                            case DS_CONNECT_OK:
                            case DS_CONNECT_OK_NOTICE:
                                // Runs on this thread while syncObj is held, so a log upload
                                // delays the LOGIN_SUCCESSFUL broadcast.
                                uploadLogsToServerIfRequired(false);
                                intent = new Intent(LOGIN_SUCCESSFUL);
                                break;

                            case DS_CONNECT_NO_CREDENTIALS:
                            case DS_CONNECT_NEED_USERNAME:
                            case DS_CONNECT_NEED_PASSWORD:
                            case DS_CONNECT_NEED_BOTH:
                                 intent = new Intent(LOGIN_NO_ACCOUNT);
                                 break;

                            case DS_CONNECT_BLACKLISTED:
                                hotspotLog(TAG, "server blacklisted network " + ssid);
                                intent = new Intent(LOGIN_FAILED);
                                intent.putExtra("blacklisted", true);
                                break;

                            case DS_CONNECT_NEED_TC_ACCEPT:
                                intent = new Intent(LOGIN_NEED_TC_ACCEPT);
                                break;

                            case DS_CONNECT_OK_NO_LOGIN:
                            case DS_CONNECT_OK_NO_LOGIN_NOTICE:
                                uploadLogsToServerIfRequired(false);
                                intent = new Intent(LOGIN_NONE_REQUIRED);
                                break;

                            default:
                                intent = new Intent(LOGIN_FAILED);
                                break;
                        }
                    }
                }

                catch (Throwable e)
                {
                    hotspotLog(TAG, "Throwable in hotspotLogin: " + e.toString());
                    intent = new Intent(LOGIN_FAILED);
                }

                finally
                {
                    // Every completed path has replaced the LOGIN_STARTED intent, so this adds
                    // ssid and bssid to the final one before sending it.
                    if (intent != null)
                    {
                        intent.putExtra("ssid", ssid.getString());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(sContext.getPackageName());
                        hotspotLog(TAG, "login intent broadcast = " + intent);
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Unlike login, the lock is held for the whole run, including the final broadcast in the
     * finally block.
     */
    public void hotspotLogout(WifiInfo info)
    {
        final SSID   ssid  = new SSID(info);
        final String bssid = CoreUtils.stripBssid(info.getBSSID());

        Thread thread = new Thread()
        {
            public void run()
            {
                // make sure that just one native library call happens at a time.
                synchronized(syncObj)
                {
                    Intent intent = null;
                    try
                    {
                        intent = new Intent(LOGOUT_STARTED);
                        intent.putExtra("ssid", ssid.getString());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

                        hotspotLog(TAG, "Calling logout");

                        int result = nativeHotspotLogout(nativeHandle);

                        // Reuses the LOGOUT_STARTED intent, so the ssid and bssid extras carry
                        // over. A native result of 0 means success; any other value means failure.
                        intent.setAction(result == 0 ? LOGOUT_SUCCESSFUL : LOGOUT_FAILED);
                    }

                    catch (Throwable e)
                    {
                        hotspotLog(TAG, "Throwable in hotspotLogout thread: " + e.toString());
                        // This fresh intent carries no ssid or bssid extras.
                        intent = new Intent(LOGOUT_FAILED);
                    }

                    finally
                    {
                        if (intent != null)
                        {
                            intent.setPackage(sContext.getPackageName());
                            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                        }
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Most simple accessors take syncObj around a single native call. Those without it (sequence,
     * library state, QoS scores, ping values, post-login messages, TC text) call the native
     * library directly.
     */
    public String hotspotGetUserCode()
    {
        synchronized(syncObj)
        {
            return nativeHotspotGetUserCode(nativeHandle);
        }
    }

    public long hotspotGetSequence()
    {
        return nativeHotspotGetSequence(nativeHandle);
    }

    /**
     * Decodes the native key string from Base64, RSA-encrypts the bytes with the public key from
     * the PUBLIC_KEY_NAME asset and returns the ciphertext Base64-encoded. An exception while
     * reading the key or encrypting yields null. No lock is taken.
     */
    public String hotspotKeyStr()
    {
        byte[] code_base64 = Base64.decode(nativeHotspotKeyStr(nativeHandle).getBytes(), Base64.DEFAULT);

        String security_code;
        try
        {
            security_code = Base64.encodeToString(Crypto.RSAEncrypt(code_base64,
                    Crypto.readPublicKey("RSA", sContext.getResources().getAssets().open(PUBLIC_KEY_NAME))),
                    Base64.DEFAULT);
        }

        catch (Exception e)
        {
            hotspotLog(TAG, "hotspotKeyStr(): got an exception trying to Encrypt security key");
            security_code = null;
        }

       return security_code;
    }

    public String hotspotGetSig()
    {
        synchronized(syncObj)
        {
            return nativeHotspotGetSig(nativeHandle);
        }
    }

    /**
     * Returns the same value hotspotSaveState stores, without saving it.
     */
    public String hotspotGetLibraryState()
    {
        return nativeHotspotGetLibraryState(nativeHandle);
    }

    /**
     * Asks the native side to register again (true) and returns the raw registration code, without
     * broadcasting or persisting it.
     */
    public int hotspotReRegisterDevice()
    {
        synchronized(syncObj)
        {
            return nativeHotspotRegisterDevice(nativeHandle, true);
        }
    }

    /**
     * Calls into aggregate report; processes pending notifications if any are signalled.
     */
    public int hotspotAggregateReport(Context context, boolean bCached)
    {
        synchronized(syncObj)
        {
            hotspotLog(TAG, "hotspotAggregateReport (this:" + this +") (nativeHandle:" + nativeHandle + ")");

            // bCached is passed on as the native pending flag. Notifications run on this thread
            // while the lock is still held, before the code is returned.
            int ret = nativeHotspotAggregateReport(nativeHandle, bCached);

            if (ret == DS_CONNECT_ALIVE_NOTICE)
            {
                processNotifications();
            }

            return ret;
        }
    }


    /**
     * Calls into QoS Report for the currently connected network.
     */
    public void hotspotQoSReport(Context context, String payload)
    {
        // Runs synchronously on the caller's thread. The native return value is discarded, and any
        // Throwable is logged and swallowed.
        hotspotLog(TAG, "hotspotQoSReport (this:" + this +") (nativeHandle:" + nativeHandle + ")");

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo  info  = wifiManager.getConnectionInfo();
        SSID ssid     = new SSID(info);

        String    bssid = null;
        if (info.getBSSID() != null)       // may be null
        {
            bssid = CoreUtils.stripBssid(info.getBSSID());
        }

        synchronized(syncObj)
        {
            try
            {
                // The SSID bytes and the BSSID are sent only as a pair: if the SSID is empty or no
                // BSSID is known, both become null.
                byte[] ssidBytes = (ssid.length() > 0 && bssid != null) ? ssid.getBytes() : null;
                String apBssid = (bssid != null && ssid.length() > 0) ? bssid : null;

                hotspotLog(TAG, "Calling QoSReport for payload: " + payload);

                nativeHotspotQoSReport(nativeHandle, ssidBytes, apBssid, payload);
            }

            catch (Throwable e)
            {
                hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + e.toString());
            }
        }
    }

    /**
     * Test network. If any notifications are present, they will be processed.
     *
     * @param context Context for requesting latest data about the wifi network.
     */
    public Thread hotspotTestNetwork(Context context)
    {
        hotspotLog(TAG, "testNetwork (this:" + this +") (nativeHandle:" + nativeHandle + ")");

        // Wi-Fi details are read on the caller's thread, so the test uses the network seen at call
        // time even if the connection changes before the thread runs.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo  info  = wifiManager.getConnectionInfo();
        final SSID ssid = new SSID(info);

        String    bssid = null;
        if (info.getBSSID() != null)       // may be null
        {
            bssid = CoreUtils.stripBssid(info.getBSSID());
        }

        // Copied into a final local so the anonymous thread class can capture it.
        final String finalBssid = bssid;

        Thread thread = new Thread()
        {
            public void run()
            {
                synchronized(syncObj)
                {
                    // ALIVE_STARTED carries a starttime in milliseconds and only those network
                    // extras that are known.
                    Intent intent = new Intent(ALIVE_STARTED);
                    if (ssid.length() > 0)
                    {
                        intent.putExtra("ssid", ssid.getString());
                    }
                    if (finalBssid != null)
                    {
                        intent.putExtra("bssid", finalBssid);
                    }
                    intent.putExtra("starttime", System.currentTimeMillis());
                    intent.setPackage(sContext.getPackageName());
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

                    try
                    {
                        // Same pairing rule as hotspotQoSReport: both SSID and BSSID are sent, or
                        // neither.
                        byte[] ssidBytes = (ssid.length() > 0 && finalBssid != null) ? ssid.getBytes() : null;

                        String apBssid = (finalBssid != null && ssid.length() > 0) ? finalBssid : null;

                        hotspotLog(TAG, "Calling test network for SSID: " + ssid +
                            " BSSID: " + apBssid);

                        int result = nativeHotspotTestNetwork(nativeHandle, ssidBytes, apBssid);

                        if (result == DS_CONNECT_ALIVE_NOTICE)
                        {
                            processNotifications();
                        }

                        switch (result)
                        {
                            case DS_CONNECT_ALIVE:
                            case DS_CONNECT_ALIVE_NOTICE:
                                intent = new Intent(ALIVE);
                                break;

                            default:
                                intent = new Intent(NOT_ALIVE);
                                break;
                        }

                        // endtime is set only when the native call returns; the NOT_ALIVE intent
                        // built after a Throwable has none.
                        intent.putExtra("endtime", System.currentTimeMillis());
                    }

                    catch (Throwable e)
                    {
                        hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: " + e.toString());
                        intent = new Intent(NOT_ALIVE);
                    }

                    finally
                    {
                        // bssid is added only together with a non-empty SSID, so unlike
                        // ALIVE_STARTED the final intent never carries a BSSID alone.
                        if (ssid.length() > 0)
                        {
                            intent.putExtra("ssid", ssid.getString());
                            if (finalBssid != null)
                            {
                                intent.putExtra("bssid", finalBssid);
                            }
                        }
                        hotspotLog(TAG, "test network intent broadcast = " + intent);
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                    }
                }
            }
        };

        // Returning the started thread lets callers join it instead of waiting for the broadcast.
        thread.start();
        return thread;
    }

    /**
     * The scoring is computed entirely by the native library; these three calls take no lock.
     */
    public double hotspotGetQosScore(
            double latency, double jitter, double loss, double downSpeed, double upSpeed)
    {
        return nativeHotspotGetQosScore(nativeHandle, latency, jitter, loss, downSpeed, upSpeed);
    }

    public double hotspotGetQosScoreV2(double connectTime, double transferTime)
    {
        return nativeHotspotGetQosScoreV2(nativeHandle, connectTime, transferTime);
    }

    public double hotspotGetQosLinkScore(int linkSecurity)
    {
        return nativeHotspotGetQosLinkScore(nativeHandle, linkSecurity);
    }

    public String hotspotRegUrl()
    {
        synchronized(syncObj)
        {
            return nativeHotspotRegUrl(nativeHandle);
        }
    }

    /**
     * Runs the ping test synchronously and without syncObj, so it can overlap guarded native
     * calls. The native side builds and returns the EchoResults object.
     */
    public EchoResults hotspotPingTest(
            String destination, int pings, int timeoutInSeconds, boolean bandwidthTest, int fileSize)
    {
        hotspotLog(TAG, "Invoking native Ping Test function for " + pings + " pings, timeout " + timeoutInSeconds + ", bandwidth " + bandwidthTest);

        EchoResults results = nativeHotspotPingTest(nativeHandle, destination, pings, timeoutInSeconds, bandwidthTest, fileSize);
        return results;
    }

    private double €TEST€_calculateCongestionScore(int nPings, int nSuccess, double stdDev, double avg)
    {
        double lossScale = Math.pow((double) nPings / 2.0, 2.0);
        double lossFactor = Math.exp(-Math.pow(nPings - nSuccess, 3.0) / lossScale);
        hotspotLog(TAG, "lossfactor=" + lossFactor);

        double invCv = Math.max(1.0 - stdDev / avg, 0.0);
        hotspotLog(TAG, "invertion of coefficient of variation =" + invCv);

        return invCv * lossFactor;
    }

    private EchoResults €TEST€_createGreatPings()
    {
        double score = €TEST€_calculateCongestionScore(10, 10, 0.08991082, 0.1718);
        EchoResults results = new EchoResults(10, score, 374744.4319432851, 0.524391112287491);
        results.setBigPings(48.0519, 34.3681411143,
                new double[] { 30.928, 86.738, 20.134, 20.214, 19.125, 19.463, 19.619, 87.335, 86.08, 90.883 });
        results.setSmallPings(0.1718, 0.08991082,
                new double[] { 0.262, 0.275, 0.121, 0.142, 0.224, 0.101, 0.122, 0.004, 0.186, 0.281 });
        hotspotLog(TAG, "Bandwidth good ");
        return results;
    }

    private EchoResults €TEST€_createNoPings()
    {
        double[] smallPings = new double[0];
        double[] bigPings = new double[0];
        EchoResults results = new EchoResults(10, 0.0, 0.0, 1.0);
        results.setBigPings(0.0, 0.0, bigPings);
        results.setSmallPings(0.0, 0.0, smallPings);
        hotspotLog(TAG, "Bandwidth bad ");
        return results;
    }

    private EchoResults €TEST€_createPoorPings()
    {
        double score = €TEST€_calculateCongestionScore(10, 10, 161.30181375161288, 230.8318);
        EchoResults results = new EchoResults(10, score, 374744.4319432851, 0.524391112287491);
        results.setBigPings(165.85189999999997, 71.29741910679516,
                new double[] { 309.928, 86.738, 200.134, 200.214, 198.125, 199.463, 199.619, 87.335, 86.08, 90.883 });
        results.setSmallPings(230.8318, 161.30181375161288,
                new double[] { 296.262, 234.375, 196.521, 521.642, 521.224, 196.901, 85.722, 85.004, 84.986, 85.681 });
        hotspotLog(TAG, "Bandwidth poor ");
        return results;
    }

    private String €TEST€_doubleArrayToString(double[] values)
    {
        StringBuilder sb = new StringBuilder("");
        char separator = '[';
        for (double value : values)
        {
            sb.append(separator);
            sb.append(Double.valueOf(value));
            separator = ',';
        }
        return sb.append(']').toString();
    }

    /**
     * Clamps implausible averages: a value above 10000 or below 0 is logged and reported as 0. For
     * example, 12000 becomes 0, while exactly 10000 passes through.
     */
    public double hotspotGetPingAvg()
    {
        double pingAvg = nativeHotspotGetPingAvg(nativeHandle);

        if (pingAvg > 10000 || pingAvg < 0)
        {
            hotspotLog(TAG, "Ping Avg was a bit large .... " + pingAvg);
            pingAvg = 0;
        }

        return pingAvg;
    }

    public int hotspotGetPingNsuccess()
    {
        return nativeHotspotGetPingNsuccess(nativeHandle);
    }

    public int hotspotGetPingNpings()
    {
        return nativeHotspotGetPingNpings(nativeHandle);
    }

    public double hotspotGetPingStddev()
    {
        return nativeHotspotGetPingStddev(nativeHandle);
    }

    /**
     * Reads the reachability target from a string resource; the null check returns false without
     * calling native code.
     */
    public boolean hotspotConnectivityExists()
    {
        synchronized(syncObj)
        {
            String pingURL = sContext.getString(R.string.ds_reachability_domain);

            if (pingURL == null)
            {
                return false;
            }

            return nativeHotspotConnectivityExists(nativeHandle, pingURL);
        }
    }

    public boolean hotspotCanLogout()
    {
        synchronized(syncObj)
        {
            boolean canLogout = false;

            canLogout = nativeHotspotCanLogout(nativeHandle);

            return canLogout;
        }
    }

    public boolean hotspotMapIsBroken()
    {
        boolean mapIsBroken = false;

        mapIsBroken = nativeHotspotMapIsBroken(nativeHandle);

        return mapIsBroken;
    }

    /**
     * Registers on a new thread under syncObj. Any state other than pending calls the native side
     * with true; pending calls it with false. The result is broadcast as "complete", "pending" or
     * "unknown" (0x9A gives "unknown") but is not persisted or handed back to native code;
     * hotspotSetRegistration does that.
     */
    public void hotspotRegister(final int currentState)
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                synchronized(syncObj)
                {
                    hotspotLog(TAG, "hotspotRegister: state = " + currentState);
                    int regResult;

                    if (currentState != DS_CONNECT_REG_PENDING)
                    {
                        hotspotLog(TAG, "hotspotRegister: re-registering device");
                        regResult = nativeHotspotRegisterDevice(nativeHandle, true);
                    }

                    else
                    {
                        hotspotLog(TAG, "hotspotRegister: registering device");
                         regResult = nativeHotspotRegisterDevice(nativeHandle, false);
                    }

                    hotspotLog(TAG, "hotspotRegister: new state = " + regResult);

                    Intent intent = new Intent(ACTION_REGISTRATION_CHANGE);
                    switch (regResult)
                    {
                        case DS_CONNECT_REG_COMPLETE:
                            intent.putExtra("registered", REGISTRATION_COMPLETE);
                            break;

                        case DS_CONNECT_REG_PENDING:
                            intent.putExtra("registered", REGISTRATION_PENDING);
                            break;

                        default:
                            intent.putExtra("registered", REGISTRATION_UNKNOWN);
                            break;
                    }
                    intent.setPackage(sContext.getPackageName());
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                }
            }
        };

        thread.start();
    }

    /**
     * Stores the state as a preference string (0x96 as "complete", 0x97 as "pending", anything
     * else as "unknown") and then passes the raw code to the native library. Both steps run under
     * syncObj, so the two stay in step with other native calls.
     */
    @SuppressLint("CommitPrefEdits")
    public void hotspotSetRegistration(Context context, int newState)
    {
        synchronized(syncObj)
        {
            SharedPreferences          prefs  = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
            SharedPreferences.Editor   editor = prefs.edit();
            String newRegState = REGISTRATION_UNKNOWN;

            switch (newState)
            {
                case DS_CONNECT_REG_COMPLETE:
                    newRegState = REGISTRATION_COMPLETE;
                    break;

                case DS_CONNECT_REG_PENDING:
                    newRegState = REGISTRATION_PENDING;
                    break;

                default:
                    break;
            }

            editor.putString(SETTINGS_REGISTRATION_STATUS, newRegState);
            editor.commit();

            nativeHotspotSetRegistration(nativeHandle, newState);
        }
    }

    /**
     * Takes syncObj and then the class monitor. The static synchronized logging methods also lock
     * Hotspot.class, so no log write reaches native code during teardown. Any other code that
     * nests these two locks must take them in the same order.
     */
    public void hotspotDeinit()
    {
        synchronized(syncObj)
        {
            synchronized(Hotspot.class)
            {
                nativeHotspotDeinit(nativeHandle);
            }
        }
    }

    /**
     * Enables an easywifi network and, on success, records it as enabled locally.
     *
     * @param netId - system netid.
     * @param disableOthers - passed on to the native library.
     *
     */
    public boolean hotspotEasywifiNetworkEnable(int netId, boolean disableOthers)
    {
        boolean ok = false;

        // Only the native call is guarded. The preference write happens after the lock is
        // released, and only on success.
        synchronized(syncObj)
        {
            ok = nativeHotspotEasywifiNetworkEnable(nativeHandle, netId, disableOthers);
        }

        if (ok)
        {
            hotspotEasywifiNetworkEnableLocally();
        }

        return ok;
    }

    public void hotspotDisconnect(final boolean user)
    {
        synchronized(syncObj)
        {
            nativeHotspotDisconnect(nativeHandle, user);
        }
    }

    /**
     * When the ds_store_personal_creds_locally resource is true, the real username and password go
     * to the local script store and the native library receives only placeholders. For net id 12
     * these are each prefix followed by "12". Otherwise the real values are passed through.
     */
    public boolean hotspotCredentialAdd(int netId, String username, String password)
    {
        synchronized(syncObj)
        {
            Resources res = sContext.getResources();

            if ( res.getBoolean(R.bool.ds_store_personal_creds_locally))
            {
                saveCredentials(netId, username, password);
                username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + netId;
                password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + netId;
            }
            return nativeHotspotCredentialAdd(nativeHandle, netId, username, password);
        }
    }

    /**
     * When local storage is on, the local copy is removed first and then the native entry, both
     * under syncObj.
     */
    public boolean hotspotCredentialDelete(int netId)
    {
        synchronized(syncObj)
        {
            Resources res = sContext.getResources();

            if ( res.getBoolean(R.bool.ds_store_personal_creds_locally))
            {
                deleteCredentials(netId);
            }

            return nativeHotspotCredentialDelete(nativeHandle, netId);
        }
    }

    /**
     * Same substitution as hotspotCredentialAdd: the local store is overwritten and the native
     * side sees only the placeholders.
     */
    public boolean hotspotCredentialEdit(int netId, String username, String password)
    {
        synchronized(syncObj)
        {
            Resources res = sContext.getResources();

            if ( res.getBoolean(R.bool.ds_store_personal_creds_locally))
            {
                saveCredentials(netId, username, password);
                username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + netId;
                password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + netId;
            }

            return nativeHotspotCredentialEdit(nativeHandle, netId, username, password);
        }
    }

    /**
     * The account operations pass straight through under syncObj and return the native codes or
     * flags unchanged.
     */
    public int hotspotAccountExists(String username, String password)
    {
        synchronized(syncObj)
        {
            int result = nativeHotspotAccountExists(nativeHandle, username, password);
            return result;
        }
    }

    public int hotspotAccountCreate(String username, String password, boolean tcAccepted)
    {
        synchronized(syncObj)
        {
            return nativeHotspotAccountCreate(nativeHandle, username, password, tcAccepted);
        }
    }
    public int hotspotAccountEdit(int netId)
    {
        synchronized(syncObj)
        {
            return nativeHotspotAccountEdit(nativeHandle, netId);
        }
    }

    public boolean hotspotAccountAddDevice()
    {
        synchronized(syncObj)
        {
            return nativeHotspotAccountAddDevice(nativeHandle);
        }
    }

    /**
     * The arguments are forwarded in order; the native declaration names these parameters otp and
     * carrier.
     */
    public boolean hotspotAccountAddVpn(String username, String password)
    {
        synchronized(syncObj)
        {
            return nativeHotspotAccountAddVpn(nativeHandle, username, password);
        }
    }

    /**
     * Triggers the upload of logs to the server. Forced to ensure upload happens.
     *
     */
    public void hotspotUploadLogs()
    {
        // Holding syncObj keeps the upload and the log clear that follows it from interleaving
        // with other native calls.
        synchronized(syncObj)
        {
            uploadLogsToServerIfRequired(true);
        }
    }

    /**
     * Uploads the logs to the server if forced, if an earlier upload is still pending,
     * or if the configuration always requires it.
     * @param isForced - force the upload (true) or defer to rules (false)
     */
    void uploadLogsToServerIfRequired(boolean isForced)
    {
        // Example: with logUploadMode ON_CLIENT_ERROR and the pending flag false, a non-forced
        // call after a successful login does nothing. Forcing, a stored true flag or mode ALWAYS
        // each lead to an upload. Every caller in this class holds syncObj.
        if (isForced || requireUploadLogToServer(sContext) ||
            mCoreConfiguration.logUploadMode == HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS)
        {
            // A result of 0 means the upload worked. Only then are the native log cleared and the
            // pending flag reset, so after a failure both remain for the next attempt.
            int result = nativeHotspotLogUpload(nativeHandle);
            if (result == 0)
            {
                // we uploaded, reset the pending flag.
                nativeHotspotLogClear(nativeHandle);
                setRequireUploadLogToServer(sContext, false);
            }
            else
            {
                hotspotLog(TAG, "upload logs to server failure");
                // the pending flag is left as it is.
            }
        }
    }

    /**
     * Pending-upload flag, false when never set. It is static so it can be read and set without a
     * Hotspot instance.
     */
    public static boolean requireUploadLogToServer(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
        return prefs.getBoolean(SETTINGS_UPLOAD_LOGS_SERVER, false);
    }

    public static void setRequireUploadLogToServer(Context context, boolean req)
    {
        SharedPreferences          prefs  = context.getSharedPreferences(SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor   editor = prefs.edit();
        editor.putBoolean(SETTINGS_UPLOAD_LOGS_SERVER, req);
        editor.commit();
    }

    public String hotspotHotspotMessage()
    {
        synchronized(syncObj)
        {
            return nativeHotspotHotspotMessage(nativeHandle);
        }
    }

    /**
     * Reads only the local preference and makes no native call, so it reflects the last enable or
     * disable recorded on this device.
     */
    public boolean hotspotEasywifiNetworkIsEnabled()
    {
        SharedPreferences prefs = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        return prefs.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);
    }

    /**
     * Clears only the local flag; the native library is not told.
     */
    public void hotspotEasywifiNetworkDisable()
    {
        SharedPreferences          prefs  = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);;
        SharedPreferences.Editor   editor = prefs.edit();

        editor.putBoolean(SETTINGS_EASYWIFI_ENABLED, false);
        editor.commit();
    }

    /**
     * Sets the local flag without a native enable; hotspotEasywifiNetworkEnable calls it after a
     * successful native enable.
     */
    public void hotspotEasywifiNetworkEnableLocally()
    {
        SharedPreferences          prefs  = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor   editor = prefs.edit();

        editor.putBoolean(SETTINGS_EASYWIFI_ENABLED, true);
        editor.commit();
    }

    /**
     * These pass the raw SSID bytes and BSSID through without taking syncObj.
     */
    public String hotspotGetPostLoginMessage(byte[] ssid, String bssid)
    {
        return nativeHotspotGetPostLoginMessage(nativeHandle, ssid, bssid);
    }

    public String hotspotGetPostLoginMessageAlways(byte[] ssid, String bssid)
    {
        return nativeHotspotGetPostLoginMessageAlways(nativeHandle, ssid, bssid);
    }

    public String hotspotUuid()
    {
        return nativeHotspotUuid(nativeHandle);
    }

    public boolean hotspotAcceptTC(byte[] ssid, String bssid)
    {
        return nativeHotspotAcceptTC(nativeHandle, ssid, bssid);
    }

    /**
     * A null SSID is sent as null bytes; the native result is returned unchanged.
     */
    public boolean hotspotLocationAPUpdate(
            double cur_lat, double cur_lon, double pos_accuracy, float spread, int track_count, boolean indoors,
            SSID ssid, String bssid)
    {
        synchronized(syncObj)
        {
            byte[] wifi_ssid = null;
            if (null != ssid)
            {
                wifi_ssid = ssid.getBytes();
            }
            return nativeHotspotLocationAPUpdate(
                    nativeHandle, cur_lat, cur_lon, pos_accuracy, spread, track_count, indoors, wifi_ssid, bssid);
        }
    }

    public void hotspotLocationUpdate(
            double cur_lat, double cur_lon, double accuracy, float speed, String vendor,
            SSID ssid, String bssid)
    {
        synchronized(syncObj)
        {
            byte[] wifi_ssid = null;
            if (null != ssid)
            {
                wifi_ssid = ssid.getBytes();
            }

            nativeHotspotLocationUpdate(nativeHandle, cur_lat, cur_lon, accuracy, speed, vendor, wifi_ssid, bssid);
        }
    }

    public void hotspotLocationLogUpload()
    {
        synchronized(syncObj)
        {
            nativeHotspotLocationLogUpload(nativeHandle);
        }
    }

    /**
     * The native side returns an Object[], which is cast to GetWifiResult[]; the cast succeeds
     * only if the native code created an array of that runtime type.
     */
    public GetWifiResult[] hotspotGetWifi(double latitude, double longitude)
    {
        return (GetWifiResult[]) nativeHotspotGetWifi(nativeHandle, latitude, longitude);
    }

    public String hotspotGetTC(byte[] ssid, String bssid)
    {
        return nativeHotspotGetTC(nativeHandle, ssid, bssid);
    }

    /**
     * The community-message switch and its query each run under syncObj and return the native
     * result directly.
     */
    public boolean hotspotCommunityMessageEnable()
    {
        synchronized(syncObj)
        {
            return nativeHotspotCommunityMessageEnable(nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageDisable()
    {
        synchronized(syncObj)
        {
            return nativeHotspotCommunityMessageDisable(nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageIsEnabled()
    {
        synchronized(syncObj)
        {
            return nativeHotspotCommunityMessageIsEnabled(nativeHandle);
        }
    }

    /**
     * Replaces the stored configuration, then asks the native side to refresh. A negative native
     * result sets mConfigUpdateFailed and returns false without broadcasting, though the new
     * configuration stays in place. A null argument does nothing and returns true. Java monitors
     * are reentrant, so processNotifications can call this while already holding syncObj.
     */
    public Boolean doConfigUpdate(CoreConfiguration newCoreCfg)
    {
        synchronized(syncObj)
        {
            hotspotLog(TAG, "doConfigUpdate called");
            if (newCoreCfg != null)
            {
                mCoreConfiguration = newCoreCfg;
                LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(sContext);

                if (nativeHotspotConfigUpdate(nativeHandle) < 0)
                {
                    hotspotLog(TAG, "doConfigUpdate failed");
                    mConfigUpdateFailed.set(true);
                    return false;
                }

                Intent intent = new Intent(Hotspot.ACTION_CONFIG_UPDATE);
                intent.setPackage(sContext.getPackageName());
                localBroadcastMgr.sendBroadcast(intent);
            }
            return true;
        }
    }

    /**
     * Swaps in the configuration and pushes its maxGreyShade to native code, with no lock, no
     * broadcast and no native configuration refresh. logUploadMode takes effect at the next upload
     * check.
     */
    public void reloadHotspotPolicy(CoreConfiguration newCoreCfg)
    {
        if (newCoreCfg != null)
        {
            mCoreConfiguration = newCoreCfg;
            hotspotSetMaxGreyShade(newCoreCfg.maxGreyShade);
        }
    }

    private Boolean doConfigUpdateOnFailure(CoreConfiguration coreCfg)
    {
        if (mConfigUpdateFailed.compareAndSet(true, false))
        {
            return doConfigUpdate(coreCfg);
        }
        else
        {
            return true;
        }
    }

    /**
     * Converts up to two IPv4 servers to ints for the native call. For a list of one IPv6 entry
     * followed by IPv4 entries A and B, it sends A and B. A null list sends 0 and 0, an empty list
     * returns false without a native call, and syncObj is not taken.
     */
    public boolean hotspotSetDnsServers(List<InetAddress> dnsServers)
    {
        int dns1 = 0;
        int dns2 = 0;

        if (dnsServers != null)
        {
            hotspotLog(TAG, dnsServers.size() + " DNS servers provided");

            int[]           iDns       = new int[dnsServers.size()];
            int             numServers = iDns.length;

            if (numServers == 0)
            {
                hotspotLog(TAG, "Empty DNS server list");
                return false;   // can't do anything.
            }

            int i = 0;
            for (InetAddress dns : dnsServers)
            {
                // Only 4-byte (IPv4) addresses are kept, and i counts them, so i can end up below
                // the list size.
                if (dns.getAddress().length != 4)
                {
                    continue;
                }
                iDns[i] = ipAddress(dns);
                hotspotLog(TAG, "DNS server: " + dns.toString() + " (" + iDns[i] + ")");
                i++;
            }

            // With zero or one IPv4 entry only dns1 is set; with none it is the array default 0.
            // Entries after the second are ignored.
            if (i <= 1)
            {
                dns1 = iDns[0];
            }

            else
            {
                dns1 = iDns[0];
                dns2 = iDns[1];
            }
        }


        return nativeHotspotSetDnsServers(dns1, dns2);
    }

    /**
     * Packs the address with the first octet in the lowest byte, as d<<24 | c<<16 | b<<8 | a. For
     * example, octets 1,2,3,4 give 0x04030201 (67305985). A last octet of 128 or more sets the
     * sign bit and gives a negative int.
     */
    private int ipAddress(InetAddress inetAddr)
    {
        byte[] bytes = inetAddr.getAddress();

        int address = (bytes[3] & 0xff) << 24 |
                (bytes[2] & 0xff) << 16 |
                (bytes[1] & 0xff) << 8  |
                (bytes[0] & 0xff);

        return address;
    }

    /**
     * Formats "simName/networkName [simCode/networkCode]" from TelephonyManager. The literal
     * fallback is kept if the manager is missing or any call throws.
     */
    public String getNetworkOperatorName(Context context)
    {
        String operatorName = "unknown/unknown [0/0]";

        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    
            if (tm != null)
            {
                operatorName = String.format("%s/%s [%s/%s]",
                        tm.getSimOperatorName(),
                        tm.getNetworkOperatorName(),
                        tm.getSimOperator(),
                        tm.getNetworkOperator());
            }
        }

        catch (Exception e) { }

        hotspotLog(TAG, "operator name = " + operatorName);
        return operatorName;
    }

    public String hotspotGetUserAgent()
    {
        return USER_AGENT;
    }

    /**
     * Checks, in order: supplicant state COMPLETED; BSSID and SSID present; a non-zero IP; a
     * stripped BSSID other than all zeros; and, before API 21, an active network of type Wi-Fi.
     * The first failed check, or any exception, returns false.
     */
    private static boolean isWifiConnected(WifiInfo info)
    {
        if (info == null)
            return false;

        try {
            SupplicantState state = info.getSupplicantState();
            if (state != SupplicantState.COMPLETED)
                return false;

            String bssid = info.getBSSID();
            if (bssid == null)
                return false;

            String ssid = info.getSSID();
            if (ssid == null)
                return false;

            int  ipAddress = info.getIpAddress();
            if (ipAddress == 0)
                return false;

            String mac = CoreUtils.stripBssid(bssid);
            if (mac.equals("000000000000"))
                return false;

            // before 5.0 the active network must also be wifi
            if (Build.VERSION.SDK_INT < 21)
            {
                ConnectivityManager cm = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netinfo = cm.getActiveNetworkInfo();
                if (netinfo == null || netinfo.getType() != ConnectivityManager.TYPE_WIFI)
                    return false;
            }

            return true;
        }

        catch (Exception e)
        {
            hotspotLog(TAG, "isWifiConnected: exception " + e);
        }

       return false;
    }


    /**
     * @return Current security status of the link.
     */
    public static int getLinkSecurity()
    {
        // Returns UNKNOWN (3) without a context, Wi-Fi manager or connection info, and
        // DISCONNECTED (2) when isWifiConnected fails. Otherwise it looks up the connected AP in
        // the scan results: SECURE (1) or UNSECURE (0) from its capabilities, or UNKNOWN when no
        // scan result matches.
        Context             context     = sContext;

        if (context == null)
        {
            return UNKNOWN;
        }

        WifiManager         wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null)
        {
            return UNKNOWN;
        }

        WifiInfo info        = wifiManager.getConnectionInfo();

        if (info == null)
        {
            return UNKNOWN;
        }

        if (isWifiConnected(info))
        {
            SSID ssid         = new SSID(info);
            // bssidString is the currently connected AP.
            String bssidString   = info.getBSSID();
            List<ScanResult> networkList = wifiManager.getScanResults();
            if (networkList != null)
            {
                for (ScanResult network : networkList)
                {
                    // A match needs the scan SSID, after CoreUtils.hexString, to equal
                    // ssid.getString(), and the scan BSSID to equal the unstripped BSSID from
                    // WifiInfo exactly.
                    String s = CoreUtils.hexString(network.SSID);
                    if (s.equals(ssid.getString()) &&
                            network.BSSID.equals(bssidString))
                    {
                        return CoreUtils.hasSecureCapabilities(network.capabilities) ? SECURE : UNSECURE;
                    }
                }
            }
        }

        else
        {
            return DISCONNECTED;
        }

        return UNKNOWN;
    }

    /**
     * Each call builds a new HotspotScriptStore over sContext; the credential methods that call
     * these hold syncObj.
     */
    private void deleteCredentials(int netId)
    {
        final HotspotScriptStore scriptStore = new HotspotScriptStore(sContext);
        scriptStore.credStoreCredDelete(netId);
    }

    private void saveCredentials(int netId, String username, String password)
    {
        final HotspotScriptStore scriptStore = new HotspotScriptStore(sContext);
        scriptStore.credStoreCredSet(username, password, netId);
    }

    /**
     * These helpers need no handle, so they work before any instance exists, provided the library
     * loaded.
     */
    public static String hotspotWPAPSK(String ssid, String password)
    {
        return nativeHotspotWPAPSK(ssid, password);
    }

    public static String hotspotVersion()
    {
        return nativeHotspotVersion();
    }

    /**
     * Log messages from SDK to native log file.
     *
     * @param TAG - String tag used in the logcat entry
     * @param level - int indicating level of the entry, uses Log.* defines
     * @param message - String message to write to the native log
     */
    public static synchronized void hotspotLog(String TAG, int level, String message)
    {
        // Logcat output happens only for Log.INFO and only when sLoggingEnabled. The native log
        // takes every level from INFO up (INFO, WARN, ERROR, ASSERT), and DEBUG and VERBOSE
        // messages are dropped. Because the method is static synchronized, calls are serialised on
        // Hotspot.class.
        long tick = System.currentTimeMillis();

        if (sLoggingEnabled)
        {
            switch (level)
            {
                case Log.INFO:
                    Log.i(TAG, "@" + tick + ": " + message);
                    break;
                default:
                    break;
            }
        }
        
        if (level >= Log.INFO)
        {
            nativeHotspotLog(TAG + " [" + tick + "] " + message);
        }
    }

    /**
     * Log messages from SDK to native log file with the level ERROR.
     *
     * @param TAG - String tag used in the logcat entry
     * @param message - String message to write to the native log
     */
    public static synchronized void hotspotLog(String TAG, String message)
    {
        // Logs at ERROR, so these messages reach the native log but never logcat.
        hotspotLog(TAG, Log.ERROR, message);
    }

    public static synchronized void hotspotLogExt(String TAG, String message, int nFds)
    {
        if (sLoggingEnabled)
        {
            String msg = "nfds=" + nFds + ": " + message;
        }

        // The native log line always includes the nFds count, whatever sLoggingEnabled says.
        nativeHotspotLog(TAG + " [nfds=" + nFds + "]: " + message);
    }

    /**
     * Renders the full stack trace into one string and logs it at ERROR level, so it goes to the
     * native log only.
     */
    public static void hotspotLogStackTrace(String TAG, Exception e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();
        hotspotLog(TAG, "Trace: " + exceptionAsString);
    }

    public static void hotspotLogStackTrace(String TAG, Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();
        hotspotLog(TAG, "Trace: " + exceptionAsString);
    }

    /**
     * Set the name of the logfile for the SDK.
     * The file name will be prepended with the path to application-specific storage.
     *
     * @param name - String containing the name of the new logfile
     */
    public static void hotspotSetLogFileName(Context context, String name)
    {
        // Does nothing for a null context. The log file is the external files directory plus the
        // separator plus name plus ".txt", so name "core" gives a path ending in core.txt. When
        // getExternalFilesDir returns null, only a failure message is logged.
        if (context != null)
        {
            File storageDir = context.getExternalFilesDir(null);

            String message;

            if (storageDir != null)
            {
                String filename = String.format("%s%s%s.txt",
                        storageDir.getAbsolutePath(), File.separator, name);

                nativeHotspotSetLogFileName(filename);

                message = "Set logfile to: " + filename;
            }

            else
            {
                message = "Failed to set logfile name: " + name;
            }

            hotspotLog(Hotspot.TAG, message);
        }
    }

    private native void nativeSetMaxGreyShade(long nativeHandle, int maxGreyShade);

    private native void nativeSetPassiveMode(long nativeHandle, boolean passiveMode);

    private native double nativeHotspotGetPingStddev(long nativeHandle);

    private native double nativeHotspotGetPingAvg(long nativeHandle);

    private native int nativeHotspotGetPingNsuccess(long nativeHandle);

    private native int nativeHotspotGetPingNpings(long nativeHandle);

    private native EchoResults nativeHotspotPingTest(
            long nativeHandle, String destination, int pings, int timeout, boolean bandwidthTest, int fileSize);

    private native double nativeHotspotGetQosLinkScore(long nativeHandle, int linkSecurity);

    private native double nativeHotspotGetQosScore(long nativeHandle, double latency, double jitter, double loss,
            double downSpeed, double upSpeed);

    private native double nativeHotspotGetQosScoreV2(long nativeHandle, double connectTime, double transferTime);

    private native boolean nativeHotspotConnectivityExists(long nativeHandle, String url);

    /**
     * Returns the handle used by every later instance call; the constructor treats 0 as failure.
     */
    private native long nativeHotspotInit(String license, String storageDir,
                                          String deviceId, int state, String keys[], String values[], Object context, String locale,
                                          String libState, int maxGreyShade, String extraHeader, boolean passivemode);

    private native void nativeHotspotLogClear(long nativeHandle);

    private native int nativeHotspotLogUpload(long nativeHandle);

    /**
     * Returns the bit mask that processNotifications decodes; a value equal to DS_CONNECT_N_ERROR
     * stops that method early.
     */
    private native int nativeHotspotNotifications(long nativeHandle);

    private native boolean nativeHotspotUpdateTemplates(long nativeHandle);

    /**
     * The boolean is true for hotspotReRegisterDevice and for hotspotRegister outside the pending
     * state, and false otherwise.
     */
    private native int nativeHotspotRegisterDevice(long nativeHandle, boolean someoneElse);

    private native String nativeHotspotKeyStr(long nativeHandle);

    private native int nativeHotspotAggregateReport(long nativeHandle, boolean pending);

    private native String nativeHotspotGetSig(long nativeHandle);

    private native String nativeHotspotGetLibraryState(long nativeHandle);

    private native int nativeHotspotTestNetwork(long nativeHandle, byte[] ssid, String bssid);

    private native int nativeHotspotLogin(long nativeHandle, byte[] ssid, String bssid);

    private native int nativeHotspotLogout(long nativeHandle);

    private native void nativeHotspotSetRegistration(long nativeHandle, int state);

    private native void nativeHotspotDeinit(long nativeHandle);

    private native boolean nativeHotspotEasywifiNetworkEnable(long nativeHandle,
                                                              int networkId, boolean disable);

    private native void nativeHotspotDisconnect(long nativeHandle, boolean user);

    private native String nativeHotspotGetUserCode(long nativeHandle);

    private native long nativeHotspotGetSequence(long nativeHandle);

    private native String nativeHotspotSoftwareUpdateURL(long nativeHandle);

    private native String nativeHotspotRegUrl(long nativeHandle);

    private static native String nativeHotspotVersion();

    /**
     * Takes no handle; it receives the two packed IPv4 values from hotspotSetDnsServers.
     */
    private native boolean nativeHotspotSetDnsServers(int len0, int len1);

    private native int nativeHotspotQoSReport(long nativeHandle,
            byte[] ssid, String bssid, String jsonpayload);

    /**
     * Native function to write a message to the native log.
     */
    private static native void nativeHotspotLog(String TAG);

    /**
     * Native function to set the name of the file used to write logging from native code.
     * @param path - String containing the new file path for logging.
     */
    private static native void nativeHotspotSetLogFileName(String path);

    private native String nativeHotspotGetPostLoginMessage(long nativeHandle, byte[] ssid, String bssid);

    private native String nativeHotspotGetPostLoginMessageAlways(long nativeHandle, byte[] ssid, String bssid);

    private native String nativeHotspotMessageURL(long nativeHandle);
    
    private native String nativeHotspotHotspotMessage(long nativeHandle);

    private native String nativeHotspotMessage(long nativeHandle);

    private native String nativeHotspotUuid(long nativeHandle);

    private native boolean nativeHotspotCanLogout(long nativeHandle);

    private native boolean nativeHotspotMapIsBroken(long nativeHandle);

    private native boolean nativeHotspotCredentialAdd(long nativeHandle, int network_id, String username, String password);

    private native boolean  nativeHotspotCredentialDelete(long nativeHandle, int network);

    private native boolean nativeHotspotCredentialEdit(long nativeHandle, int network_id, String username, String password);

    private native int nativeHotspotAccountExists(long nativeHandle, String username, String password);

    private native int nativeHotspotAccountCreate(long nativeHandle, String username, String password, boolean tc_accepted);

    private native int nativeHotspotAccountEdit(long nativeHandle, int network_id);

    private native boolean nativeHotspotAccountAddDevice(long nativeHandle);

    private native boolean nativeHotspotAccountAddVpn(long nativeHandle, String otp, String carrier);

    private native boolean nativeHotspotAcceptTC(long nativeHandle, byte[] ssid, String bssid);

    private native boolean nativeHotspotLocationAPUpdate(long nativeHandle, double cur_lat, double cur_lon, double pos_accuracy,
                                                         float spread, int track_count, boolean indoors,
                                                         byte[] ssid, String bssid);

    private native void nativeHotspotLocationUpdate(long nativeHandle, double cur_lat, double cur_lon, double accuracy,
                                                    float speed, String vendor, byte[] ssid, String bssid);

    private native void nativeHotspotLocationLogUpload(long nativeHandle);

    private native Object[] nativeHotspotGetWifi(long nativeHandle, double latitude, double longitude);

    private native String nativeHotspotGetTC(long nativeHandle, byte[] ssid, String bssid);

    private native boolean nativeHotspotCommunityMessageEnable(long nativeHandle);

    private native boolean nativeHotspotCommunityMessageDisable(long nativeHandle);

    private native boolean nativeHotspotCommunityMessageIsEnabled(long nativeHandle);

    private native int nativeHotspotConfigUpdate(long nativeHandle);

    /**
     * Reads the notification mask once and handles each set bit in a fixed order: register,
     * message, core log, config, local templates, software update. For example, a mask of 0x44
     * sends ACTION_MESSAGE and then runs doConfigUpdate. Callers hold syncObj, and the nested
     * native calls run on the same thread.
     */
    private void processNotifications()
    {
        int notifications = nativeHotspotNotifications(nativeHandle);
        Intent intent;

        hotspotLog(TAG, "processNotifications = " + notifications);

        // DS_CONNECT_N_ERROR is -1, with every bit set, so it is rejected before the bit tests;
        // otherwise every branch would fire.
        if (notifications == DS_CONNECT_N_ERROR)
        {
            return;
        }

        if ((notifications & DS_CONNECT_N_REGISTER) != 0)
        {
            // With auto-registration off, the register bit is ignored and no broadcast is sent.
            if (!mDoNotRegister)
            {
                hotspotLog(TAG, "Re-registering device");

                intent = new Intent(ACTION_SERVER_REGISTER_NOTIFY);
                intent.setPackage(sContext.getPackageName());
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
            }
        }

        if ((notifications & DS_CONNECT_N_MESSAGE) != 0)
        {
            hotspotLog(TAG, "Message is pending");

            // url and text are each added only when non-null; the message broadcast is sent even
            // if both are missing.
            String url = nativeHotspotMessageURL(nativeHandle);
            String text = nativeHotspotMessage(nativeHandle);

            intent = new Intent(ACTION_MESSAGE);

            if (url != null)
            {
                intent.putExtra("url", url);
            }

            if (text != null)
            {
                intent.putExtra("text", text);
            }

            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
        }

        if ((notifications & DS_CONNECT_N_CORE_LOG) != 0)
        {
            hotspotLog(TAG, "Notification to send logs to server is pending");
            // Forced, so the upload runs whatever logUploadMode or the pending flag say.
            uploadLogsToServerIfRequired(true);
        }

        if ((notifications & DS_CONNECT_N_CONFIG) != 0)
        {
            hotspotLog(TAG, "Configuration update pending");
            // Passes the current configuration, so only the native refresh and the broadcast take
            // effect; a failure sets mConfigUpdateFailed.
            doConfigUpdate(mCoreConfiguration);
            hotspotLog(TAG, "Configuration update done");
        }
        if ((notifications & DS_CONNECT_N_LOCAL_TEMPLATES) != 0)
        {
            // The boolean result is ignored.
            nativeHotspotUpdateTemplates(nativeHandle);
        }

        if ((notifications & DS_CONNECT_N_SOFTWARE) != 0)
        {
            String    url;

            SharedPreferences prefs = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);

            // cache the update URL
            url = prefs.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);

            // Once a URL is stored it is reused for every later software notification, and the
            // native side is not asked again. A null from native is written with putString, which
            // removes the key, so the next notification asks again.
            if (url == null)
            {
                url = nativeHotspotSoftwareUpdateURL(nativeHandle);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(SETTINGS_SOFTWARE_UPDATE_URL, url);
                editor.commit();
            }

            if (url != null)
            {
                intent = new Intent(ACTION_SOFTWARE_UPDATE);
                intent.putExtra("url", url);
                intent.setPackage(sContext.getPackageName());
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
            }

            else
            {
                hotspotLog(TAG, "No update URL found");
            }
        }

    }

    private static native String nativeHotspotWPAPSK(String networkid, String password);
}
