/*
 * Runs one Wi-Fi login as a state of the connection state machine. On entry it checks that the
 * network has an auth record and picks the next enabled one, then builds a request for that
 * record's auth method and starts an authenticator; the outcome comes back later through one of
 * the on…AuthNotification callbacks. Each callback maps its response code to either a
 * LoginSuccessEvent or onLoginErrorCode. A failure may first run an AmIOn connectivity test: a
 * CONNECTED result turns it into a success with a 9-prefixed code, and otherwise
 * handleLoginFailure tries the next auth record. Only when no further attempt starts does it post
 * a LoginFailedEvent. The failedErrorCodes and lastErrorCode fields carry state between these
 * steps, and roaming networks wait for an OMLoginEvent before login starts.
 */
package com.sollevel.conn.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import accumulator.Accumulator;
import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;

import app.event.EventCenter;
import app.state.AppState;

import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FhisLoginContext;
import com.sollevel.auth.fhis.data.FhisV2DbHelper;
import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.fhis2.FhisConfigBundle;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt1.LoginRequest;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.flt2.ForegroundAware;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.GisAuthenticatorApi;
import com.sollevel.auth.gis.GisLoginRequest;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.auth.prp.PRPLoginInfo;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.payload.InflightAuthState;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.LogOffUrlStore;
import com.sollevel.data.UserPreferences;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * STATE: LoggingInState
 * This is the state when the login is initiated. Gets a response from the authenticator.
 */
public class LoggingInState extends AuthNotificationState
{
    /**
     * Codes of attempts that gave way to another try. The list is created empty in onEnter and
     * passed to every LoginFailedEvent and LoginSuccessEvent this state posts, so a later success
     * still reports the earlier failures.
     */
    private List<Integer> failedErrorCodes;
    /**
     * Latest failure code. onLoginErrorCode stores it before an AmIOn test starts, so the
     * asynchronous LoginAmIOnCallback can convert or report that same code.
     */
    private int lastErrorCode;
    private static String logTag = "SMC.LoggingInState";

    public LoggingInState(ConnectionManagerSM sm)
    {
        super("LoggingInState", sm);
    }

    /**
     * Writes the outcome into the last entry of the "Authentication" composite accumulator, taken
     * as the current attempt. A missing accumulator, an empty list or a null entry changes
     * nothing. A cast or other exception is only logged, so diagnostics cannot interrupt the login
     * flow.
     */
    private void updateAuthAccumulator(int retCode, String resultCode) {
        try {
            if (super.getAccumulator() != null) {
                CompositeAccumulator authAcm =  super.getAccumulator().getAccumulator("Authentication");
                List<Accumulator> list = null;
                CompositeAccumulator subAcm = null;
                if (authAcm != null) {
                    list = authAcm.getList();
                    if (list != null && list.size() > 0) {
                        subAcm = (CompositeAccumulator) list.get(list.size() -1);
                    }
                    if (subAcm != null) {
                        subAcm.updateValue("connectionStatusCode", String.valueOf(retCode));
                        subAcm.updateValue("connectionStatus", String.valueOf(resultCode));
                    }
                }
            }
        } catch (Exception ex) {
            ConnectionLog.e(logTag, ex.getMessage());
        }
    }

    private void onLoginErrorCode(int errorCode, boolean hasAmIonList) {
        // Must be set before the AmIOn test starts, because the callback reads this field instead
        // of receiving the code.
        lastErrorCode = errorCode;
        String ssid = ((WiFiNetwork) ((InflightAuthState) super.getPayload()).getNetwork()).getSSID();
        // True means an AmIOn test is running and failure handling moves to LoginAmIOnCallback.
        // False means failover or failure reporting happens now.
        boolean amIonTestingOngoing = checkAmIonAfterFailure(ssid, errorCode, hasAmIonList);
        if (!amIonTestingOngoing) {
            handleLoginFailure(errorCode);
        }
    }

    /**
     * Reached only for GIS response 17100. If the current auth record permits ISEEL auth, it
     * broadcasts the notification's NAI and password for it; a missing network or record means
     * nothing is sent.
     */
    private void handleGisIseelAuth(GisAuthNotification gisNotification) {
        WiFiNetwork nw =  (WiFiNetwork) ((InflightAuthState) super.getPayload()).getNetwork();
        if (nw == null) return;
        AuthRecord curRec = nw.getCurrentAuthRecord();
        if (curRec != null && curRec.canDoISEELAuth(appContext)) {
            broadcastISeelAuthEvent(gisNotification.getNAIString(), gisNotification.getPassword(), false);
        }
    }

