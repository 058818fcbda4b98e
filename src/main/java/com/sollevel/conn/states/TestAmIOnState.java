/*
 * Runs the connectivity ("AmIOn") check for a Wi-Fi network once the state machine enters this
 * state, and turns the outcome into the next state-machine event. onEnter reads the
 * AuthServiceUrlEvent payload and the per-SSID timeout and redirect policies, then fires an
 * asynchronous HTTP request whose TestAmIOnCallback routes the reply to one of three outcomes. A
 * body containing the configured success text posts a WifiConnectedEvent, possibly with a status
 * code overridden from stored login history. Another positive status posts a pre-auth or
 * walled-garden event, and errors or timeouts retry until attempts run out, then post a failure
 * event. Counters, the URL list and the trace accumulator are instance fields shared between
 * onEnter and the callbacks, which drop any reply that arrives after the state has been left.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;

import com.sollevel.cmpolicy.AutoRedirectPolicy;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.database.ConnectionDatabase;
import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.entity.LoginHistory;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.AuthServiceUrlEvent;
import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.status.InheritSourceCodes;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.RecentConnectionRecord;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.HttpResponseListener;
import com.sollevel.net.http.ServiceHttpClient;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtils;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.network2.NetworkService;

import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

/**
 * State object reused by ConnectionManagerSM; every field below is reset in onEnter, so values
 * never carry over from a previous entry.
 */
public class TestAmIOnState extends BaseConnectionState {

    /**
     * Index into amIOnUrlList of the entry last tested; startNextUrlTest advances it before
     * reading the entry.
     */
    private int urlIndex;
    /**
     * Number of the current attempt, starting at 1; retryOrFail increments it and compares it with
     * maxAttempts.
     */
    private int attemptCount;
    /**
     * Upper bound on attempts once retryAttemptsIterator has no values left; 3 unless the timeout
     * policy supplies its own count.
     */
    private int maxAttempts;
    private List<AmIOnEntry> amIOnUrlList;
    private AmIOnEntry currentUrlEntry;
    /**
     * Trace for the request in flight; startHttpTest replaces it for each new request, and
     * addTraceAccumulator attaches it to the state's accumulator.
     */
    private CompositeAccumulator amIOnTrace;
    private TimeoutPolicy.Timeout timeoutPolicy;
    /**
     * Optional sequence of per-retry values from the timeout policy; each value is used as the
     * timeout of the next retry before maxAttempts is consulted.
     */
    private Iterator<Integer> retryAttemptsIterator;
    /**
     * Sets whether the HTTP client follows redirects, and is logged in each trace as its inverse,
     * manualRedirect.
     */
    private Boolean autoRedirectEnabled = false;

    public TestAmIOnState(ConnectionManagerSM machine)
    {
        super("TestAmIOnState", machine);
    }
    
    @Override
    public void onEnter()
    {
        super.onEnter();
        
        // Without a payload the state logs and returns, so no test is started and no event is
        // posted from here.
        AuthServiceUrlEvent authEvent = (AuthServiceUrlEvent) getPayload();
        if (authEvent == null)
        {
            ConnectionLog.e(ownerName, "received null payload in TestAmIOnState");
            return;
        }

        // On a retried payload the connection details are rebuilt into the accumulator before any
        // new trace data is added.
        if (authEvent.isRetry())
            recordConnectionInfo(authEvent);

        super.addLeafAccumulator(new LeafAccumulator("AmIOnStartMillis", Long.toString(System.currentTimeMillis())));
        
        WiFiNetwork network = (WiFiNetwork) authEvent.getNetwork();
        
        broadcastConnectionEvent(EnumConnectionStatus.CHECKING_CONNECTVITY, network);

        // Reset so that a policy from an earlier entry cannot leak into this run when no policy
        // exists for this SSID.
        retryAttemptsIterator = null;
        maxAttempts = 3;
        
        urlIndex = 0;
        attemptCount = 1;
        
        amIOnUrlList = authEvent.getAmIOnUrlList();

        long startTime = System.nanoTime();
        
        int timeout = 20;
        
        // The per-SSID policy overrides both the timeout and the attempt limit; for example, a
        // default of 10 is raised to 20 while 45 is kept, so a timeout is never below 20 seconds.
        timeoutPolicy = CMPolicyManager.getInstance().getTimeout(network.ssid, TimeoutPolicy.Type.AM_I_ON);
        if (timeoutPolicy != null)
        {
            timeout = timeoutPolicy.getDefaultTimeout() >= 20 ? timeoutPolicy.getDefaultTimeout() : 20;
            maxAttempts = timeoutPolicy.getRetryAttempts();
            retryAttemptsIterator = timeoutPolicy.getRetryAttemptsIterator();
        }
        
        // Read once per entry; the same value drives redirect following in every request made
        // while in this state.
        autoRedirectEnabled = CMPolicyManager.getInstance().isAutoRedirectEnabled(network.ssid, AutoRedirectPolicy.Type.AM_I_ON);
        ConnectionLog.i(ownerName, "AutoRedirectEnabled = ", autoRedirectEnabled);
        
        startAmIOnTest(timeout);
    }

