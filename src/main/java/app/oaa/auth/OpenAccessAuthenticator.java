/*
 * Sends Wi-Fi session authentication requests to a configured endpoint and keeps per-session
 * bookkeeping in preferences so that failed requests can be sent again later. performAuthRequest
 * builds a JSON payload from the network, freshly derived credentials and a UTC timestamp, and
 * sends it synchronously. onResponse is the listener given to the request sender and acts only on
 * request mode 100: it records the session start, drops stored records, or stores the request
 * without its password. collectSessionStopRecord turns a recorded start time into a stop payload
 * with duration and traffic counts and hands it to SessionStopHandler. uploadFailedSessionRecords
 * walks stored session ids on a background thread, regenerates passwords and re-sends pending auth
 * requests and then their stop requests; the start-time map and the record string in OaaPrefs are
 * the state these paths share.
 */
package app.oaa.auth;

import android.content.Context;

import app.oaa.request.OaaRequestSender;
import app.oaa.store.OaaJsonParser;
import app.oaa.store.OaaPrefs;
import app.oaa.store.OaaUtils;

import com.google.gson.Gson;
import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.auth.AuthRecord;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.demeter.WifiSessionCounter;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.OAAResponse;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.util.Constants;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public class OpenAccessAuthenticator implements ResponseListener {
    /**
     * Created on first use by the synchronized getInstance and reused afterwards.
     */
    private static OpenAccessAuthenticator instance;
    /**
     * Never reassigned in this class, so it stays -1; uploadFailedSessionRecords passes it as both
     * attempt and retry limit, and onResponse compares the retryLimit it is given against it.
     */
    private int currentAttempt = -1;
    private Context context;
    private OaaRequestSender httpClient;
    /**
     * Traffic counter reset by recordSessionStart and read for the byte counts in the stop
     * payload.
     */
    private final WifiSessionCounter sessionUsage;
    private final SessionStopHandler sessionStopHandler;

    /**
     * Synchronized so two threads cannot both see a null instance and build two senders; the
     * Context from the first call is kept and later arguments are ignored.
     */
    synchronized public static OpenAccessAuthenticator getInstance(Context context) {
        if (instance == null) {
            instance = new OpenAccessAuthenticator(context);
        }
        return instance;
    }

    private OpenAccessAuthenticator(Context context) {
        this.context = context;
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("authkey", "YOUR_AUTH_KEY");
        // Passing this makes onResponse the callback for replies to requests sent through this
        // client.
        httpClient = new OaaRequestSender(Constants.appName, headers, this);
        sessionUsage = DemeterManager.getInstance(this.context).getSessionUsageInstance();
        sessionStopHandler = SessionStopHandler.getInstance(context);
    }

    /**
     * The outcome is not returned here; it reaches onResponse, which acts because the request mode
     * passed is 100. The attempt starts at 0 with a retry limit of 1.
     */
    public void performAuthRequest(WiFiNetwork wiFiNetwork, String sessionId) {
        String requestParamsJSON = buildAuthRequest(wiFiNetwork, sessionId);
        int attempt = 0;
        int maxRetryLimit = 1;
        String endPointUrl = Config.getInstance(context).getOaaAuthRequestURL();
        httpClient.sendHttpRequestSync(sessionId, endPointUrl, requestParamsJSON,
                100, attempt, maxRetryLimit, 20);
    }

    /* build request payload for the auth request */
    private String buildAuthRequest(WiFiNetwork wiFiNetwork, String sessionId) {
        String ssid = StringUtils.stringToUTF8Hex(wiFiNetwork.getSSID());
        // Colons are stripped, so aa:bb:cc:dd:ee:ff is sent as aabbccddeeff.
        String bssid = wiFiNetwork.getBSSID().replace(":", "");

        // Read before the auth record is changed below, so the payload carries the method the
        // network was using, not the configured format set a few steps later.
        String authType = wiFiNetwork.getCurrentAuthRecord().getAuthMethod().toString();
        long timeInMS = System.currentTimeMillis();
        // "HH" is the 24-hour clock, so 13:05 UTC is written as 13:05.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is rendered in UTC rather than the device's zone, so every device reports on
        // the same clock.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String authRequestTime = sdf.format(timeInMS);

        ConnectionManagerSM connectionManagerSM = ConnectionManagerSM.getInstance(context);
        Credentials userCredentials = connectionManagerSM.getCredentials(wiFiNetwork);

        String key = connectionManagerSM.getISEELPublicKey();
        String version = connectionManagerSM.getISEELKeyVersion();
        String algo = connectionManagerSM.getISEELAlgorithm();

        HashMap<String, String> credsMap = new HashMap<String, String>();
        AuthRecord authRecord = wiFiNetwork.getCurrentAuthRecord();
        // The record is adjusted before credentials are derived from it: NAI required, network
        // USID enabled and the configured auth format set.
        authRecord.setRequiresNAI(true);
        authRecord.setNetworkUSIDEnabled(true);
        authRecord.setAuthMethod(Config.getInstance(context).getAuthFormat(""));
        // getAuthCreds fills credsMap; its NAI entry becomes the user name, and for
        // dynamic-password users its PASSWORD entry becomes the password. A missing key gives null
        // through HashMap.get.
        connectionManagerSM.getAuthCreds(authRecord, sessionId, userCredentials, credsMap, key, version, algo);
        String userName = credsMap.get("NAI");

        String password = "";
        // Dynamic-password users send the password derived for this session; others send the one
        // saved in preferences.
        if( UserPreferences.getInstance(context).canDoDynamicPasswordAuth()) {
            password = credsMap.get("PASSWORD");
        } else {
            password = UserPreferences.getInstance(context).getPassword();
        }

        /* the request carries only ssid, bssid, authType, authRequestTime, nai and password */
        return createAuthRequestJson(sessionId, ssid, bssid, authType, authRequestTime, userName, password);
    }

    /* create auth parameters json */

    String createAuthRequestJson(String sessionId, String ssid, String bssid, String authType, String authRequestTime,
                                             String username, String password) {

        String authRequestParameter = "";
        AuthRequestParams authRequestParams = new AuthRequestParams(sessionId, ssid, bssid, authType, authRequestTime, username, password);

        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Generated auth parameter");
        // The log gets the params' own log string, not the JSON body that is sent.
        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Auth Request Params", authRequestParams.getLogString());

        // addAuthRecord parses the request JSON back into AuthRequestParams with Gson, so this
        // layout must stay readable in that direction.
        authRequestParameter = new Gson().toJson(authRequestParams);

        return authRequestParameter;
    }

    /* build request payload for the session stop request */
    private SessionStopRequestParams buildSessionStop(WiFiNetwork wiFiNetwork, String sessionId) {
        String ssid = StringUtils.stringToUTF8Hex(wiFiNetwork.getSSID());
        String bssid = wiFiNetwork.getBSSID().replace(":", "");

        String authType = wiFiNetwork.getCurrentAuthRecord().getAuthMethod().toString();
        long timeInMS = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sessionStopDate = sdf.format(timeInMS);

        String sessionStartData = OaaPrefs.getSessionStartData(context);
        // Returns the epoch-millisecond start stored by recordSessionStart;
        // collectSessionStopRecord only calls this method when the value is not -1.
        long sessionStartTime = OaaJsonParser.getInstance().getStartTime(sessionStartData, sessionId);

        /* remove current startTime */
        String updatedSessionStartData = OaaJsonParser.getInstance().removeStartTime(OaaPrefs.getSessionStartData(context), sessionId);
        // Removing the start time before sending means a second collectSessionStopRecord for the
        // same session finds no start and sends nothing.
        OaaPrefs.setSessionStartData(context, updatedSessionStartData);

        long sessionLength = 0;
        // Length is in whole seconds, truncated: a start at 1,000,000 ms and a stop at 1,125,900
        // ms gives 125. A start time of 0 or less leaves it 0.
        if( sessionStartTime > 0) {
            sessionLength = (timeInMS - sessionStartTime)/1000;
        }

        ConnectionManagerSM connectionManagerSM = ConnectionManagerSM.getInstance(context);
        Credentials userCredentials = connectionManagerSM.getCredentials(wiFiNetwork);

        String key = connectionManagerSM.getISEELPublicKey();
        String version = connectionManagerSM.getISEELKeyVersion();
        String algo = connectionManagerSM.getISEELAlgorithm();

        HashMap<String, String> credsMap = new HashMap<String, String>();
        AuthRecord authRecord = wiFiNetwork.getCurrentAuthRecord();
        authRecord.setRequiresNAI(true);
        authRecord.setNetworkUSIDEnabled(true);
        // Same adjustment as in buildAuthRequest; only the NAI is taken from the derived
        // credentials here, no password.
        authRecord.setAuthMethod(Config.getInstance(context).getAuthFormat(""));
        connectionManagerSM.getAuthCreds(authRecord, sessionId, userCredentials, credsMap, key, version, algo);
        String userName = credsMap.get("NAI");

        // These counts come from the counter that recordSessionStart reset when the session's auth
        // result arrived.
        long bytesReceived = sessionUsage.getWifiSessionRx();
        long bytesSent = sessionUsage.getWifiSessionTx();

        /* the request carries only sessionId, ssid, bssid, authType, sessionStopDate, sessionLength,
        nai, bytesReceived and bytesSent */
        return createSessionStopParams(sessionId, ssid, bssid, authType, sessionStopDate, sessionLength, userName,
                bytesReceived, bytesSent);
    }

    /* build session stop params */
    SessionStopRequestParams createSessionStopParams(String sessionId, String ssid, String bssid, String authType,
                                                    String sessionStopDate, long sessionLength, String username,
                                                    long bytesReceived, long bytesSent) {

        // The constructor takes the byte counts and length before authType and the date, an order
        // unlike this method's parameters.
        SessionStopRequestParams sessionStopRequestParams = new SessionStopRequestParams(sessionId, ssid, bssid, bytesReceived,
                        bytesSent, sessionLength, authType, sessionStopDate, username);

        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Generated session stop parameters");
        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Session stop parameters", sessionStopRequestParams.getLogString());

        return sessionStopRequestParams;
    }

    /* process the response received on the auth request */
    @Override
    public void onResponse(String status, String apiResponse, String sessionId,
                           String requestParamsJson, int requestMode, int attempt, int retryLimit) {
        // Replies with any other request mode, and statuses other than the four below, are
        // ignored.
        int step = requestMode;

        if( step == 100) {

            switch (status) {
                case "accept":
                    // The start time is recorded unless retryLimit equals currentAttempt (-1), the
                    // limit used when stored requests are re-sent, so a re-sent request does not
                    // reset the session counters again.
                    removeAuthRecord(sessionId);
                    if( retryLimit != currentAttempt)
                        recordSessionStart(sessionId);
                    break;

                // Dropping both records means uploadFailedSessionRecords has nothing left to send
                // for a rejected session.
                case "reject":
                    /* remove the stored auth request record */
                    removeAuthRecord(sessionId);
                    /* remove the stored stop request record */
                    sessionStopHandler.removeStopRecord(sessionId);
                    break;

                case "oaaTimeout":
                case "oaaUnknown":
                    // Timeout and unknown results still start the session clock and traffic count,
                    // except for re-sent requests, and the request is stored so
                    // uploadFailedSessionRecords can send it again.
                    ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", apiResponse);
                    if( retryLimit != currentAttempt)
                        recordSessionStart(sessionId);
                    addAuthRecord(sessionId, requestParamsJson);
                    break;
            }
        }
    }

    private void recordSessionStart(String sessionId) {
        // The counter is reset and then updated before the current time is stored under this
        // session id; buildSessionStop later reads and removes that entry.
        sessionUsage.resetWiFiCounter();
        sessionUsage.updateWifiTrafficCounter();
        /* add current time */
        String updatedSessionStartData = OaaJsonParser.getInstance().addStartTime(OaaPrefs.getSessionStartData(context),
                sessionId, System.currentTimeMillis());
        /* store start time */
        OaaPrefs.setSessionStartData(context, updatedSessionStartData);
    }

    /* store failed auth request record in preference, without the password */
    private void addAuthRecord(String sessionId, String authRequestParamsJSON) {
        String password = null;
        AuthRequestParams authRequestParams = new Gson().fromJson(authRequestParamsJSON, AuthRequestParams.class);

        // Stored with a null password; computePassword regenerates one when the record is
        // uploaded.
        authRequestParams.setPassword(password);

        ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(context);

        // The current dialer id and counter are saved with the record; computePassword reads a
        // dialer id and counter back from the saved SessionData.
        String updatedRecord = OaaJsonParser.getInstance().addAuthRequestParams(OaaPrefs.getRecord(context), sessionId,
                authRequestParams, connMgr.getDialerId(), connMgr.getDialerCounter());

        // The size check and the log run only when the parser returned a record and the preference
        // write reported success.
        if( updatedRecord != null && OaaPrefs.setRecord(context, updatedRecord)) {
            OaaUtils.checkRecordSizeExceeded(context, updatedRecord);
            ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Added auth record in preference : " + sessionId);
        }
    }

    /* remove the auth records from preference */
    private void removeAuthRecord(String sessionId) {
        // Only the auth part of the session's entry is removed here; a stored stop record is
        // removed separately by SessionStopHandler.
        String updatedRecord = OaaJsonParser.getInstance().removeAuthRequestParams(OaaPrefs.getRecord(context), sessionId);

        if( updatedRecord != null && OaaPrefs.setRecord(context, updatedRecord)) {
            ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Removed auth record in preference : " + sessionId);
        }
    }

    /* build and send the session stop record if the session has a recorded start time */
    public void collectSessionStopRecord(WiFiNetwork wiFiNetwork, String sessionId, boolean isNestedSessionStop) {
        String sessionStartData = OaaPrefs.getSessionStartData(context);
        long sessionStartTime = OaaJsonParser.getInstance().getStartTime(sessionStartData, sessionId);

        // Sessions whose start time reads as -1 get no stop request. isNestedSessionStop is passed
        // on, and SessionStopHandler then stores the stop without sending it.
        if( sessionStartTime != -1) {

            SessionStopRequestParams stopRequestParams = buildSessionStop(wiFiNetwork, sessionId);
            sendSessionStopRecord(sessionId, stopRequestParams, isNestedSessionStop);
        }
    }

    private void sendSessionStopRecord(String sessionId, SessionStopRequestParams sessionStopRequestParams,  boolean isNestedSessionStop) {
        // Serialised here and parsed back into SessionStopRequestParams in
        // SessionStopHandler.addStopRecord before storing.
        String requestParamsJSON = new Gson().toJson(sessionStopRequestParams);
        sessionStopHandler.stopSession(requestParamsJSON, sessionId, isNestedSessionStop);
    }

    private void sendSessionStop(String sessionId, SessionStopRequestParams sessionStopRequestParams, int attempt, int retryLimit) {
        String requestParamsJSON = new Gson().toJson(sessionStopRequestParams);
        // Used for re-sends; sendStopRequest sends only when no auth record is still stored for
        // the session.
        sessionStopHandler.sendStopRequest(requestParamsJSON, sessionId, attempt, retryLimit);
    }

    /**
     * Regenerates a password for a stored session from its saved dialer id and counter plus the
     * secret and user auth token in preferences. For dynamic-password users, a session id with the
     * prefix "1M" uses the OTP generator and any other prefix uses the dynamic generator; other
     * users get the saved password.
     */
    private String computePassword(SessionData sessionData) {
        String acaSecret = UserPreferences.getInstance(this.context).getAcaSecret();
        String dialerId = sessionData.getDialerId();
        String valid_until = sessionData.getDialerCounter();

        String userAuthToken = UserPreferences.getInstance(this.context).getAcaUserAuthToken();
        AcaDynamicPasswordJni.PLATFORM_IDENTIFIER ANDROID = AcaDynamicPasswordJni.PLATFORM_IDENTIFIER.eANDROID;
        String aca_password = "";
        String prefix = OaaUtils.getPrefixFromSessionId(sessionData.getSessionId());

        if( UserPreferences.getInstance(context).canDoDynamicPasswordAuth()) {
            // The null-or-empty check comes first, so a missing prefix falls to the dynamic
            // generator instead of throwing.
            if (!StringUtils.isNullOrEmpty(prefix) && prefix.equals("1M")) {
                AcaDynamicPasswordJni acaDynamicPasswordJni = new AcaDynamicPasswordJni();
                aca_password = acaDynamicPasswordJni.getOTPPassword(userAuthToken, acaSecret, ANDROID.getValue(), valid_until, dialerId);
            } else {
                AcaDynamicPasswordJni acaDynamicPasswordJni = new AcaDynamicPasswordJni();
                aca_password = acaDynamicPasswordJni.getDynamicPassword(userAuthToken, acaSecret, ANDROID.getValue(), valid_until, dialerId);
            }
        } else {
            aca_password = UserPreferences.getInstance(context).getPassword();
        }
        return aca_password;
    }

    /**
     * Returns at once; synchronized covers only creating and starting the thread, not the upload
     * work inside it.
     */
    public synchronized void uploadFailedSessionRecords() {
        new NamedThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String record = OaaPrefs.getRecord(context);
                    // Session ids come from the record read here, while each session's data is
                    // re-read from preferences inside the loop.
                    Iterator<String> it = OaaJsonParser.getInstance().getPendingSessionIds(record);

                    if (it != null) {
                        ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(context);

                        while (it != null && it.hasNext()) {
                            String sessionId = it.next();

                            /* get saved session data corresponding to current session id */
                            SessionData sessionData = OaaJsonParser.getInstance().getSessionData(OaaPrefs.getRecord(context), sessionId);

                            /* stop upload of failed session records if there is change in network or its state */
                            if (!connMgr.isInitialized() || !connMgr.isWifiConnected()) {
                                ConnectionLog.e("SMC.OAA.OpenAccessAuthenticator", "WiFi is not available canceling the upload");
                                break;
                            }

                            AuthRequestParams authRequestParams;
                            // status stays null when the session has no stored auth request, which
                            // lets its stop request go out below.
                            String status = null;

                            if (sessionData != null) {
                                authRequestParams = sessionData.getAuthRequestParams();
                                if( authRequestParams != null) {
                                    String oaaJson = null;
                                    // recompute dynamic and otp password before retrying
                                    String dynamicPassword = computePassword(sessionData);
                                    authRequestParams.setPassword(dynamicPassword);
                                    ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Call failed auth request", sessionId);
                                    ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Auth Request Params", authRequestParams.getLogString());
                                    // Sent synchronously with currentAttempt (-1) as both attempt
                                    // and retry limit; the returned response is examined here.
                                    HttpResponse response = sendAuthRequest(new Gson().toJson(authRequestParams), sessionId,
                                            currentAttempt, currentAttempt);
                                    /* handle auth response */
                                    if (response != null) {
                                        // Only HTTP 200 has its body parsed for a status; any
                                        // other code, or a null response, becomes "oaaFailure" and
                                        // holds back the stop request.
                                        switch (response.getResponseCode()) {
                                            case 200:
                                                oaaJson = response.getResponseBody();
                                                // A body that Gson cannot parse throws, and the
                                                // catch below logs it and abandons the remaining
                                                // ids.
                                                status = new Gson().fromJson(oaaJson, OAAResponse.class).getStatus();
                                                break;
                                            default:
                                                status = "oaaFailure";
                                                break;
                                        }
                                    } else {
                                        status = "oaaFailure";
                                    }
                                }
                                /* consider stop failed session record only if oaa is successful */
                                if( status == null || status.contentEquals("accept")) {
                                    SessionStopRequestParams sessionStopRequestParams = sessionData.getSessionStopRequestParams();
                                    if (sessionStopRequestParams != null) {
                                        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Call failed session stop request", sessionId);
                                        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Session stop parameters", sessionStopRequestParams.getLogString());
                                        // Sent with -1 as attempt and limit; sendStopRequest
                                        // itself skips it while an auth record is still stored.
                                        sendSessionStop(sessionId, sessionStopRequestParams, currentAttempt, currentAttempt);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception ends the loop for all remaining ids; their records stay in
                    // preferences for the next call.
                    ConnectionLog.e("SMC.OAA.OpenAccessAuthenticator", "Failed to upload session : " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Uses the same endpoint and request mode as performAuthRequest but returns the response to
     * the caller.
     */
    private HttpResponse sendAuthRequest(String requestParamsJSON, String sessionId, int attempt, int maxRetryLimit) {
        String endPointUrl = Config.getInstance(context).getOaaAuthRequestURL();
        HttpResponse response = httpClient.sendHttpRequestSync(sessionId, endPointUrl, requestParamsJSON,
                100, attempt, maxRetryLimit, 20);
        return response;
    }
}
