/*
 * Wraps one Hotspot engine held in static fields and shared by every OMDSHotspot instance.
 * Construction and reinitHotspot run the initialization under mSyncObj: a device ID is read from
 * DsPrefs or generated and saved, then the engine is built once and the initialized flag is set.
 * Most other methods delegate to mDSHotspot, and some URL-encode the result, returning null if
 * encoding fails. These calls need a prior successful initialization, because mDSHotspot is null
 * until then. Each instance subscribes a LocationReceiver that caches the latest coordinates, and
 * hotspotLocationUpdate forwards them from a background thread. HotspotLogger writes each message
 * both to the Android log and to the engine's own log.
 */
package com.cytaren.ds;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.event.EventCenter;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.data.DsPrefs;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.OSInitializer;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class OMDSHotspot implements NonObfuscateable {

    /**
     * hotspotLogin returns DS_CONNECT_ERROR or DS_CONNECT_OK, hotspotDisconnect returns
     * DS_LOGOUT_OK or DS_CONNECT_ERROR, and hotspotSetDSRegistered passes DS_CONNECT_REG_COMPLETE
     * to the engine.
     */
    public final static int DS_CONNECT_ERROR = 255;
    public final static int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
    public final static int DS_CONNECT_REG_UNKNOWN = 153;
    public final static int DS_CONNECT_REG_ERROR = 152;
    public final static int DS_CONNECT_REG_PENDING = 151;
    public final static int DS_CONNECT_REG_COMPLETE = 150;
    public final static int DS_CONNECT_LOGIN_FAILED = 100;
    public final static int DS_CONNECT_LOGIN_STARTED = 90;
    public final static int DS_CONNECT_NO_CREDENTIALS = 102;
    public final static int DS_CONNECT_NEED_USERNAME = 103;
    public final static int DS_CONNECT_NEED_PASSWORD = 104;
    public final static int DS_CONNECT_NEED_BOTH = 105;
    public final static int DS_CONNECT_NEED_TC_ACCEPT = 106;
    public final static int DS_CONNECT_OK_NOTICE = 51;
    public final static int DS_CONNECT_OK = 50;
    public final static int DS_CONNECT_NOTICE = 54;
    public final static int DS_CONNECT_OK_NO_LOGIN = 52;
    public final static int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
    public final static int DS_LOGOUT_OK = 20;
    public static String mModel;
    /**
     * Passed as-is to the Hotspot constructor, and also stored with its dashes removed in
     * mLicenseStripped.
     */
    public static final String mLicence = "xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx";

    public final static int DS_ACCOUNT_DOES_NOT_EXIST = 419;
    public final static int DS_ACCOUNT_EXISTS = 0;

    public final static int DS_ACCOUNT_INVALID_PASSWORD = 204;

    /**
     * Static and overwritten on every initialization, so it reflects the default locale at the
     * most recent construction.
     */
    public static String mLocaleStr;

    /**
     * Shared engine, created only while initialized is false; every delegating method dereferences
     * it without a null check.
     */
    public static Hotspot mDSHotspot;

    /**
     * Static guard: once true, later constructions skip building the engine until reinitHotspot
     * clears it.
     */
    private static boolean initialized = false;

    /**
     * Static, so the context from the most recent construction is the one used by all instances.
     */
    private static Context appContext = null;

    public static Object mSyncObj = new Object();

    /**
     * Loaded from DsPrefs or freshly generated during the first initialization; it stays null if
     * both steps fail.
     */
    public static String deviceId = null;

	/**
	 * Kept as strings and empty until the first location event; hotspotLocationUpdate parses them
	 * only when both are non-empty.
	 */
	private String latitude="";
	
	private String longitude="";
	
	private Double altitude;
	
	private float accuracy;

	/**
	 * Cached on first use by isGPSProviderEnabled and shared by all instances.
	 */
	static LocationManager locationManager;

	/**
	 * Writes into the enclosing instance's location fields, so each instance sees only the events
	 * delivered to its own receiver; null events are ignored.
	 */
	private class LocationReceiver extends OMEventReceiver<OMLocationEvent> {

		@Override
		public void onEvent(OMLocationEvent event) {
			if (event != null) {
				latitude = event.getLat();
				longitude = event.getLong();
				altitude = event.getAltitude();
				accuracy = event.getAccuracy();
			}
		}
	}

	private static final String TAG = "OM.DS.OMDSHotspot";
    public String mLicenseStripped;
    public String mCountryCode;

    public OMDSHotspot(Context context) {
        HotspotInit(context);
    }

    /**
     * Locale, model and context are refreshed on every call, but the device ID and engine are set
     * up only while initialized is false.
     */
    private void HotspotInit(Context context) {

        synchronized(mSyncObj) {
            this.appContext = context;
            // Dashes are removed, so "ab-cd" becomes "abcd".
            mLicenseStripped = mLicence.replaceAll("-", "");

            Locale locale = Locale.getDefault();
            mLocaleStr = locale != null ? locale.toString() : null;
            // Set model name
            mModel = Build.MODEL;
            mCountryCode = locale.getCountry();
            if (!initialized) {
                Hotspot.DeviceIdentifiers ids = null;
                // deviceId not available already,then we need to generate new deviceId
                try {
                    // Preferences are checked first; only when no ID is stored is the registration
                    // flag cleared, a new ID generated, and that ID saved.
                    deviceId = DsPrefs.getPrefDeviceId(this.appContext);
                    if (deviceId == null) {
                        // Device id is null so we need to generate new device id.
                        Log.i(TAG, "Device id is null so generating it");
                        DsPrefs.getInstance(context).setDsRegistered(false);
                        deviceId = DeviceInfo.getSecuredDeviceId(this.appContext);
                        DsPrefs.setPrefDeviceId(this.appContext, deviceId);
                    }

                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
                if (deviceId != null) {
                    try {
                        Logger.i(TAG,new Object[]{ "Deviceid :", deviceId });
                        ids = new Hotspot.DeviceIdentifiers();
                        ids.operatorName = null;
                        ids.deviceId = deviceId;
                        // Pipe-separated string: the scheme, followed by the server host names.
                        String mDsURLs = "https|" + "dsipsw.net" + "|" + "dsipsw.net"
                                + "|" + "dsipsl.net" + "|" + "dsipsc.net";

                        Hotspot.CoreConfiguration configuration = new Hotspot.CoreConfiguration();
                        configuration.logUploadMode = 1;
                        configuration.maxGreyShade = 14;

                        mDSHotspot = new Hotspot(this.appContext, mLicence, ids, configuration, mDsURLs,false
                        );

                        // Set only after the Hotspot constructor returns without throwing; any
                        // exception leaves the flag false, so the next construction tries again.
                        initialized = true;
                        HotspotLogger.i(TAG, "deviceId: " + deviceId);
                    } catch (Exception e) {
                        initialized = false;
                        e.getMessage();
                        Logger.e(TAG,e.getMessage());
                    }
                } else {
                    String msg = "Cannot proceed: no deviceId";
                    initialized = false;
                    HotspotLogger.e(TAG, msg);
                }
            } else {
                // A repeated construction keeps the existing engine and device ID.
                String msg = "Hotspot is already initialized";
                HotspotLogger.e(TAG, msg);
            }
        }
        // Runs outside the lock on every call, including repeated construction and reinitHotspot,
        // so each call registers one more receiver.
        EventCenter.getInstance().subscribe(OMLocationEvent.class, new LocationReceiver());
    }

    private boolean hotspotEasywifiNetworkEnable() {
        return mDSHotspot.hotspotEasywifiNetworkEnable(101268, false);
    }

    public static class HotspotLogger {

        /**
         * Synchronized across all callers; the Android log tag gets "@" plus the current time in
         * milliseconds appended, while the engine log receives the plain tag.
         */
        public static synchronized void log(int severity, String tag, String msg) {
            String currentTag = tag + "@" + System.currentTimeMillis();
            Log.println(severity, currentTag, msg);
            Hotspot.hotspotLog(tag, msg);
        }

        public static void i(String tag, String msg) {
            int info = Log.INFO;
            log(info, tag, msg);
        }

        public static void e(String tag, String msg) {
            int error = Log.ERROR;
            log(error, tag, msg);
        }
    }

    public static void hotspotLog(String mesgType, String msg) {
        HotspotLogger.i(mesgType, msg);
    }

    /**
     * Prints the full stack trace into a string and logs it at info level through hotspotLog.
     */
    public static void hotspotLogStackTrace(String msgType, Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        hotspotLog(msgType, "Trace: " + sw.toString());
    }

    public static void hotspotLogStackTrace(String msgType, Throwable err) {
        StringWriter sw = new StringWriter();
        err.printStackTrace(new PrintWriter(sw));
        hotspotLog(msgType, "Trace: " + sw.toString());
    }

    /**
     * Returns the license string with dashes removed, computed during initialization.
     */
    public String hotspotTypeStr() {
        return mLicenseStripped;
    }

    /**
     * Returns null if encoding throws, including when mLicenseStripped is null.
     */
    public String hotspotTypeStrEncoded() {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(mLicenseStripped, "UTF-8");
        } catch (Exception ex) {
            // just return null
        }
        return encoded;
    }

    /**
     * Always returns null, as does hotspotPlainKeyStr.
     */
    public String hotspotKeyStrEncoded() {
        return null;
    }

    public String hotspotPlainKeyStr() {
        return null;
    }

    public String hotspotEncKeyStr() {
        return mDSHotspot.hotspotKeyStr();
    }

    /**
     * Newlines are removed before URL-encoding. If the encode call throws, the newline-stripped
     * key is returned; if the engine returns null, replaceAll throws, and the method returns null.
     */
    public String hotspotEncKeyStrEncoded() {
        String keyStrEnc = null;
        try {
            keyStrEnc = hotspotEncKeyStr();
            keyStrEnc = keyStrEnc.replaceAll("\n", "");
            keyStrEnc = URLEncoder.encode(keyStrEnc, "UTF-8");
        } catch (Exception e) {
            // return unencoded key anyway
        }
        return keyStrEnc;
    }

    public String hotspotUuid() {
        return mDSHotspot.hotspotUuid();
    }

    /**
     * Returns null if the engine call or the encoding throws.
     */
    public String hotspotUuidEncoded() {
        String uuidEnc = null;
        try {
            uuidEnc = URLEncoder.encode(hotspotUuid(), "UTF-8");
        } catch (Exception e) {
            // just return null
        }
        return uuidEnc;
    }

    public boolean hotspotSetDnsServers(List<InetAddress> dnsServers) {
        return mDSHotspot.hotspotSetDnsServers(dnsServers);
    }

    /**
     * URL-encodes the locale captured at initialization; a null locale string makes encode throw,
     * which yields null.
     */
    public String hotspotLocaleEncoded() {
        String localeStr = null;
        try {
            localeStr = URLEncoder.encode(mLocaleStr, "UTF-8");
        } catch (Exception ex) {
            // just return null
        }
        return localeStr;
    }

    public String hotspotModelEncoded() {
        String modelStr = null;
        try {
            modelStr = URLEncoder.encode(mModel, "UTF-8");
        } catch (Exception ex) {
            // just return null
        }
        return modelStr;
    }

    public String hotspotGetSig() {
        return mDSHotspot.hotspotGetSig();
    }

    /**
     * Returns the engine signature unchanged, or null if the engine call throws.
     */
    public String hotspotSigEncoded() {
        String sigStr = null;
        try {
            sigStr = hotspotGetSig();
        } catch (Exception ex) {
            // just return null
        }
        return sigStr;
    }

    public long hotspotGetSequence() {
        return mDSHotspot.hotspotGetSequence();
    }

    /**
     * Checks run in order: null connection info, then a null SSID or BSSID, each returning
     * DS_CONNECT_ERROR. After that, DS_CONNECT_OK is returned whenever the engine call returns
     * without throwing, and exceptions propagate to the caller.
     */
    public int hotspotLogin(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            HotspotLogger.e(TAG, "hotspotLogin: getConnectionInfo returned null");
            return DS_CONNECT_ERROR;
        }
        if ((wifiInfo.getSSID() == null) || (wifiInfo.getBSSID() == null)) {
            hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
            return DS_CONNECT_ERROR;
        }
        HotspotLogger.i(TAG, "Calling hotspotLogin");
        SSID dsSsid = new SSID(wifiInfo);

        CoreUtils.stripBssid(wifiInfo.getBSSID());
        mDSHotspot.hotspotLogin(wifiInfo);

        hotspotLog("OMDSHotspot Hotpotlogin called for ", "SSID=<" + dsSsid.getString() + ">");

        return DS_CONNECT_OK;
    }

    public void hotspotSetDSRegistered() {
        hotspotSetRegistration(DS_CONNECT_REG_COMPLETE);
    }

    /**
     * Uses the shared static context, so the context from the latest construction is the one
     * passed to the engine.
     */
    private void hotspotSetRegistration(int regStatus) {
        mDSHotspot.hotspotSetRegistration(appContext, regStatus);
    }

    /**
     * DS_LOGOUT_OK is returned only if both the engine disconnect and the session-ended report
     * succeed; any exception leaves DS_CONNECT_ERROR.
     */
    public int hotspotDisconnect() {
        int result = DS_CONNECT_ERROR;
        try {
            mDSHotspot.hotspotDisconnect(false);
            new HotspotSessionReporter(this.appContext, true).sessionEnded();
            result = DS_LOGOUT_OK;
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Convenience method for uploading any outstanding logs to the DS server.
     */
    public void hotspotUploadLogs() {
        // Upload failures are swallowed, so the caller receives no signal of success or failure.
        try {
            mDSHotspot.hotspotUploadLogs();
        } catch (Exception ex) {
            // ignore
        }
    }

    public String hotspotCountryCode() {
        return mCountryCode;
    }

    public String hotspotCountryCodeEncoded() {
        String countryStr = null;
        try {
            countryStr = URLEncoder.encode(mCountryCode, "UTF-8");
        } catch (Exception ex) {
            // just return null
        }
        return countryStr;
    }
    
	/**
	 * Returns false when no LocationManager can be obtained; once one is found, it is cached for
	 * later calls.
	 */
	private static boolean isGPSProviderEnabled(Context context) {
		if (locationManager == null)
			locationManager = OSInitializer.getInstance(context)
					.getLocationManagerInstance();
		if (locationManager != null) {
			return locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return false;
	}

	/**
	 * Work runs on a named background thread, so the method returns at once and the thread reads
	 * the location fields whenever it gets to run.
	 */
	public void hotspotLocationUpdate() {
		Runnable locationThread = new Runnable() {
			@Override
			public void run() {
				try {
					WifiManager wifiManager = (WifiManager) appContext
							.getApplicationContext().getSystemService(
									Context.WIFI_SERVICE);
					if (wifiManager != null) {
						// Real coordinates are sent only when GPS is enabled and both latitude and
						// longitude are non-empty; a malformed number makes parseDouble throw,
						// which the catch below logs.
						if (isGPSProviderEnabled(appContext)
								&& !StringUtils.isNullOrEmpty(latitude)
								&& !StringUtils.isNullOrEmpty(longitude)) {
							mDSHotspot.hotspotLocationUpdate(
									Double.parseDouble(latitude),
									Double.parseDouble(longitude), altitude,
									accuracy, null,
									new SSID(wifiManager.getConnectionInfo()),
									null);
							Logger.i(
									TAG,
									new Object[] { "hotspotLocationUpdate: latitude, longitude, altitude and SSID" });
						} else {
							// Without usable coordinates, these fixed values are sent together
							// with the current SSID.
							mDSHotspot.hotspotLocationUpdate(100.0, 1000.0,
									-10000000.0, 0.0f, null,
									new SSID(wifiManager.getConnectionInfo()),
									null);
							Logger.i(
									TAG,
									new Object[] { "hotspotLocationUpdate: Latitude, longitude and altitude not found" });
						}

					} else {
						Logger.i(TAG,
								new Object[] { "hotspotLocationUpdate: SSID not available" });
					}
				} catch (Exception e) {
					Logger.e(TAG, "Exception:", e.getMessage());
				}
			}
		};
		new NamedThread(locationThread, "SMC.UpdateDSLocation").start();
	}
	
	/**
	 * Returns true on API 21 and above when any supported 64-bit ABI name contains "64"; below API
	 * 21 it always returns false.
	 */
	public boolean is64Bit()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			for(String ABI:Build.SUPPORTED_64_BIT_ABIS)
			{
				if(ABI.contains("64"))
				{
						return true;
				}
			}
				return false;
		}
		return false;
	}

    /**
     * Clearing the flag first forces HotspotInit to reload the device ID and build a new engine,
     * replacing the shared instance.
     */
    public void reinitHotspot(Context context) {
        initialized = false;
        HotspotInit(context);
    }

    public boolean hotspotAcceptTC(byte[] ssid, String bssidString) {
        return mDSHotspot.hotspotAcceptTC(ssid, bssidString);
    }

    public String hotspotGetTC(byte[] ssid, String bssidString) {

        String strDSTermsConditions = mDSHotspot.hotspotGetTC(ssid, bssidString);
        return strDSTermsConditions;
    }

    public boolean isHotSpotInitialized() {
        return initialized;
    }

    /**
     * Takes the raw SSID bytes and the BSSID from the SSID object; success is logged, failure is
     * not.
     */
    public boolean _acceptTC(SSID ssidObj) {
        byte[] ssid = ssidObj.getBytes();
        String bssid = ssidObj.getBssid();
        
        boolean result = hotspotAcceptTC(ssid, bssid);
        if (result) {
            hotspotLog(TAG, "acceptTC succeeded");
        }
        return result;
    }
}