    @Override
    public void onExit()
    {
        super.onExit();
        // Pairs with AmIOnStartMillis from onEnter, so both timestamps end up in the accumulator
        // even when a late reply is ignored.
        super.addLeafAccumulator(new LeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));
    }

    /**
     * Override code chosen when login history shows a failover error but there is neither client
     * nor network location to match on; access types without a mapping return -1, meaning no
     * override.
     */
    private int getDefaultOverrideCode(WiFiNetwork network)
    {
        EnumAuthenticationMethod accessType = network.getAccessType();
        
        switch (accessType)
        {
            case DS:
                return 18408;
            case GIS:
            case GC:
            case CG:
            case FLT2:
                return 17408;
            case FLT1:
                return 26408;
            case FHIS2:
                return 27408;
            default:
                return -1;
        }
    }

    /**
     * Maps the error code of a location-matched login-history entry to an override status for the
     * network's access type; for example a DS network with history code 18100 yields 18052, and a
     * GIS network with any code of 900000 or more yields 17408. Any other combination returns -1,
     * which handleResponseData treats as no override.
     */
    private int getOverrideCode(WiFiNetwork network, int connectFailureCode)
    {
        EnumAuthenticationMethod accessType = network.getAccessType();
        
        switch (accessType)
        {
            case DS:
                if (connectFailureCode == 18050)
                    return 18408;
                if (connectFailureCode == 18100 ||
                    connectFailureCode == 18052)
                    return 18052;
                break;
            case GIS:
            case GC:
            case CG:
            case FLT2:
                if (connectFailureCode == 17050 ||
                    connectFailureCode == 14407 ||
                    connectFailureCode >= 900000)
                    return 17408;
                break;
            case FLT1:
                if (connectFailureCode == 26050 ||
                    connectFailureCode == 26000 ||
                    connectFailureCode >= 900000)
                    return 26408;
                break;
            case FHIS2:
                if (connectFailureCode == 27050 ||
                   connectFailureCode == 27051 ||
                   connectFailureCode == 27056 ||
                   connectFailureCode >= 900000)
                    return 27408;
                if (connectFailureCode == 27052 ||
                    connectFailureCode == 27100 ||
                    connectFailureCode == 27101 ||
                    connectFailureCode == 27515)
                    return 27052;
                break;
            default:
                break;
        }
        
        return -1;
    }

    /**
     * Retries go through here rather than straight to startAmIOnTest; the incoming value is
     * clamped to at least 20 seconds and becomes the request timeout of the retry.
     */
    private void retryAmIOn(int timeout)
    {
        if (timeout < 20)
            timeout = 20;

        String ssid = null;
        String firstAmIonUrl = null;
        
        AuthServiceUrlEvent authEvent = (AuthServiceUrlEvent) getPayload();
        if (authEvent != null)
        {
            WiFiNetwork network = (WiFiNetwork) authEvent.getNetwork();
            if (network != null)
                ssid = network.getSSID();
        }
        
        // For one hard-coded SSID the retry skips the configured URL list and tests a fixed URL
        // with the application name as user agent; all other networks rotate to the next
        // configured URL.
        if (!StringUtils.isNullOrEmpty(ssid) && ssid.equals("Bezeq Free"))
        {
            firstAmIonUrl = "https://pwcaptive.bezeq.co.il/";
            ConnectionLog.i(ownerName, "retry amion for", ssid, "using", firstAmIonUrl);
            startHttpTest(firstAmIonUrl, Constants.appName, timeout);
        }
        else
        {
            startAmIOnTest(timeout);
        }
    }

    private void startAmIOnTest(int timeout)
    {
        // While the device is dozing no request is sent; a suspended event is posted instead,
        // carrying the URL list and mode so the check can be resumed later.
        if (super.isDeviceDozing())
        {
            postNetworkSuspendedEvent();
            return;
        }
        ConnectionLog.i(ownerName, String.format("starting AmIOn test: AmIOn test no:%d, timeout: %d seconds", attemptCount, timeout));
        startNextUrlTest(timeout);
    }

    /**
     * Returns the socket factory of the transport network held by NetworkTransportHelper so the
     * request goes over that network, or null when none is known.
     */
    @TargetApi(21)
    private SocketFactory getTransportSocketFactory() {
        Network transportNetwork = NetworkTransportHelper.getInstance(appContext).getTransportNetwork();
        return (null != transportNetwork) ? transportNetwork.getSocketFactory() : null;
    }

    /**
     * Rotates through the configured URLs: with three entries and urlIndex 0 the test uses index
     * 1, then 2, then wraps to 0 on later calls.
     */
    private void startNextUrlTest(int timeout)
    {
        if (amIOnUrlList.size() > 0)
        {
            urlIndex = (urlIndex + 1) % amIOnUrlList.size();
            currentUrlEntry = amIOnUrlList.get(urlIndex);
            ConnectionLog.i(ownerName, String.format("starting connectivity test url: %s", currentUrlEntry.getUrl()));
        }
        else
        {
            ConnectionLog.e(ownerName, "AmIOn entry configured is empty/null");
        }
        // The request uses currentUrlEntry, so its URL and user agent are also what the trace and
        // the pre-auth event report for this attempt.
        startHttpTest(currentUrlEntry.getUrl(), currentUrlEntry.getUserAgent(), timeout);
    }

    private void startHttpTest(String url, String userAgent, int timeout)
    {
        // A fresh listener per request; its reply is matched to the state only through
        // isCurrentState, not to a particular attempt.
        TestAmIOnCallback amionCallback = new TestAmIOnCallback();
        amionCallback.sendRequest(url, userAgent, timeout);
        // The trace is created after the request is dispatched, and its start time is taken at
        // that point.
        amIOnTrace = new CompositeAccumulator("AmIOnTrace");
        addTraceStartMillis(amIOnTrace, System.currentTimeMillis());
    }

    private void addTraceStartMillis(CompositeAccumulator trace, long startTimeMillis)
    {
        trace.addLeafAccumulator(new LeafAccumulator("traceStartMillis", String.valueOf(startTimeMillis)));
    }

    /**
     * Writes the outcome of one request into its trace and attaches the trace to the state's
     * accumulator; a null trace is skipped.
     */
    private void addTraceAccumulator(String url, String userAgent, String responseData,
                                     int statusCode, boolean proxyUsed, boolean manualMode, long endTimeMillis,
                                     CompositeAccumulator trace)
    {
        if (trace != null)
        {
            trace.addLeafAccumulator(new LeafAccumulator("URL", url));
            trace.addLeafAccumulator(new LeafAccumulator("UserAgent", userAgent));
            trace.addLeafAccumulator(new LeafAccumulator("ResponseData", responseData));
            trace.addLeafAccumulator(new LeafAccumulator("StatusCode", String.valueOf(statusCode)));
            trace.addLeafAccumulator(new LeafAccumulator("ProxyUsed", String.valueOf(proxyUsed)));
            trace.addLeafAccumulator(new LeafAccumulator("manualRedirect", String.valueOf(manualMode)));
            trace.addLeafAccumulator(new LeafAccumulator("traceEndMillis", String.valueOf(endTimeMillis)));
            super.addAccumulator(trace);
        }
    }
    
    /**
     * Rebuilds the connection details for this network, mode and session into the state's
     * accumulator via ConnectionAccumulatorHelper.
     */
    private void recordConnectionInfo(AuthServiceUrlEvent authEvent)
    {
        /* recreate connection details */
        ConnectionAccumulatorHelper.getInstance(appContext)
                            .setConnectionInfo((WiFiNetwork) authEvent.getNetwork(), authEvent.getConnectionMode(), appContext, getAccumulator(), connectionManager.getCurrentSessionId());
    }
    
    /**
     * Sends one AmIOn request and handles its asynchronous reply; as an inner class it reads and
     * changes the enclosing state's counters and current URL entry directly.
     */
    private class TestAmIOnCallback implements HttpResponseListener
    {
        private void sendRequest(String url, String userAgent, int timeout)
        {
            // Connect and read timeouts both take the same value in seconds; the connection pool
            // is closed so that no connection from an earlier network is reused.
            ServiceHttpClient.Builder builder = HttpClientFactory.getIpassHttpClientBuilder();
            builder.setSocketFactory(getTransportSocketFactory());
            builder.setConnectionTimeout(timeout);
            builder.setReadTimeout(timeout);
            builder.setFollowRedirects(autoRedirectEnabled);
            builder.setCloseConnectionPool(true);
            builder.createUnsafeIpassHttpClient().getAsync(url, userAgent, this);
        }

        @Override
        public void onResponse(HttpResponse response)
        {
            // Every reply, successful or not, is recorded under the connectionFlow accumulator
            // before its outcome is judged.
            addResponseAccumulator(response);
            if (response.isSuccess())
                onSuccess(response);
            else
                onFailure(response);
        }

        /**
         * Adds the request URL, response code and CDATA-wrapped body as an "amion" record; nothing
         * is recorded when the accumulator has no connectionFlow child.
         */
        private void addResponseAccumulator(HttpResponse response)
        {
            CompositeAccumulator amIOnResponseAccumulator = new CompositeAccumulator("amion");
            amIOnResponseAccumulator.addLeafAccumulator(new LeafAccumulator("requestURL", response.getURL()));
            amIOnResponseAccumulator.addLeafAccumulator(new LeafAccumulator("httpResponseCode", response.getResponseCode()));
            amIOnResponseAccumulator.addLeafAccumulator(new LeafAccumulator("response",
                    StringUtils.encloseWithinCData(response.getResponseBody())));
            CompositeAccumulator connectionFlowAccumulator = getAccumulator().getAccumulator("connectionFlow");
            if (connectionFlowAccumulator != null)
                connectionFlowAccumulator.addAccumulator(amIOnResponseAccumulator);
        }
        
        private void onSuccess(HttpResponse response)
        {
            int statusCode = response.getResponseCode();
            String responseData = response.getResponseBody();
            // A reply that arrives after the machine has moved to another state is only logged, so
            // it can neither post events nor change counters.
            if (isCurrentState())
            {
                ConnectionLog.i(ownerName, String.format("AmIOn test returned Http status code: %d", statusCode));
                // Every reply handled in the current state is written into the trace along with
                // its status and body, including a 200 that later proves to be connected.
                recordFailedAttempt(statusCode, responseData, response.getURL());
            }
            else
            {
                ConnectionLog.i(ownerName, "ignoring delayed AmIOn test responses");
                ConnectionLog.i(ownerName, "HttpStatusCode: ", statusCode);
                ConnectionLog.i(ownerName, "ResponseData: ", responseData);
                return;
            }
            
            AuthServiceUrlEvent event = (AuthServiceUrlEvent)getPayload();
            WiFiNetwork wiFiNetwork = (WiFiNetwork)event.getNetwork();
            EnumAuthenticationMethod accessType = wiFiNetwork.getAccessType();

            String successResponse = currentUrlEntry != null ? currentUrlEntry.getResponse() : null;

            Location loc = connectionManager.getLocation();
            LoginHistoryDao loginHistoryDao = ConnectionDatabase.getInstance(appContext).getDb().getLoginHistoryDao();

            // The override is computed before the status check, but getLoginOverride returns null
            // unless the status is positive and the body matches.
            LoginOverrideData loginOverrideData = getLoginOverride(wiFiNetwork, response, loginHistoryDao, successResponse, loc, event.getNonPortalVicinity());

            // A 200 is checked against the configured success text; another positive status, or
            // any reply on an FLT1 network, is treated as a captive portal, and a status of 0 or
            // less leads to retry.
            if (statusCode == 200)
            {
                handleResponseData(response, loginOverrideData);
            }
            else if (statusCode > 0 || accessType.equals(EnumAuthenticationMethod.FLT1))
            {
                handleNonMatchingResponse(response);
            }
            else
            {
                ConnectionLog.e(ownerName, "amion failed, http status code: " + statusCode);
                retryOrFail(false);
            }
        }

        /**
         * Transport-level failures: timeouts go to onRequestTimeout, where FLT1 networks are
         * handled differently, and every other error is traced with status -1 and counted as a
         * failed attempt.
         */
        private void onFailure(HttpResponse response)
        {
            if (!isCurrentState())
            {
                ConnectionLog.e(ownerName, "Will not process response as this is not the current state");
                return;
            }

            Throwable expException = response.getThrowable();
            String expError = (expException != null) ? expException.getMessage() : "";
            ConnectionLog.e(ownerName, "TestAmIOnCallback : onFailure - ", expError);

            if (isTimeoutException(expException))
                onRequestTimeout();
            else
            {
                recordFailedAttempt(-1, "", response.getURL());
                retryOrFail(false);
            }
        }

        private void recordFailedAttempt(int statusCode, String responseData, String url)
        {
            addTraceAccumulator(url, currentUrlEntry.getUserAgent(), responseData, statusCode, false, !autoRedirectEnabled, System.currentTimeMillis(), amIOnTrace);
        }
        
        /**
         * Returns whether attemptCount has reached maxAttempts; it reads the enclosing state's
         * fields.
         */
        private boolean isAttemptsExhausted()
        {
            return attemptCount >= maxAttempts;
        }

        /**
         * Treats a failure as a timeout when it is a SocketTimeoutException or when its message,
         * lowercased, mentions a timeout in any of the listed spellings; a null throwable or
         * message gives false.
         */
        private boolean isTimeoutException(Throwable expException)
        {
            if ((expException != null))
            {
                if (expException instanceof SocketTimeoutException)
                    return true;
                if (expException.getMessage() != null)
                {
                    String msg = expException.getMessage().toLowerCase();
                    if ((msg.contains("timed out") || msg.contains("time out") || msg.contains("timedout") || msg.contains("timeout")))
                        return true;
                }
            }

            return false;
        }
    }
    
    /**
     * Returns true when recent client history for this SSID and its associated BSSIDs holds a
     * record with status 21050, the same code handleResponseData posts for EAP networks.
     */
    private boolean hasRecentEapConnection(Context context, WiFiNetwork network)
    {
        List<String> bssidList = NetworkService.getInstance(appContext).getAssociatedBSSIDs(network.getSSID());
        List<RecentConnectionRecord> recentConnections = RecentConnectionHelper.getInstance(context).getClientHistory(network.getSSID(), bssidList, 0, true); 
        for (RecentConnectionRecord record : recentConnections)
        {
            if (record.getConnectionStatusCode() == 21050)
                return true;
        }
        
        return false;
    }
    
    /**
     * Lists the login-history error codes that count as failover errors; one such entry anywhere
     * in the list allows the default override when no location data exists.
     */
    private boolean isFailoverErrorCode(LoginHistory loginHistory)
    {
        return (loginHistory.getErrorCode() == 18050) ||
                (loginHistory.getErrorCode() == 17050) ||
                (loginHistory.getErrorCode() == 26050) ||
                (loginHistory.getErrorCode() == 27050) ||
                (loginHistory.getErrorCode() == 27051) ||
                (loginHistory.getErrorCode() == 27056);
    }

    /**
     * Returns true only for status 200 with a non-empty body and non-empty expected text that the
     * body contains; an empty expected text never matches.
     */
    private boolean isResponseMatch(int statusCode, String responseData, String successResponse)
    {
        if (statusCode == 200)
            if (!StringUtils.isNullOrEmpty(responseData) && !StringUtils.isNullOrEmpty(successResponse))
                return responseData.contains(successResponse);
        
        return false;
    }

    /**
     * Returns null unless the reply has a positive status, the access type is one of the seven
     * listed and the body matches; otherwise it returns an override code and a location-source
     * flag built from login history.
     */
    LoginOverrideData getLoginOverride(WiFiNetwork wiFiNetwork,
                                             HttpResponse httpResponse,
                                             LoginHistoryDao loginHistoryDao,
                                             String successResponse,
                                             Location clientLocation,
                                             double nonPortalVicinity)
    {
        int resultCode = httpResponse.getResponseCode();
        LoginOverrideData loginOverrideData = null;

        if (resultCode > 0)
        {
            EnumAuthenticationMethod accessType = wiFiNetwork.getAccessType();

            boolean checkAccessType = ((accessType == EnumAuthenticationMethod.DS)
                    || (accessType == EnumAuthenticationMethod.GIS)
                    || (accessType == EnumAuthenticationMethod.GC)
                    || (accessType == EnumAuthenticationMethod.CG)
                    || (accessType == EnumAuthenticationMethod.FLT2)
                    || (accessType == EnumAuthenticationMethod.FLT1)
                    || (accessType == EnumAuthenticationMethod.FHIS2));

            if (checkAccessType)
            {
                // Expired rows are removed first so that only current history can drive an
                // override.
                clearExpiredEntries(loginHistoryDao);
                List<LoginHistory> loginHistoryList = loginHistoryDao.getLoginHistory(wiFiNetwork.getSSID(), 
                                                                                      NetworkUtil.getAccessProcedure(accessType));
                
                // Repeats the success-text match here so that history is only consulted for a
                // connected network.
                boolean isConnected = isResponseMatch(httpResponse.getResponseCode(), httpResponse.getResponseBody(), successResponse);
                if (isConnected)
                {
                    // Defaults used when history is empty or nothing applies: code 14407 and flag
                    // 0.
                    int errorCode = 14407;
                    int demeterFlag = 0;
                    if (loginHistoryList != null && loginHistoryList.size() > 0)
                    {
                        boolean hasAnyFailoverErrorCode = false;
                        boolean noGeoLocationData = false;
                        LoginHistory matchingLoginHistory = null;

                        ConnectionLog.i(ownerName, "isConnected = true, loginHistory = ", loginHistoryList);
                        ConnectionLog.i(ownerName, "clientLocation = ", clientLocation, " themisLoc = ", wiFiNetwork.getThemisLocation());
                        noGeoLocationData = (clientLocation == null && wiFiNetwork.getThemisLocation() == null);
                        // without a match the flag tells whether any location data was available
                        demeterFlag = noGeoLocationData ? 1 : 0;

                        // The first entry that matches by location decides the result, client
                        // location before network location; for example, an entry whose client
                        // hash is within range gives flag 3 and stops the loop even if later
                        // entries would match the network location.
                        for (LoginHistory loginHistory : loginHistoryList)
                        {
                            if (!hasAnyFailoverErrorCode)
                                hasAnyFailoverErrorCode = isFailoverErrorCode(loginHistory);

                            // The client location is compared with each entry's clocHash, and the
                            // network location with its klocHash.
                            if (LocationUtil.isWithinVicinity(clientLocation, loginHistory.getClocHash(), nonPortalVicinity, 74000.0))
                            {
                                matchingLoginHistory = loginHistory;
                                demeterFlag = 3;
                                break;
                            }
                            else if (LocationUtil.isWithinVicinity(wiFiNetwork.getThemisLocation(), loginHistory.getKlocHash(),
                                                                   nonPortalVicinity, 74000.0))
                            {
                                matchingLoginHistory = loginHistory;
                                demeterFlag = 2;
                                break;
                            }
                        }

                        // Without a location match the default override applies only when no
                        // location data exists and some entry holds a failover code; otherwise
                        // 14407 is kept.
                        if (matchingLoginHistory != null)
                            errorCode = getOverrideCode(wiFiNetwork, matchingLoginHistory.getErrorCode());
                        else if (noGeoLocationData && hasAnyFailoverErrorCode)
                            errorCode = getDefaultOverrideCode(wiFiNetwork);
                    }

                    loginOverrideData = new LoginOverrideData(errorCode, demeterFlag);
                    ConnectionLog.i(ownerName, "LoginOverride = ", loginOverrideData);
                }
            }
        }

        return loginOverrideData;
    }

    /**
     * Decides connected or not from the body; only a body containing the current entry's expected
     * text posts WifiConnectedEvent, and every other case falls through to
     * handleNonMatchingResponse.
     */
    private void handleResponseData(HttpResponse httpResponse, LoginOverrideData loginOverrideData)
    {
        String responseData = httpResponse.getResponseBody();
        if ((responseData != null) && (currentUrlEntry != null))
        {
            boolean isResponseDataMatch = responseData.contains(currentUrlEntry.getResponse());

            if (isResponseDataMatch)
            {
                ConnectionLog.i(ownerName, "found configured response data, AmIOn is true");
                AuthServiceUrlEvent authEvent = (AuthServiceUrlEvent) super.getPayload();
                EnumConnectionMode connectionMode = authEvent.getConnectionMode();
                WiFiNetwork network = (WiFiNetwork) authEvent.getNetwork();
                EnumAuthenticationMethod accessType = network.getAccessType();

                int statusCode;

                // Status precedence: an override from login history wins; then EAP-capable
                // identified networks, which get 14407 in OS or uninitialized mode with no recent
                // 21050 record and 21050 otherwise; then identified networks get 14407, OS or
                // uninitialized mode gets 14407, and everything else gets 23000.
                if ((loginOverrideData != null) && (loginOverrideData.overrideErrorCode != -1))
                {
                    statusCode = loginOverrideData.overrideErrorCode;
                }
                else if (network.supportsEap() && network.isIpassIdentifiedNetwork())
                {
                    boolean isRecentEapConnected = hasRecentEapConnection(appContext, network);
                    statusCode = (((connectionMode == EnumConnectionMode.OS_CONN) || (connectionMode == EnumConnectionMode.UNINITIALIZED)) && !isRecentEapConnected) ? 14407 : 21050;
                }
                else if (network.isIpassIdentifiedNetwork())
                {
                    statusCode = 14407;
                }
                else if ((connectionMode == EnumConnectionMode.OS_CONN) || (connectionMode == EnumConnectionMode.UNINITIALIZED))
                {
                    statusCode = 14407;
                }
                else
                {
                    statusCode = 23000;
                }

                InheritSourceCodes inheritSourceCodes = new InheritSourceCodes();
                // The location-source flag from getLoginOverride travels with the connected event,
                // and is 0 when there was no override data.
                inheritSourceCodes.setInheritSource((loginOverrideData != null) ? loginOverrideData.demeterFlag : 0);

                // The process is bound to the network before the event is posted, so traffic after
                // this uses it.
                NetworkTransportHelper.getInstance(appContext).bindProcessToNetwork();
                
                connectionManager.evaluate(true);
                
                WifiConnectedEvent event = new WifiConnectedEvent(statusCode, connectionMode, accessType, network, EnumConnectSuccessReason.AM_I_ON, inheritSourceCodes);
                event.setAccumulator(accumulator);
                super.postEvent(event);
                return;
            }
            else
            {
                ConnectionLog.e(ownerName, "response data does not contain configured response data, AmIOn is false");
            }
        }
        else
        {
            ConnectionLog.e(ownerName, "failed to determine connectivity as AmIOn config is missing/invalid");
        }
        handleNonMatchingResponse(httpResponse);
    }
    
    /**
     * Used both for replies that do not match and for FLT1 timeouts, in which case the response is
     * null; the process is bound to the network in either case.
     */
    private void handleNonMatchingResponse(HttpResponse httpResponse)
    {
        NetworkTransportHelper.getInstance(appContext).bindProcessToNetwork();
            
        AuthServiceUrlEvent authEvent = (AuthServiceUrlEvent) super.getPayload();
        EnumConnectionMode connectionMode = authEvent.getConnectionMode();
        WiFiNetwork network = (WiFiNetwork) authEvent.getNetwork();
        boolean isAuthenticationRequired = network.supportsAuthentication();
        boolean isAutoConnecEnabled = connectionManager.isAutoConnecEnabled();
        
        connectionManager.evaluate(false);
        
        // Pre-auth is posted for networks that support authentication, except in OS connection
        // mode with auto-connect off; all other cases post a walled-garden event marked as behind
        // a captive portal.
        if (isAuthenticationRequired && !(connectionMode == EnumConnectionMode.OS_CONN && !isAutoConnecEnabled))
            postPreAuthEvent(httpResponse);
        else
        {
            ConnectionLog.i(ownerName, "Posting walled garden, Auth required: ", isAuthenticationRequired, " AutoConnect: ", 
                            isAutoConnecEnabled, " ConnectionMode : ", connectionMode);
            WalledGardenEvent event = new WalledGardenEvent(connectionMode, network);
            event.setAccumulator(accumulator);
            event.setBehindCaptivePortal(true);
            super.postEvent(event);
        }
    }
    
    private void postPreAuthEvent(HttpResponse response)
    {
        AuthServiceUrlEvent authEvent = (AuthServiceUrlEvent)super.getPayload();
        WiFiNetwork network = (WiFiNetwork) authEvent.getNetwork();
        EnumConnectionMode connectionMode = authEvent.getConnectionMode();
        ConnectionLog.i(ownerName, "Raising PreAuthEvent for Network=", network);
        
        // The pre-auth event carries the tested URL, its expected text and the raw reply, which is
        // null when it comes from a timeout.
        StateMachineEvent event = new PreAuthEvent(network, connectionMode, 
                new ConfigFetchResult(currentUrlEntry.getUrl(), currentUrlEntry.getResponse(), response));
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    /**
     * Values from the policy's iterator are used first and each one counts an attempt without
     * checking maxAttempts; after that, failure is posted once attemptCount exceeds maxAttempts.
     * With no iterator and maxAttempts 3, failures move the count from 1 to 2 and then to 3 with a
     * retry each time, and the third failure makes it 4 and posts the failure event.
     */
    private void retryOrFail(boolean isTimeout)
    {
        int delay = 20;
        if (retryAttemptsIterator != null && retryAttemptsIterator.hasNext())
        {
            delay = retryAttemptsIterator.next();
            ConnectionLog.i(ownerName, "Unable to contact sniff server, retrying");
            ++attemptCount;
        }
        else if (++attemptCount > maxAttempts)
        {
            ConnectionLog.i(ownerName, "am-i-on max attempts exceeded, internet test failed");
            postFailureEvent(isTimeout);
            return;
        }
        else
        {
            ConnectionLog.i(ownerName, "unable to contact sniff server, retrying");
        }
        retryAmIOn(delay);
    }

    /**
     * Terminal outcome of this state; isTimeout is given both to the constructor and to
     * setIsTimedOut.
     */
    private void postFailureEvent(boolean isTimeout)
    {
        AuthServiceUrlEvent authEvent = (AuthServiceUrlEvent) super.getPayload();
        EnumConnectionMode connectionMode = authEvent.getConnectionMode();
        WiFiNetwork network = (WiFiNetwork) authEvent.getNetwork();
        
        connectionManager.evaluate(false);
        
        AmIOnFailureEvent amIOnFailureEvent = new AmIOnFailureEvent(isTimeout, connectionMode, network);
        amIOnFailureEvent.setAccumulator(accumulator);
        amIOnFailureEvent.setIsTimedOut(isTimeout);
        super.postEvent(amIOnFailureEvent);
    }
    
    /**
     * Identity check against the machine's current state; this guards the asynchronous callbacks
     * against acting after a transition.
     */
    private boolean isCurrentState()
    {
        return (connectionManager.getCurrentState() == this);
    }

    /**
     * FLT1 networks treat a timeout as a captive portal at once, without retrying; other access
     * types count it as a failed attempt and record it as a timeout.
     */
    private void onRequestTimeout()
    {
        ConnectionLog.i(ownerName, "AmIOn timeout for attempt=", attemptCount);
        AuthServiceUrlEvent authEvent = (AuthServiceUrlEvent) getPayload();
        EnumAuthenticationMethod accessType = ((WiFiNetwork)authEvent.getNetwork()).getAccessType();

        if (accessType == EnumAuthenticationMethod.FLT1)
        {
            ConnectionLog.i(ownerName, "posting auth for", accessType);
            handleNonMatchingResponse(null);
        }
        else
        {
            retryOrFail(true);
        }
    }

    /**
     * Hands the payload's URL list, mode and network to NetworkAccessSuspendedEvent so the check
     * can be repeated once the device stops dozing.
     */
    private void postNetworkSuspendedEvent()
    {
        ConnectionLog.i(ownerName, "posting network suspended event");

        AuthServiceUrlEvent authServiceUrlEvent = (AuthServiceUrlEvent) getPayload();
        List<AmIOnEntry> amIOnUrlList = authServiceUrlEvent.getAmIOnUrlList();
        EnumConnectionMode connectionMode = authServiceUrlEvent.getConnectionMode();
        WiFiNetwork wiFiNetwork = ((WiFiNetwork) authServiceUrlEvent.getNetwork());

        StateMachineEvent event = new NetworkAccessSuspendedEvent(amIOnUrlList, connectionMode, wiFiNetwork);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    /**
     * Deletes login-history rows whose expiry is earlier than the current time in milliseconds.
     */
    private void clearExpiredEntries(LoginHistoryDao dao) {
        dao.deleteExpiredEntries(System.currentTimeMillis());
    }

    /**
     * Result of getLoginOverride: an override status code, where -1 means none, and a flag showing
     * which source matched: 3 for client location, 2 for network location, 1 for no location data,
     * and 0 otherwise.
     */
    static class LoginOverrideData
    {
        int overrideErrorCode = -1;
        int demeterFlag = 0;

        LoginOverrideData(int errorCode, int demeterFlag){
            this.overrideErrorCode = errorCode;
            this.demeterFlag = demeterFlag;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("LoginOverrideData{");
            sb.append(", mOverrideErrorCode=").append(overrideErrorCode);
            sb.append(", mDemeterFlag=").append(demeterFlag);
            sb.append('}');
            return sb.toString();
        }
    }
}
