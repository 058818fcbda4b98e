/*
 * Wraps the native Themis library, which is loaded once in a static initializer. Each public Jni*
 * method forwards to its private native counterpart only when that load succeeded. Otherwise it
 * logs an error, and the create methods return THEMIS_API_RET_UNKNOWN while the process methods do
 * nothing. The constructor sets up native logging once per process. The nested classes are data
 * carriers handed to the native calls: header, access points, cells and location go in, and
 * PreparedQuery and ThemisResponseMsgAction are passed as result holders. ThemisResponseMsgAction
 * maps its numeric action onto the THEMIS_SERVER_RESPONSE_ACTION enum.
 */
package com.cytaren.themis.dns;

import android.content.Context;
import android.os.Environment;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.themis.HexUtils;
import com.sollevel.util.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class JniHelper implements NonObfuscateable {

    // Result of calling System.loadLibrary. ( <code>true</code> if library
    // loaded successfully)
    private static boolean libraryLoaded;
    static {
        // A failed load is caught rather than rethrown, so the class still initializes and every
        // wrapper then takes its logging branch.
        try {
            System.loadLibrary("Themis");
            libraryLoaded = true;
            Logger.info("OM.JniHelper", "Themis library loaded successfully");
        } catch (UnsatisfiedLinkError ule) {
            libraryLoaded = false;
            Logger.error("OM.JniHelper", "Unable to load Themis library. - Themis will not be supported");
        }
    }

    /**
     * Both paths are computed once at class initialization and end in '/', so a file name can be
     * appended directly; OM_DIR is the "OM/" folder under the external storage root.
     */
    public static final String SDCARD_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/";
    public static final String OM_DIR = SDCARD_DIR + "OM/";

    /**
     * Return values common to all Themis functions
     */
    public static final int THEMIS_API_RET_SUCCESS = 0;

    /**
     * Codes 1 to 3 describe failures. On the Java side only THEMIS_API_RET_UNKNOWN is produced, as
     * the default whenever the library did not load.
     */
    public static final int THEMIS_API_RET_ERROR_INVALID_INPUT = 1;

    public static final int THEMIS_API_RET_TOO_LARGE_INPUT = 2;

    public static final int THEMIS_API_RET_UNKNOWN = 3;

    /**
     * Configures the log for Themis library
     */
    private native int SetThemisLogConfig(String logLocation, int logLevel);

    /**
     * Builds an AP query message into msgContainer
     */
    private native int CreateThemisMsgAPQuery(ThemisMessageHeader OMthHeader,
            int numOfWifiQueryVersionToSend, String wifiQueryVersion, String wifiQueryVersions,
            int numOfGssapVersions, AccessPoint[] apNodes, int numOfCellNetworks,
            CellularNetwork[] cellNetworks, LocationInfo locationInfo, String clientTime,
            PreparedQuery msgContainer);

    /**
     * Builds a key exchange message into msgContainer
     */
    private native int CreateThemisMsgKeyExchange(ThemisMessageHeader OMthHeader,
            String clientTime, String modulus, String base, String clientKey,
            PreparedQuery msgContainer);

    /**
     * Processes an AP query response, storing the result in msgAction
     */
    private native void ProcessThemisMsgAPQueryResponse(ThemisMessageHeader OMthHeader, int status,
            int errorCode, String responseJson, ThemisResponseMsgAction msgAction);

    /**
     * Processes a key exchange response, storing the result in msgAction
     */
    private native void ProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader OMthHeader,
            String responseJson, ThemisResponseMsgAction msgAction);

    /**
     * Double-checked on configLogged. The unlocked test skips the lock after the first
     * construction, and the locked test stops two threads that both passed it from configuring
     * twice. The flag is set whatever setLogConfgParams returns, so a failed configuration is not
     * retried by later instances.
     */
    public JniHelper(Context context) {
        if (!configLogged) {
            synchronized (JniHelper.class) {
                if (!configLogged) {
                    setLogConfgParams(context);
                    configLogged = true;
                    Logger.info("OM.JniHelper", "setLogConfig called IsLogConfigSet = true");
                } else {
                    Logger.verbose("OM.JniHelper", "setLogConfig is already called");
                }
            }
        }
    }

    /**
     * Process-wide flag shared by every JniHelper instance and read by each constructor.
     */
    private static boolean configLogged = false;

    /**
     * Context.getDir creates the app-private "LOG" directory if it is missing. The path gets a
     * trailing '/' before being passed with the current Logger level. The constructor ignores the
     * returned status.
     */
    private int setLogConfgParams(Context context) {
        int returnVal = THEMIS_API_RET_UNKNOWN;
        if (libraryLoaded) {
            String LogConfigFilePath = context.getDir("LOG", Context.MODE_PRIVATE)
                    .getAbsolutePath() + "/";
            returnVal = SetThemisLogConfig(LogConfigFilePath, Logger.getLogLevel());
        } else {
            Logger.error("OM.JniHelper", "ThemisLib library not loaded."
                    + "setLogConfig Failed.");
        }
        return returnVal;
    }

    /**
     * Returns whatever the native call returns. If the library is absent it returns
     * THEMIS_API_RET_UNKNOWN and msgContainer is not touched, so its query stays as the caller
     * left it.
     */
    public int JniCreateThemisMsgAPQuery(ThemisMessageHeader OMthHeader,
            int numOfWifiQueryVersionToSend, String wifiQueryVersion, String wifiQueryVersions,
            int numOfGssapVersions, AccessPoint[] apNodes, int numOfCellNetworks,
            CellularNetwork[] cellNetworks, LocationInfo locationInfo, String clientTime,
            PreparedQuery msgContainer) {
        int returnVal = THEMIS_API_RET_UNKNOWN;
        if (libraryLoaded) {
            returnVal = CreateThemisMsgAPQuery(OMthHeader, numOfWifiQueryVersionToSend,
                    wifiQueryVersion, wifiQueryVersions, numOfGssapVersions, apNodes,
                    numOfCellNetworks, cellNetworks, locationInfo, clientTime, msgContainer);
        } else {
            Logger.error("OM.JniHelper", "ThemisLib library not loaded."
                    + "CreateThemisMsgAPQuery Failed.");
        }
        return returnVal;

    }

    /**
     * Same guard and fallback as the AP query wrapper: the native status is returned, or
     * THEMIS_API_RET_UNKNOWN with msgContainer untouched.
     */
    public int JniCreateThemisMsgKeyExchange(ThemisMessageHeader OMthHeader, String clientTime,
            String modulus, String base, String clientKey, PreparedQuery msgContainer) {
        int returnVal = THEMIS_API_RET_UNKNOWN;
        if (libraryLoaded) {
            returnVal = CreateThemisMsgKeyExchange(OMthHeader, clientTime, modulus, base,
                    clientKey, msgContainer);
        } else {
            Logger.error("OM.JniHelper", "ThemisLib library not loaded."
                    + "CreateThemisMsgKeyExchange Failed.");
        }
        return returnVal;
    }

    /**
     * No status is returned. When the library is missing, msgAction keeps its prior contents; a
     * freshly built holder has mResponseAction 0, which getAction maps to THEMIS_SUCCESS.
     */
    public void JniProcessThemisMsgAPQueryResponse(ThemisMessageHeader OMthHeader, int status,
            int errorCode, String responseJson, ThemisResponseMsgAction msgAction) {
        if (libraryLoaded) {
            ProcessThemisMsgAPQueryResponse(OMthHeader, status, errorCode, responseJson, msgAction);
        } else {
            Logger.error("OM.JniHelper", "ThemisLib library not loaded."
                    + "ProcessThemisMsgAPQueryResponse Failed.");
        }
    }

    public void JniProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader OMthHeader,
            String responseJson, ThemisResponseMsgAction msgAction) {
        if (libraryLoaded) {
            ProcessThemisMsgKeyExchangeResponse(OMthHeader, responseJson, msgAction);
        } else {
            Logger.error("OM.JniHelper", "ThemisLib library not loaded."
                    + "ProcessThemisMsgKeyExchangeResponse Failed.");
        }

    }

    /**
     * Fields default to empty strings rather than null.
     */
    public static class ThemisMessageHeader implements NonObfuscateable {
        public String UUID = "";
        public String encryptionKey = "";
        public String iv = "";
    }

    public static class LocationInfo implements NonObfuscateable {
        public double Latitude;
        public double Longitude;
    }

    public static class AccessPoint implements NonObfuscateable {
        public String SSID;
        public String SSIDHex;
        public boolean isOpen;
        public int bssidCount;
        public ArrayList<BSSID> bssidList;

        /**
         * bssidCount records the list size at the time of this call, and later changes to the list
         * do not update it. A null list throws NullPointerException.
         */
        public void setBssidList(ArrayList<BSSID> bssidList) {
            this.bssidList = bssidList;
            bssidCount = bssidList.size();
        }

        /**
         * SSIDHex is derived from the UTF-8 bytes of ssid, so both fields stay in step only when
         * set through this method. A null ssid throws NullPointerException.
         */
        public void setSSID(String ssid) {
            this.SSID = ssid;
            SSIDHex = HexUtils.toHex(ssid.getBytes(Charset.forName("UTF-8")));
        }

        /**
         * se is 1 for an open network and 0 otherwise. Every BSSID value is followed by a comma,
         * so values "a1" and "b2" give "[a1,b2,]". A null bssidList throws NullPointerException.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            {
                sb.append(" SSID = " + SSID);
                sb.append(", se = " + (isOpen ? 1 : 0));
                sb.append(", BSSIDs = " + SSID);
                sb.append('[');
                for (BSSID bssid : bssidList) {
                    sb.append(bssid.value);
                    sb.append(',');
                }
                sb.append(']');
            }
            sb.append('}');
            return sb.toString();
        }
    }

    public static class BSSID implements NonObfuscateable {
        public String value;

        public BSSID(String bssidString) {
            this.value = stripBssid(bssidString);
        }

        /**
         * Drops every ':' and keeps all other characters, so "00:1a:2b" becomes "001a2b" while '-'
         * separators survive. A null input gives "".
         */
        public String stripBssid(String mac) {
            String parsedMac = "";

            if (mac == null)
                return parsedMac;

            for (int i = 0; i < mac.length(); i++) {
                char check = mac.charAt(i);
                if (check == ':')
                    continue;
                else {
                    String toAppend = parsedMac + mac.charAt(i);
                    parsedMac = toAppend;
                }
            }
            return parsedMac;
        }
    }

    /**
     * Each constant carries its own response code, which differs from Enum.ordinal(): getOrdinal
     * on THEMIS_BAD_PACKET returns 10, while its ordinal() is 5.
     */
    public static enum THEMIS_SERVER_RESPONSE_ACTION {
        THEMIS_INVALID_RESPONSE_MSG(-3), THEMIS_UNKNOWN(-2), THEMIS_FAILURE(-1), THEMIS_SUCCESS(0), THEMIS_MISC_FAILURE(
                1), THEMIS_BAD_PACKET(10), THEMIS_BAD_CRYPTO(11);

        private int responseCode;

        THEMIS_SERVER_RESPONSE_ACTION(int responseCode) {
            this.responseCode = responseCode;
        }

        public int getOrdinal() {
            return responseCode;
        }
    }

    public static class ThemisResponseMsgAction implements NonObfuscateable {
        public int mResponseAction;
        public String mResponseData;

        /**
         * Scans the constants in declaration order for a matching code. A code with no match, for
         * example 7, leaves the THEMIS_UNKNOWN default, and so does -2.
         */
        public THEMIS_SERVER_RESPONSE_ACTION getAction() {
            // initialize the retVal with UNKNOWN type
            THEMIS_SERVER_RESPONSE_ACTION retVal = THEMIS_SERVER_RESPONSE_ACTION.THEMIS_UNKNOWN;
            for (THEMIS_SERVER_RESPONSE_ACTION type : THEMIS_SERVER_RESPONSE_ACTION.values()) {
                if (mResponseAction == type.getOrdinal()) {
                    retVal = type;
                    break;
                }
            }

            return retVal;
        }

        /**
         * Goes through getAction, so an unmatched code prints as THEMIS_UNKNOWN rather than as its
         * number.
         */
        @Override
        public String toString() {
            return String.format("Action = %s, JsonData = %s", getAction().toString(),
                    mResponseData);
        }
    }

    public static class PreparedQuery implements NonObfuscateable {
        public String query;
    }

    public static class CellularNetwork implements NonObfuscateable {
        public final int mobileCountryCode;
        public final String mobileNetworkCode;
        public final int locationAreaCode;
        public final int cellularId;
        public final int baseStationId;
        public final int networkId;
        public final int systemId;

        /**
         * A zero mnc becomes an empty string, and other values are zero-padded to at least two
         * digits: 5 gives "05" and 410 gives "410". All other values are stored unchanged.
         */
        public CellularNetwork(int mcc, int mnc, int lac, int cellId, int baseStationId,
                int networkId, int systemId) {
            this.mobileCountryCode = mcc;
            this.mobileNetworkCode = mnc == 0 ? "" : String.format("%02d", mnc);
            this.locationAreaCode = lac;
            this.cellularId = cellId;
            this.baseStationId = baseStationId;
            this.networkId = networkId;
            this.systemId = systemId;
        }

        /**
         * Field order differs from the constructor: sid, nid and bid follow cid, giving for
         * example "{mcc=310:mnc=05:lac=1:cid=2:sid=3:nid=4:bid=5}".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            sb.append("mcc=" + mobileCountryCode);
            sb.append(":mnc=" + mobileNetworkCode);
            sb.append(":lac=" + locationAreaCode);
            sb.append(":cid=" + cellularId);
            sb.append(":sid=" + systemId);
            sb.append(":nid=" + networkId);
            sb.append(":bid=" + baseStationId);
            sb.append('}');
            return sb.toString();
        }
    }

}