    /**
     * Defers login on a roaming network until an OMLoginEvent answers the OMPreLoginEvent
     * broadcast at the end.
     */
    private void showRoamingAlert(final WiFiNetwork nw) {
        // Trigger login once an OMLoginEvent arrives
        EventCenter.getInstance().subscribe(OMLoginEvent.class, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Unsubscribing first makes the receiver one-shot, so a second OMLoginEvent cannot
                // start a duplicate login.
                EventCenter.getInstance().unsubscribe(this);
                execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InflightAuthState payload = (InflightAuthState) getPayload();
                        ConfigFetchResult amIOnResult = payload.getAmIOnResult();
                        // Uses the network's current auth record at the moment the event arrives,
                        // together with the AmIOn response stored earlier in the payload.
                        login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(),
                                payload.getConnectionMode(), nw.getCurrentAuthRecord());
                    }
                });

            }

        });
        EventCenter.getInstance().broadcastOnMainThread(new OMPreLoginEvent(nw, connectionManager.getConnectMode()));
    }

    private void handleTcMessage(String tcMesg) {
        ConnectionLog.i(logTag, "TC Message=", tcMesg);
        broadcastTcMessage(tcMesg);
    }

    /**
     * Decides whether a failed code moves on to another auth record. For the six web-style
     * methods, canHandleGISError may keep the current record; every other method fails over.
     * canHandleGISError returns false on all its paths, so the result is true for every method and
     * the GIS check adds only its side effects.
     */
    private boolean shouldFailover(int responseCode) {
        EnumAuthenticationMethod currentAuthMethod = ((WiFiNetwork) ((InflightAuthState) super.getPayload()).getNetwork())
                .getCurrentAuthRecord().getAuthMethod();
        boolean shouldFailover = true;
        switch (currentAuthMethod) {

            case GIS:
            case GC:
            case CG:
            case FLT2:
            case FLT1:
            case PRP1:
                if (canHandleGISError(responseCode)) {
                    shouldFailover = false;
                }
                break;

            default:
                shouldFailover = true;
                break;
        }

        return shouldFailover;
    }

    /**
     * Guard for a network with no current auth record. It sets status 0/23006, posts a
     * LoginFailedEvent with method Other and no delay, then returns false so callers stop.
     */
    private boolean canProceedForLogin(InflightAuthState payload) {
        ConnectionLog.i(logTag, "canProceedForLogin enter");
        WiFiNetwork nw = (WiFiNetwork) payload.getNetwork();
        if (nw.getCurrentAuthRecord() == null) {
            boolean credentialAPI = isCredentialsFromApi(payload);
            setConnectionStatus(Integer.parseInt("0"), 23006);
            sendLoginFailedEvent(nw, EnumAuthenticationMethod.Other, payload.getConnectionMode(), 23006, 0, credentialAPI);
            return false;
        }
        return true;
    }

    /**
     * The same six methods shouldFailover groups together. tryFailover uses this check to require
     * a password before switching to one of them.
     */
    private boolean isWebAuthMethod(EnumAuthenticationMethod authMethod) {
        return (authMethod == EnumAuthenticationMethod.GIS || authMethod == EnumAuthenticationMethod.GC
                || authMethod == EnumAuthenticationMethod.CG || authMethod == EnumAuthenticationMethod.PRP1
                || authMethod == EnumAuthenticationMethod.FLT2 || authMethod == EnumAuthenticationMethod.FLT1);
    }

    /**
     * Receives the result of the post-failure AmIOn test started by startAmIOnTest.
     */
    private class LoginAmIOnCallback implements TestAmIOn.TestAmIOnCallback
    {
        @Override
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS result, int errorCode) {
            // Results that arrive after the state has been left are ignored, so a late answer
            // cannot post events for a finished login.
            if (isActive()) {
                if (result == TestAmIOn.INTERNET_STATUS.CONNECTED) {
                    ConnectionLog.i(logTag, "Post login fail connectivity amIon result: CONNECTED");
                    // Example: lastErrorCode 17100 becomes 917100. That value is written to the
                    // accumulator with status "1" and sent as the success code.
                    int amionErrorCode = toAmIonErrorCode(lastErrorCode);
                    updateAuthAccumulator(amionErrorCode, "1");
                    //Successful connection, still treat this as a login success->send event
                    sendLoginSuccessEvent(amionErrorCode);

                } else {
                    ConnectionLog.i(logTag, "Post login fail connectivity amIon result: Not connected, proceeding with LoginFailure");
                    // Not connected: continue with the normal failover or failure path, using the
                    // stored code.
                    handleLoginFailure(lastErrorCode);
                }
            }
        }
    }

    /**
     * Conditionally check amion
     * @return true - amIon is started
     */
    private boolean checkAmIonAfterFailure(String ssid, int retCode, boolean hasAmionList) {
        // A true hasAmionList starts the test without asking the policy; PRP1 and FHIS2 failures
        // always pass true. Other callers depend on CMPolicyManager for the SSID and code.
        boolean amIonRequired = hasAmionList || CMPolicyManager.getInstance().isAmIonRequired(ssid, retCode);
        ConnectionLog.i(logTag, "AmIon required after Login failed = ", amIonRequired, ", ErrorCode = ", retCode);
        if (amIonRequired)
        {
            startAmIOnTest();
            return true;
        }
        return false;
    }

    /**
     * Prefixes the digit 9 as text, so 18101 becomes 918101. A negative code gives text like
     * "9-5", which Integer.parseInt rejects with NumberFormatException. A code of nine or more
     * digits overflows int the same way.
     */
    private int toAmIonErrorCode(int originalCode) {
        return Integer.parseInt("9" + String.valueOf(originalCode));
    }

    /**
     * A new TestAmIOn is created for each failure, and its result reaches LoginAmIOnCallback.
     */
    private void startAmIOnTest()
    {
        TestAmIOn internetCheck = new TestAmIOn();
        internetCheck.registerCallback(new LoginAmIOnCallback());
        internetCheck.testConnection(appContext, 11, 10);
    }

    /**
     * Stores the terms-and-conditions text on the network, then broadcasts NEED_NETWORK_TC_ACCEPT
     * with code 106, the same DS response code that leads here.
     */
    private void broadcastTcMessage(String tcMsg) {
        WiFiNetwork wifiNwk = (WiFiNetwork) ((InflightAuthState) getPayload()).getNetwork();
        wifiNwk.setTCMsg(tcMsg);
        super.broadcastConnectionEvent(EnumConnectionStatus.NEED_NETWORK_TC_ACCEPT, wifiNwk,
                106, tcMsg);
    }

    /**
     * Null credentials count as not coming from the API.
     */
    private boolean isCredentialsFromApi(InflightAuthState payload) {
        Credentials credentials = payload.getCredentials();
        return credentials != null ? credentials.isCredentialsFromAPI() : false;
    }

    /**
     * Posts a login success with the fixed code 18050; DS responses 50 through 53 end here.
     */
    private void logNetworkProperties()
    {
        sendLoginSuccessEvent(18050);
    }

    /**
     * Same as onLoginErrorCode without an AmIOn list, so AmIOn runs only if the policy requires it
     * for this SSID and code.
     */
    private void failLogin(int connectionErrorCode)
    {
        onLoginErrorCode(connectionErrorCode, false);
    }

    /**
     * Starts the first attempt on entry. The user-probe flag follows the chosen record. Login
     * begins at once when the roaming alert was already shown or the network is not roaming;
     * otherwise it waits for the alert's OMLoginEvent.
     */
    private void startLoginWithNextRecord(InflightAuthState payload)
    {
        WiFiNetwork nw = (WiFiNetwork) payload.getNetwork();

        if (nw.hasNextEnabledAuthRecord())
        {
            AuthRecord nextEnabledAuthRecord = nw.getNextEnabledAuthRecord();
            if (nextEnabledAuthRecord.isThemisUserProbe()){
                nw.setUserProbeEnabled(true);
            } else {
                nw.setUserProbeEnabled(false);
            }
            if (nw.isRoamingAlertShown() || !CMPolicyManager.getInstance().isRoaming(nw)) {
                ConfigFetchResult amIOnResult = payload.getAmIOnResult();
                login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(),
                        payload.getConnectionMode(), nextEnabledAuthRecord);
            } else {
                showRoamingAlert(nw);
            }
        }
        else
        {
            // No enabled record: posts failure 23006 with method Other and zero delay, the same
            // event canProceedForLogin sends.
            ConnectionLog.i(logTag, "Cannot login as there are no authentication records " +
                    "for authentication");
            boolean credentialsFromAPI = isCredentialsFromApi(payload);
            sendLoginFailedEvent(((WiFiNetwork) payload.getNetwork()), EnumAuthenticationMethod.Other,
                    payload.getConnectionMode(), 23006, 0, credentialsFromAPI);
        }
    }

    private void logLoginCompleted(String sessionId)
    {
        ConnectionLog.logDiagInfoEx(logTag, "login completed for session ID: ", sessionId);
    }

    private void logLoginStart(String sessionId)
    {
        ConnectionLog.logDiagInfoEx(logTag, "login start with session ID: ", sessionId);
    }

    /**
     * Returns true when another attempt was started or is waiting on the roaming alert, and false
     * when the caller must report failure. Example: a GIS failure with a code other than 17100 or
     * 17505 skips the current record. If an enabled record remains and a password is available,
     * LOGGING_IN is broadcast, the session id is advanced and login runs with that record.
     */
    private boolean tryFailover(int errorCode) {
        InflightAuthState payload = (InflightAuthState) super.getPayload();
        final WiFiNetwork nw = (WiFiNetwork) payload.getNetwork();
        boolean shouldFailover = shouldFailover(errorCode);
        if (shouldFailover) {
            // For 17100 and 17505 the current network record is not skipped before the next
            // enabled auth record is sought.
            if (errorCode != 17100 && errorCode != 17505) {
                nw.skipCurrentNwRecord();
            }
            if (nw.hasNextEnabledAuthRecord())
            {
                AuthRecord nextEnabledRecord = nw.getNextEnabledAuthRecord();
                String password = payload.getCredentials().getPassword();
                boolean proceedWithLogin = true;
                // A web-style method cannot be tried with an empty password unless user
                // preferences allow dynamic password auth. In that case failover is abandoned and
                // the method returns false.
                if (isWebAuthMethod(nextEnabledRecord.getAuthMethod()) && password.length() == 0 &&
                        !UserPreferences.getInstance(appContext).canDoDynamicPasswordAuth() ) {
                    ConnectionLog.i(logTag, "Cannot failover as password is not populated..., aborting...");
                    proceedWithLogin = false;
                }
                    if (proceedWithLogin) {
                    broadcastConnectionEvent(EnumConnectionStatus.LOGGING_IN, nw);
                    // The session id is advanced for the new record before login runs and reads
                    // it.
                    connectionManager.incrementSessionId(nextEnabledRecord);
                    if (nw.isRoamingAlertShown() || !CMPolicyManager.getInstance().isRoaming(nw)) {
                        ConfigFetchResult amIOnResult = payload.getAmIOnResult();
                        login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(),
                                payload.getConnectionMode(), nextEnabledRecord);
                    } else {
                        showRoamingAlert(nw);
                    }
                    // Returns true even when login waits on the roaming alert, since an attempt is
                    // still pending.
                    return true;
                }
            }
        }
        return false;
    }

    /** Stores the GIS logoff URL of the current network, if the authenticator provides one. */
    private void storeLogoutUrl() {
        // Gets an authenticator for the current record's method and reads a logoff URL only when
        // it is a GisAuthenticator. GIS and FLT2 successes call this before posting their success
        // event.
        WiFiNetwork nw = (WiFiNetwork) ((InflightAuthState) super.getPayload()).getNetwork();
        AuthService authenticator = AuthenticatorFactory.getAuthenticator(nw.getCurrentAuthRecord()
                .getAuthMethod(), appContext);
        if (authenticator instanceof GisAuthenticator) {
            String logOffURL = ((GisAuthenticatorApi) authenticator).getLogOffURL();
            if (!StringUtils.isNullOrEmpty(logOffURL)) {
                LogOffUrlStore urlStore = new LogOffUrlStore();
                // Existing entries are loaded first, then the SSID and URL pair is added.
                urlStore.load(appContext);
                urlStore.add(nw.ssid, logOffURL);
                ConnectionLog.i(logTag, "stored logout url to the store successfully");
            } else {
                ConnectionLog.e(logTag, "logout URL is null/empty");
            }
        }
    }

    /** handle LoginFailure: - first check if there are other authcreds to trigger login automatically
     *  Otherwise, send LoginFailed event to state machine.
     */
    private void handleLoginFailure(int errorCode) {

        InflightAuthState payload = (InflightAuthState) super.getPayload();
        final WiFiNetwork nw = (WiFiNetwork) payload.getNetwork();
        // failOver here means "report the failure". It is true only when a current record exists
        // and tryFailover started nothing. When canProceedForLogin fails, it has already posted
        // its own failure event, so the flag is false and the code only joins the list.
        boolean failOver = canProceedForLogin(payload) ? !tryFailover(errorCode) : false;
        if (failOver) {
            // The final event carries this code plus the list of codes from earlier attempts that
            // were failed over.
            sendLoginFailedEvent(nw, nw.getCurrentAuthRecord().getAuthMethod(),
                    payload.getConnectionMode(), errorCode, failedErrorCodes, isCredentialsFromApi(payload));
        } else {
            // add failed error code
            failedErrorCodes.add(errorCode);
        }
    }

    private ArrayList<AmIOnEntry> getAmIOnList() {
        InflightAuthState payload = (InflightAuthState) super.getPayload();
        return payload.getAmIonList();
    }
    /** Adds an authentication trace sub-accumulator for a login attempt.
     */
    protected void addDiagnosticsAuthenticationTrace(WiFiNetwork nw) {
        // User agent of the first AmIOn entry, or an empty string when the list is empty.
        String userAgent = "";
        ArrayList<AmIOnEntry> amIonList = getAmIOnList();
        if (amIonList.size() > 0) {
            userAgent = amIonList.get(0).getUserAgent();
        }
        // Each call adds one AuthTrace entry with AuthMethod, DirID and UserAgent; onEnter calls
        // it once, before the first attempt.
        CompositeAccumulator subAcm = new CompositeAccumulator("AuthTrace");
        subAcm.addLeafAccumulator(new LeafAccumulator("AuthMethod", nw.getAuthMethod()));
        subAcm.addLeafAccumulator(new LeafAccumulator("DirID", nw.getDirID()));
        subAcm.addLeafAccumulator(new LeafAccumulator("UserAgent", userAgent));
        super.addAccumulator(subAcm);
    }

    /**
     * Trace: 17100 and 17505 log invalid credentials, 17103 and 17105 mark the network as a false
     * positive, and any other code returns quietly. All paths return false.
     */
    protected boolean canHandleGISError(int responseCode) {
        WiFiNetwork nw = (WiFiNetwork) ((InflightAuthState) super.getPayload()).getNetwork();
        if (responseCode != 17100) {
            if (responseCode == 17103 || responseCode == 17105) {
                ConnectionLog.i(logTag, "False postive network detected");
                String bssid = nw.bssid;
                // The BSSID is lowercased for the event, and a null BSSID stays null.
                String lowerBssid = bssid != null ? bssid.toLowerCase() : null;
                EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(nw.ssid, lowerBssid));
                // Integer.parseInt("0") is simply 0.
                setConnectionStatus(Integer.parseInt("0"), responseCode);
                // Both flags are set on the network along with the broadcast, so later handling
                // can use the false-positive state.
                nw.setFalsePostiveNetwork(true);
                nw.setSendFalsePositiveRecord(true);
                setPossibleFalsePositiveCode(20100, 20101);
                return false;
            }
            if (responseCode != 17505) {
                return false;
            }
        }
        ConnectionLog.i(logTag, "auth failed due to invalid credentials");
        return false;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Reset on every entry so codes from an earlier visit to this state are not reported
        // again.
        failedErrorCodes = new ArrayList<Integer>();

        InflightAuthState payload = (InflightAuthState) super.getPayload();

        // A null payload ends here without posting any event.
        if (payload == null) {
            ConnectionLog.e(logTag, "received null LoginPayload, will not initiate login");
            return;
        }

        if (!canProceedForLogin(payload)) {
            ConnectionLog.e(logTag, "cannot proceed to login");
            return;
        }

        WiFiNetwork nw = (WiFiNetwork) payload.getNetwork();
        // LOGGING_IN is broadcast and the diagnostics trace is added before the first login
        // starts.
        broadcastConnectionEvent(EnumConnectionStatus.LOGGING_IN, nw);
        addDiagnosticsAuthenticationTrace(nw);
        startLoginWithNextRecord(payload);
    }


    @Override
    public void onExit()
    {
        super.onExit();
    }

    /**
     * Builds the request for one auth record and starts the authenticator; the result arrives
     * later through an on…AuthNotification callback. It returns without posting an event when
     * credentials are null, no authenticator exists or the method is unhandled. Empty credentials
     * and a missing FLT1 URL instead fail through failLogin.
     */
    protected void login(HttpResponse response, String configResponse, EnumConnectionMode connectMode, AuthRecord authRecord)
    {
        InflightAuthState payload = (InflightAuthState) super.getPayload();
        WiFiNetwork nw = (WiFiNetwork) payload.getNetwork();
        ArrayList<AmIOnEntry> amIonList = payload.getAmIonList();

        // The network record is switched to the chosen auth record's record first, so later reads
        // of nw match this attempt.
        nw.setNetworkRecord(authRecord.getNwRecord());
        EnumAuthenticationMethod authMethod = authRecord.getAuthMethod();
        Credentials creds = payload.getCredentials();
        if (creds != null) {
            boolean credentialAPI = creds.isCredentialsFromAPI();
            // Only non-API credentials get a session id from the connection manager. API
            // credentials use the empty string.
            String sessionID = !credentialAPI ? connectionManager.updateSessionId(authRecord) : "";
            HashMap<String, String> credMap = new HashMap<String, String>();
            String publicKey = payload.getISEELPublicKey();
            String keyVersion = payload.getISEELKeyVersion();
            String keyAlgorithm = payload.getISEELAlgorithm();
            // getAuthCreds fills credMap; this code reads its "NAI" and "PASSWORD" keys, and the
            // boolean result gates the check below.
            boolean authenticate = connectionManager.getAuthCreds(authRecord, sessionID, creds,
                    credMap, publicKey, keyVersion, keyAlgorithm);

            String naiString = credMap.get("NAI");
            // API credentials use the password as supplied; all others use the one returned in
            // credMap.
            String nwPassword = !credentialAPI ? credMap.get("PASSWORD") : creds.getPassword();
            // Checked only for networks that need a username and password. A failure here goes
            // through failLogin with 23007, so AmIOn and failover still apply.
            if (nw.requiresUsernamePassword() && (!authenticate || StringUtils.isNullOrEmpty(nwPassword) || StringUtils.isNullOrEmpty(naiString)))
            {
                ConnectionLog.e(logTag, "UserName or Password is empty, cannot proceed with authentication");
                setConnectionStatus(0, 23007);
                failLogin(23007);
                return;
            }

            AuthService authenticator = AuthenticatorFactory.getAuthenticator(authMethod, appContext);
            if (authenticator == null)
            {
                ConnectionLog.e(logTag, "Authenticator is null!! AuthMethod = ", authMethod);
                return;
            }

            CompositeAccumulator authAcm = super.createAuthAccumulator(authRecord, naiString, sessionID);
            CompositeAccumulator loginAccumulator = super.createLoginAccumulator(authRecord, sessionID);

            // The two accumulators are attached together, and only when the auth accumulator was
            // created.
            if (authAcm != null) {
                authenticator.setAccumulator(authAcm);
                authenticator.setConnectionFlowAccumulator(loginAccumulator);
            }

            logLoginStart(sessionID);
            switch (authMethod)
            {
                case DS:
                {
                    // Retry inside the authenticator is on only when the network has exactly one
                    // auth record. With more records, a failure moves on through tryFailover
                    // instead.
                    boolean isSingleRecord = (nw.getAuthRecords().size() == 1);
                    AuthResult result = new AuthResult(response, amIonList);
                    authenticator.setAuthRetryEnabled(isSingleRecord);
                    authenticator.login(result);
                    ConnectionLog.i(logTag, String.format("initiated login for network=%s with method: %s",
                            nw.getSSID(), authMethod));
                    break;
                }

                case GIS:
                case GC:
                case CG:
                case FLT2: {
                    GisLoginRequest loginRequest = new GisLoginRequest(nw.getSSID(), response,
                            configResponse, naiString, nwPassword, amIonList);

                    loginRequest.setCaptchaRequestApi(payload.getCaptchaRequestApi());
                    loginRequest.setCaptchaValidateApi(payload.getCaptchaValidateApi());

                    // Dynamic password mode applies only to non-API credentials whose record is in
                    // DynPwd mode.
                    boolean dynamicPasswordAuth = !credentialAPI && authRecord.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd;
                    authenticator.setUserCreds(naiString, nwPassword, dynamicPasswordAuth);
                    // Retries stay off for these methods, so each failure reaches this state's
                    // failover logic.
                    authenticator.setAuthRetryEnabled(false);
                    authenticator.setSessionId(sessionID);
                    String ssid = nw.ssid;
                    // The AUTH_POST_CRED timeout from policy is applied only when one exists;
                    // otherwise no timeout is set here.
                    TimeoutPolicy.Timeout timeout = CMPolicyManager.getInstance().getTimeout(ssid,
                            TimeoutPolicy.Type.AUTH_POST_CRED);
                    String[] tlsProtocols = CMPolicyManager.getInstance().getTLSProtocols(ssid);
                    Config config = Config.getInstance(appContext);
                    boolean allowInSecure = config.allowedInSecureLogin(nw.ssid);
                    if (timeout != null) {
                        authenticator.setAuthTimeout(timeout.getDefaultTimeout());
                    }
                    authenticator.setTLSProtocols(tlsProtocols);
                    ConnectionLog.i(logTag, "allowedInSecureLogin: ", allowInSecure);
                    authenticator.setAllowedInSecureLogin(allowInSecure);
                    // ForegroundAware authenticators also learn whether a caller is present,
                    // whether the app is in the foreground and whether this is a USER_CONN
                    // connection.
                    if(authenticator instanceof ForegroundAware) {
                        ForegroundAware faAware = (ForegroundAware) authenticator;
                        faAware.setForegroundInfo(
                                AppState.isCallerPresent(),
                                AppState.isAppInForeground(),
                                payload.getConnectionMode() == EnumConnectionMode.USER_CONN);
                    }
                    authenticator.login(loginRequest);
                    ConnectionLog.i(logTag, String.format("initiated login for network=%s with method: %s",
                            nw.getSSID(), authMethod));
                    break;
                }
                case FHIS: {
                    FhisWifiNetwork info = payload.getFhisLoginData();
                    if (info == null)
                    {
                        // no login data: only ssid & bssid are set below
                        info = new FhisWifiNetwork();
                    }
                    // SSID and BSSID always come from the live network and override any values in
                    // the payload's login data.
                    info.setSsid(nw.getSSID());
                    info.setBssid(nw.getBSSID());
                    FhisLoginContext loginCtx = new FhisLoginContext(info, amIonList);
                    authenticator.login(loginCtx);
                    ConnectionLog.i(logTag, String.format("initiated login for network=%s with method: %s",
                            nw.getSSID(), authMethod));
                    break;
                } // FHIS
                case FHIS2: {
                    // Config choice: blob ids present gives configs by id. No ids without wildcard
                    // gives an empty bundle marked completed. Wildcard gives configs by SSID. No
                    // FHIS2 config marks the bundle completed. A null nwRecord leaves the bundle
                    // empty and completed untouched.
                    FhisConfigBundle confBundle = new FhisConfigBundle(nw.getSSID());
                    List<FHISConfig> configList = new LinkedList<>();
                    IpassNwRecord nwRecord = nw.nwRecord;
                    if (nwRecord != null) {
                        IpassNwRecord.Fhis2AuthConfig authConfig  = nwRecord.getFHIS2AuthConfig();
                        if (authConfig != null) {
                            List<FHISConfig> fhisConfigs;
                            if (authConfig.getBlobIds().size() > 0) { // we have a list of v2 config ids
                                fhisConfigs = FhisV2DbHelper.getInstance(appContext).
                                        createConfigByID(authConfig.getBlobIds());
                                configList.addAll(fhisConfigs);
                            } else if (! authConfig.useWildcard()) { // config error, no configs to use
                                ConnectionLog.e(logTag, "Falling back to curation because of config error!!");
                                confBundle.completed = true;
                            } else { // wildcard
                                fhisConfigs = FhisV2DbHelper.getInstance(appContext).
                                        createConfigBySSID(nw.getSSID());
                                configList.addAll(fhisConfigs);
                            }
                        } else confBundle.completed = true; // no FHIS2 config
                    }
                    confBundle.configs.addAll(configList);
                    authenticator.login(confBundle);
                    ConnectionLog.i(logTag, String.format("Initiated login for network = %s with authMethod = %s",
                            nw.getSSID(), authMethod));
                    break;
                } // FHIS2
                case FLT1: {
                    ApiInfo URL = payload.getInflightAuthApi();
                    // Without an activation URL the attempt fails as 26003 through
                    // onLoginErrorCode.
                    if (URL == null || StringUtils.isNullOrEmpty(URL.url)) {
                       ConnectionLog.e(logTag, "flt1 activate device url not found");
                        failLogin(26003);
                        return;
                    }
                    LoginRequest authResult = new LoginRequest(payload.getInflightAuthApi(),
                            payload.getInflightAuthCheckApi());
                    // Unlike the GIS branch, DynPwd mode here does not depend on whether the
                    // credentials came from the API.
                    boolean dynPwdMode = authRecord.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd;
                    authenticator.setUserCreds(naiString, nwPassword, dynPwdMode);
                    authenticator.login(authResult);
                    break;
                } // FLT1
                case PRP1:
                    boolean dynPwdMode = authRecord.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd;
                    authenticator.setUserCreds(naiString, nwPassword, dynPwdMode);
                    // PRP configs are read from the network's current auth record, not from the
                    // authRecord argument.
                    PRPLoginInfo authResult = new PRPLoginInfo(nw.getSSID(), nw.getCurrentAuthRecord().getNwRecord().getPRPAuthConfigs());
                    authResult.connectionInfo = payload.getFlightInfoApi();
                    authenticator.login(authResult);
                    break;

                default:
                {
                    // Only logged; no failure event is posted for an unhandled method.
                    ConnectionLog.e(logTag, String.format("invalid login call for Network=%s with method: %s",
                            nw.getSSID(), authMethod));
                    break;
                }

            }
        }
        else
        {
            ConnectionLog.e(logTag, "Creds are null!!");
        }
    }

    @Override
    protected void onCaptchaNotification(CaptchaNotification capnotification)
    {
        ConnectionLog.i(logTag, "got CaptchaNotification, capthca state: " + capnotification.getCaptchaState());
        WiFiNetwork nw = (WiFiNetwork) ((InflightAuthState) getPayload()).getNetwork();
        EnumConnectionStatus captchaStatus;

        // Each captcha state maps to one connection status, and unlisted states map to
        // CAPTCHA_FAILED. Only the status broadcast follows; no login event is posted here.
        switch (capnotification.getCaptchaState())
            {
                case CaptchaSuccess:
                    captchaStatus = EnumConnectionStatus.CAPTCHA_SUCCESS;
                    break;
                case DisplayCaptcha:
                    captchaStatus = EnumConnectionStatus.CAPTCHA_PENDING;
                    String captchaUrl = capnotification.getCaptchaUrl();
                    // The captcha URL is stored only when present, so a null leaves any earlier
                    // URL in place.
                    if (captchaUrl != null) {
                        nw.setCaptchaURL(captchaUrl);
                    }
                    break;
                case Timeout:
                    captchaStatus = EnumConnectionStatus.CAPTCHA_TIMEOUT;
                    break;
                case GatewayReject:
                    captchaStatus = EnumConnectionStatus.CAPTCHA_GATEWAY_REJECTED;
                    break;
                case CloseCaptchaLoginFail:
                    captchaStatus = EnumConnectionStatus.CAPTCHA_CLOSE_LOGIN_FAILED;
                    break;
                default:
                    captchaStatus = EnumConnectionStatus.CAPTCHA_FAILED;
                    break;
            }
            broadcastConnectionEvent(captchaStatus, nw);
    }

    @Override
    protected void onDSAuthNotification(DSAuthNotification dsNotification)
    {
        if (dsNotification == null)
        {
            ConnectionLog.e(logTag, "received null Ixvirio auth notification during login");
            return;
        }

        int connectionErrorCode;

        int responseCode = dsNotification.getResponseCode();
        ConnectionLog.i(logTag, String.format("received Ixvirio code=%d", responseCode));

        // Code 106 is the terms-and-conditions prompt, which posts no event, so completion is
        // logged for every other code.
        if (responseCode != 106)
        {
            logLoginCompleted(connectionManager.getCurrentSessionId());
        }

        // Mapping: 100 becomes 18100 and any unlisted code becomes 18001, both via failLogin;
        // 18101 passes through; 151 becomes 18254; 50 to 53 become success 18050; 106 shows the
        // terms text. Every failure goes through onLoginErrorCode with no AmIOn list.
        switch(responseCode)
        {
            case 100:
                connectionErrorCode = 18100;
                failLogin(connectionErrorCode);
                break;

            case 18101:
                connectionErrorCode = 18101;
                onLoginErrorCode(connectionErrorCode, false);
                break;

            case 50:
            case 51:
            case 52:
            case 53:
                logNetworkProperties();
                break;

            case 151:
                connectionErrorCode = 18254;
                onLoginErrorCode(connectionErrorCode, false);
                break;

            case 106:
                handleTcMessage(dsNotification.getTCMsg());
                break;

            default:
                connectionErrorCode = 18001;
                failLogin(connectionErrorCode);
                break;
        }

    }

    @Override
    protected void onGisAuthNotification(GisAuthNotification gisNotification)
    {

        if (gisNotification == null)
        {
            ConnectionLog.e(logTag, "received null gis auth notification during login");
            return;
        }

        int responseCode = gisNotification.getResponseCode();
        ConnectionLog.i(logTag, String.format("received GIS response code=%d", responseCode));

        // Every non-null GIS notification ends the attempt, so completion is logged before the
        // outcome is handled.
        logLoginCompleted(connectionManager.getCurrentSessionId());

        // Successful login!!
        if (responseCode > 900000 || responseCode == 14407 || responseCode == 17050) {
            // The logoff URL is stored before the success event is posted.
            storeLogoutUrl();
            sendLoginSuccessEvent(responseCode);
        } else {
            // For 17100 an ISEEL auth broadcast may go out before normal failure handling. The
            // notification's own flag decides whether AmIOn runs regardless of policy.
            if (responseCode == 17100) { handleGisIseelAuth(gisNotification); }
            onLoginErrorCode(responseCode, gisNotification.isPerformPostAuthAmIOn());
        }
    }

    @Override
    protected void onFHISAuthNotification(FHISAuthNotification fhisAuthNotification)
    {
        if (fhisAuthNotification == null)
        {
            ConnectionLog.e(logTag, "received null FHIS auth notification during login");
            return;
        }

        int responseCode = fhisAuthNotification.getResponseCode();
        ConnectionLog.i(logTag, String.format("received FHIS code=%d", responseCode));
        // Four FHIS codes count as success but are all reported as 22000, so the event does not
        // say which one arrived.
        switch(responseCode) {
            case 22000:
            case 22100:
            case 22200:
            case 22300:
                sendLoginSuccessEvent(22000);
                break;
            default:
                onLoginErrorCode(responseCode, false);
                break;
        }
    }

    @Override
    protected void onPRP1AuthNotification(PRPAuthNotification prpAuthNotification)
    {
        if (prpAuthNotification == null)
        {
            ConnectionLog.e(logTag, "Received null PRPAuthNotification");
            return;
        }

        int responseCode = prpAuthNotification.getResponseCode();
        ConnectionLog.i(logTag, String.format("Received %d PRP1 responseCode", responseCode));

        // PRP1 successes keep their own code. Every failure passes true, so an AmIOn test always
        // runs before failover or failure.
        switch (responseCode) {
            case 28050:
            case 28051:
            case 28052:
                sendLoginSuccessEvent(responseCode);
                break;

            default:
                onLoginErrorCode(responseCode, true);
                break;
        }
    }

    @Override
    protected void onFLT2AuthNotification(FLT2AuthNotification fltNotification) {
        if (fltNotification == null)
        {
            ConnectionLog.e(logTag, "Received null FLT2AuthNotification");
            return;
        }

        int code = fltNotification.getResponseCode();
        ConnectionLog.i(logTag, String.format("Received %d FLT2 responseCode", code));
        // Only 17050 is success for FLT2. The redirection URL is only logged, and the logoff URL
        // is stored before the success event.
        if (code != 17050) {
            onLoginErrorCode(code, fltNotification.performPostAuthAmIOn());
        } else {
            String url = fltNotification.getRedirectionUrl();
            ConnectionLog.i(logTag, String.format("RedirectionUrl = %s", url));
            storeLogoutUrl();
            sendLoginSuccessEvent(code);
        }
    }

    @Override
    protected void onFLT1AuthNotification(FLT1AuthNotification notification) {
        if(notification == null){
            ConnectionLog.e(logTag, "received null FLT1 auth notification");
            return;
        }
        int responseCode = notification.getResponseCode();
        ConnectionLog.i(logTag, "received FLT1 code:", responseCode);
        // 26000 and 26050 succeed with their own code; others fail without an AmIOn list, so the
        // policy decides on AmIOn.
        switch(responseCode){
            case 26000:
            case 26050:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                onLoginErrorCode(responseCode, false);
        }
    }

    @Override
    protected void onFHIS2AuthNotification(FHIS2AuthNotification notification) {
        if (notification == null) {
            ConnectionLog.e(logTag, "Received null FHIS2AuthNotification");
            return;
        }
        int responseCode = notification.getResponseCode();
        ConnectionLog.i(logTag, String.format("Received %d FHIS2 responseCode", responseCode));
        // Four codes succeed with their own value. As with PRP1, every failure runs the AmIOn test
        // first.
        switch (responseCode) {
            case 27050:
            case 27051:
            case 27052:
            case 27056:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                onLoginErrorCode(responseCode, true);
                break;
        }
    }

    protected void sendLoginFailedEvent(WiFiNetwork nw, EnumAuthenticationMethod authMethod,
                                        EnumConnectionMode connectMode, int connectionErrorCode, int delayMSec, boolean credentialAPI)
    {
        // Uses the failedErrorCodes field and posts after delayMSec; canProceedForLogin and
        // startLoginWithNextRecord pass 0.
        StateMachineEvent loginFailEvent = new LoginFailedEvent(connectionErrorCode, authMethod, connectMode,
                nw, failedErrorCodes, credentialAPI);
        // The state's accumulator is attached so diagnostics travel with the event.
        loginFailEvent.setAccumulator(accumulator);
        super.postEvent(loginFailEvent, delayMSec);
    }

    /**
     * Overload that takes an explicit list and posts without delay. handleLoginFailure passes the
     * field itself, so both overloads carry the same codes.
     */
    protected void sendLoginFailedEvent(WiFiNetwork nw, EnumAuthenticationMethod authMethod,
                                        EnumConnectionMode connectMode, int connectionErrorCode, List<Integer>failedErrorCodes, boolean credentialsFromAPI)
    {
        StateMachineEvent loginFailEvent = new LoginFailedEvent(connectionErrorCode, authMethod, connectMode,
                nw, failedErrorCodes, credentialsFromAPI);
        loginFailEvent.setAccumulator(accumulator);
        super.postEvent(loginFailEvent);
    }

    /**
     * The success event also carries failedErrorCodes, so codes of earlier failed-over records
     * travel with it.
     */
    protected void sendLoginSuccessEvent(int responseCode)
    {
        InflightAuthState payload = (InflightAuthState) super.getPayload();
        WiFiNetwork nw = (WiFiNetwork) payload.getNetwork();

        // Mark user probe success
        AuthRecord ar = nw.getCurrentAuthRecord();
        // Set true only when the record that succeeded is a user-probe record; otherwise it is
        // reset to false.
        nw.setUserProbSuccess(ar != null && ar.isThemisUserProbe());

        boolean credentialAPI = isCredentialsFromApi(payload);
        StateMachineEvent loginSuccessEvent = new LoginSuccessEvent(responseCode,
                ar.getAuthMethod(), payload.getConnectionMode(), nw, failedErrorCodes, credentialAPI);
        loginSuccessEvent.setAccumulator(accumulator);
        super.postEvent(loginSuccessEvent);
    }
}
