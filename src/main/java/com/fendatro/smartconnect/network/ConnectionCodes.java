/*
 * Translates between the SDK's connection enums and plain integer codes, turns Wi-Fi state
 * integers into readable names, and reduces a connection status plus error code to one status
 * code. Every method is static and keeps no state, so calls can come in any order. The ints that
 * statusToCode returns are the same values the other methods test: isConnectedCode checks 111 and
 * isDisconnectedCode checks 112, and toStatusCode handles 127 and 125 on their own paths.
 * modeToCode and codeToMode undo each other for the three known modes. Every other mode ends up at
 * 0 or UNINITIALIZED.
 */
package com.fendatro.smartconnect.network;

import android.net.wifi.WifiManager;

import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.update.AuthorizationManager;

public class ConnectionCodes {

    /**
     * True only for 112, the code statusToCode gives DISCONNECTED.
     */
    static boolean isDisconnectedCode(int connectionStatus) {
        return 112 == connectionStatus;
    }

    /**
     * True only for 111, the code statusToCode gives CONNECTED.
     */
    static boolean isConnectedCode(int connectionStatus) {
        return 111 == connectionStatus;
    }

    /**
     * Gives the WifiManager constant's name for the five known states. Any other int leaves the
     * name as the empty string, never null.
     */
    static String wifiStateName(int wifiState) {
        String name = "";
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                name = "WIFI_STATE_DISABLED";
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                name = "WIFI_STATE_DISABLING";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                name = "WIFI_STATE_ENABLED";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                name = "WIFI_STATE_ENABLING";
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                name = "WIFI_STATE_UNKNOWN";
                break;
            default:
        }
        return name;
    }

    /**
     * Inverse of modeToCode: 3, 2 and 1 give AUTO_CONN, USER_CONN and OS_CONN. Any other int,
     * including the 0 that modeToCode returns for null, gives UNINITIALIZED, so null goes through
     * both methods and comes back as UNINITIALIZED.
     */
    static EnumConnectionMode codeToMode(int codeConnectionMode) {
        EnumConnectionMode mode = EnumConnectionMode.UNINITIALIZED;
        switch (codeConnectionMode) {
            case 3:
                mode = EnumConnectionMode.AUTO_CONN;
                break;
            case 2:
                mode = EnumConnectionMode.USER_CONN;
                break;
            case 1:
                mode = EnumConnectionMode.OS_CONN;
                break;
        }
        return mode;
    }

    /**
     * The four listed update types give 1 to 4. A null type, or one not listed, keeps the starting
     * value 0.
     */
    static int updateTypeToCode(OMAvailableNetworksEvent.EnumUpdateType type) {
        int code = 0;
        if (type != null) {
            switch (type) {
                case ScanCompleted:
                    code = 1;
                    break;
                case ProvisionCompleted:
                    code = 2;
                    break;
                case AssessmentUpdate:
                    code = 3;
                    break;
                case ConnectionStatusUpdate:
                    code = 4;
                    break;
            }
        }
        return code;
    }

    /**
     * Codes are not unique. CONNECTING and LINK_CONNECTING both give 101, the four pre-auth,
     * authenticating and logging-in states all give 108, and ASSOCIATION_FAILED and
     * IP_CONFIG_FAILED both give 121, so a code can't be turned back into a single status. A null
     * or unlisted status returns -1, not the 0 default the other mappers use.
     */
    static int statusToCode(EnumConnectionStatus connectionStatus) {
        int status = -1;
        if (connectionStatus != null) {
            switch (connectionStatus) {
                case CONNECTING:
                case LINK_CONNECTING:
                    status = 101;
                    break;
                case LINK_CONNECTED:
                    status = 102;
                    break;
                case PRE_AUTH:
                case PRE_AUTH_RESULT_ACTION:
                case AUTHENTICATING:
                case LOGGING_IN:
                    status = 108;
                    break;
                case LOGGING_OUT:
                    status = 130;
                    break;
                case LOGOUT_COMPLETED:
                    status = 110;
                    break;
                case OBTAINING_IP:
                    status = 103;
                    break;
                case CONNECTED_WALLED:
                    status = 107;
                    break;
                case CONNECTED:
                    status = 111;
                    break;
                case AUTO_DISCONNECT:
                    status = 127;
                    break;
                case DISCONNECTED:
                    status = 112;
                    break;
                case AMION_FAILED:
                    status = 106;
                    break;
                case NEED_NETWORK_TC_ACCEPT:
                    status = 126;
                    break;
                case NETWORK_REQUEST_BLOCKED:
                    status = 131;
                    break;
                case CHECKING_CONNECTVITY:
                    status = 105;
                    break;
                case RECEIVED_IP:
                    status = 104;
                    break;
                case WIFI_KEY_INVALID:
                    status = 114;
                    break;
                case WIFI_KEY_REQUIRED:
                    status = 113;
                    break;
                case CAPTCHA_PENDING:
                    status = 115;
                    break;
                case CAPTCHA_TIMEOUT:
                    status = 116;
                    break;
                case CAPTCHA_FAILED:
                    status = 117;
                    break;
                case CAPTCHA_SUCCESS:
                    status = 118;
                    break;
                case CAPTCHA_GATEWAY_REJECTED:
                    status = 120;
                    break;
                case CAPTCHA_CLOSE_LOGIN_FAILED:
                    status = 119;
                    break;
                case CHECKING_QOE:
                    status = 128;
                    break;
                case DISCONNECTING:
                    status = 123;
                    break;
                case LOGIN_FAILED:
                    status = 129;
                    break;
                case LOGIN_SUCCESS:
                    status = 122;
                    break;
                case ASSOCIATION_FAILED:
                    status = 121;
                    break;
                case IP_CONFIG_FAILED:
                    status = 121;
                    break;
                case PRE_AMION:
                    status = 124;
                    break;
                case PERIODIC_SERVICE_CHECK:
                    status = 125;
                    break;
            }
        }

        return status;
    }

    /**
     * AUTO_CONN, USER_CONN and OS_CONN give 3, 2 and 1. A null mode, UNINITIALIZED, or any other
     * value gives 0.
     */
    static int modeToCode(EnumConnectionMode mode) {
        int modeCode = 0;
        if (mode != null) {
            switch (mode) {
                case AUTO_CONN:
                    modeCode = 3;
                    break;
                case USER_CONN:
                    modeCode = 2;
                    break;
                case OS_CONN:
                    modeCode = 1;
                    break;
            }
        }
        return modeCode;
    }

    /**
     * Map connection errors to a human consumable status code
     */
    static int toStatusCode(int connectionStatus, int errorCode, Object connError) {
        // 0 is what comes back for any input no branch matches. The two early returns below mean
        // errorCode is never looked at when connectionStatus is 127 or 125.
        int statusCode = 0;
        // -- auto disconnect: only a rejected authorization yields a code
        if (connectionStatus == 127) {
            // 127 is the code statusToCode gives AUTO_DISCONNECT. For example, status 127 with
            // connError set to AuthorizationResult.Rejected gives 109, while any other connError,
            // null included, returns 0.
            if (connError != null && connError instanceof AuthorizationManager.AuthorizationResult
                    && connError == AuthorizationManager.AuthorizationResult.Rejected) {
                statusCode = 109;
            }
            return statusCode;
        }
        // -- periodic service check: the kind of failure picks the code
        if (connectionStatus == 125) {
            // 125 is the code statusToCode gives PERIODIC_SERVICE_CHECK. A connError that is not a
            // ServiceFailureStatus, or is null, returns 0.
            if (connError != null && connError instanceof com.sollevel.conn.status.ServiceFailureStatus) {
                com.sollevel.conn.status.ServiceFailureStatus serviceError =
                        (com.sollevel.conn.status.ServiceFailureStatus)connError;
                // isUnitedServiceCheckFailure returns an int here: 0 gives 128 and 1 gives 129.
                // Any other value leaves statusCode at 0.
                if (serviceError.isUnitedServiceCheckFailure() == 0) {
                    statusCode = 128;
                } else if (serviceError.isUnitedServiceCheckFailure() == 1) {
                    statusCode = 129;
                }
            }
            return statusCode;
        }
        // Many error codes share one result. For example, 17001, 17402, 17510 and 26010 all give
        // 108, and 21002 and 99999 both give 100. Any errorCode not listed returns 0.
        switch (errorCode) {
            case 20:
            case 50:
            case 51:
            case 52:
            case 53:
                statusCode = 117;
                break;
            case 14407:
            case 26000:
                statusCode = 113;
                break;
            case 17001:
            case 17402:
            case 17510:
            case 26010:
                statusCode = 108;
                break;
            case 17050:
            case 26050:
                statusCode = 112;
                break;
            case 17100:
            case 17505:
            case 26005:
                statusCode = 111;
                break;
            case 17102:
            case 17504:
            case 26102:
                statusCode = 115;
                break;
            case 17103:
            case 17300:
            case 18100:
                statusCode = 116;
                break;
            case 17105:
                statusCode = 103;
                break;
            case 17255:
                statusCode = 101;
                break;
            case 17303:
                statusCode = 120;
                break;
            case 17304:
            case 22500:
                statusCode = 104;
                break;
            case 17503:
                statusCode = 114;
                break;
            case 18101:
            case 23005:
                statusCode = 102;
                break;
            case 19001:
                statusCode = 106;
                break;
            case 19002:
                statusCode = 107;
                break;
            case 19109:
                statusCode = 125;
                break;
            case 19110:
                // 19110 is the only error code whose result also depends on connError.
                // ConnectivityFlags with power-save mode on gives 127, and with it off gives 126.
                // Any other connError, null included, leaves 0 even though the error code matched.
                if (connError != null && connError instanceof com.sollevel.conn.status.ConnectivityFlags) {
                    com.sollevel.conn.status.ConnectivityFlags flags =
                            (com.sollevel.conn.status.ConnectivityFlags)connError;
                    if (flags.isPowerSaveMode()) {
                        statusCode = 127;
                    } else {
                        statusCode = 126;
                    }
                }
                break;
            case 20001:
                statusCode = 121;
                break;
            case 20002:
                statusCode = 122;
                break;
            case 20003:
                statusCode = 123;
                break;
            case 20004:
                statusCode = 124;
                break;
            case 21001:
                statusCode = 119;
                break;
            case 21002:
            case 99999:
                statusCode = 100;
                break;
            case 22002:
            case 22005:
            case 22101:
            case 22201:
            case 22301:
                statusCode = 118;
                break;
            case 26001:
                statusCode = 105;
                break;
        }
        return statusCode;
    }
}
