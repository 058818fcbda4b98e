/*
 * Runs the GIS credential login as a state machine state. onEnter resets the state and starts
 * either a POST of the credentials or a poll of a known URL. Each HTTP reply goes through
 * processHttpResponse, which parses the GIS tags and hands them to processGISInfo and
 * processResponseCode. Those either post a success event, retry, keep polling, or report a
 * failure. Once a request is under way, awaitingTimeout is true, so handleAuthFailure only stores
 * the error code; onTimeout later posts that code, and the finished flag stops callbacks that
 * arrive late from starting new polls.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.auth.flt2.data.AuthRequestPayload;
import com.sollevel.auth.gcauth.payload.GCPollPayload;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.payload.LoginPayload;
import accumulator.LeafAccumulator;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.StopWatch;
import com.sollevel.util.StringUtils;
import app.net.OMHttpClient;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class AuthenticateState extends GisBaseState
{
    /**
     * Allows one retry when the first attempt quickly fails with invalid credentials; reset on
     * every onEnter.
     */
    private RetryGuard retryGuard;

    /**
     * Last results URL taken from an auth-pending reply; the poll error path also falls back to
     * it.
     */
    protected String resultsUrl;
    /**
     * Taken from the LoginPayload in startAuthentication and reused by every later poll request.
     */
    private String[] tlsProtocols;

    /**
     * Counts responses without GIS tags in one visit of the state; processHttpResponse fails once
     * it goes past 6.
     */
    private int redirectCount;

    /**
     * Set on exit or timeout so that delayed HTTP callbacks stop re-polling.
     */
    private boolean finished;

    private boolean awaitingTimeout = false; // when set, failures are saved and reported at the state timeout
    /**
     * -1 means no code has been saved, so onTimeout falls back to its own timeout code.
     */
    private int savedErrorCode = -1; // error code saved while waiting for the state timeout

    public AuthenticateState(StateMachine sm)
    {
        this("AuthenticateState: ", sm);
    }

    public AuthenticateState(String name, StateMachine sm)
    {
        super(name, sm);
        this.retryGuard = new RetryGuard();
    }

    /**
     * Returns an empty string when either credential is empty; the password is checked first, so
     * an empty password hides an empty username.
     */
    private String buildPostData(String originatingServer, String userName, String password)
    {
        StringBuilder sb = new StringBuilder();

        if (password == null || password.length() == 0)
            ConnectionLog.e(ownerName, displayName, "Password is empty!!");
        else if (userName == null || userName.length() == 0)
            ConnectionLog.e(ownerName, displayName, "Username is empty!!");
        else
        {
            // Only the username is trimmed; the password is encoded as given.
            String encodedUsername = URLEncoder.encode(userName.trim());
            String encodedPassword = URLEncoder.encode(password);

            sb.append("Password=");
            sb.append(encodedPassword);
            sb.append("&FNAME=0");
            sb.append("&button=Login");
            sb.append("&OriginatingServer=");
            sb.append(URLEncoder.encode(originatingServer));
            sb.append("&UserName=");
            sb.append(encodedUsername);

            // Masks the password in a copy used only for recording, e.g. "secret" gives
            // "Password=***&FNAME=0…", and a password longer than 10 characters gives "****". The
            // string that is sent stays unmasked.
            String postData = sb.toString().replace(encodedPassword, (password.length() > 10) ? "****" : "***");
            addPostData(userName, encodedUsername, postData);
        }

        // The unmasked form body that sendLoginRequest posts.
        return sb.toString();
    }

    /**
     * Logs the given message followed by the login end marker.
     * 
     * @param msg
     */
    private void logLoginEnd(String msg)
    {
        ConnectionLog.logDiagInfoEx(ownerName, displayName, msg);
        ConnectionLog.logDiagInfoEx(ownerName, displayName, "***************************** LOGIN END *****************************\n");
    }

    /**
     * log the received authentication notification message
     */
    private void processAuthNotification(GisMessage gisMessage)
    {
        ConnectionLog.i(ownerName, displayName, "processing auth notification");
        processResponseCode(gisMessage);
    }

    /**
     * Called when an auth pending message is received. Sleeps for the delay given in the message, then continues
     * polling the login results URL from the message, or the previously known one.
     * 
     * @param gisMsg
     */
    private void processAuthResponse(GisMessage gisMsg)
    {
        // The delay is in seconds and is converted to milliseconds below; zero or negative skips
        // the sleep.
        int sleep = gisMsg.getDelay();
        if (sleep > 0)
        {
            ConnectionLog.i(ownerName, displayName, "auth pending sleep value:", sleep);

            try
            {
                // Blocks the calling thread; an interrupt only logs and then polling continues.
                Thread.sleep(sleep * 1000);
            }
            catch (InterruptedException ie)
            {
                ConnectionLog.logDiagInfoEx(ownerName, displayName, "processAuthResponse Auth pending sleep interrupted");
            }
        }

        // continue polling with the result URL from the auth pending message if it has one
        if (gisMsg.getLoginResultsURL() != null)
        {
            ConnectionLog.logDiagInfoEx(ownerName, displayName, "processAuthResponse: Auth poll reply");
            // Remembered so that later pending replies without a URL, and the poll error retries,
            // can reuse it.
            resultsUrl = gisMsg.getLoginResultsURL();
        }
        else
            // no polling URL known yet: wait for the state timeout
            if (resultsUrl == null)
            {
                ConnectionLog.logDiagInfoEx(ownerName, displayName, "processAuthResponse: LoginResultsURL not found");
                ConnectionLog.i(ownerName, displayName, "Waiting for state timeout");
                // Defers the failure: the saved 17301 is reported by onTimeout instead of right
                // away.
                awaitingTimeout = true;
                savedErrorCode = 17301;

                return;
            }
            else
                ConnectionLog.logDiagInfoEx(ownerName, displayName, 
                                            "processAuthResponse: LoginResultsURL is null using URL from first Captcha poll for GIS Authentication result.");

        // Polls with either the fresh URL or the one remembered from an earlier reply.
        continuePolling(resultsUrl);
    }

    private void addPostData(String user, String encodedUser, String postData)
    {
        try
        {
            // record the masked post data with the plain username
            String filteredPostData = postData.replaceAll(Pattern.quote(encodedUser), user);

            // Any exception while filtering or recording is only logged, so the login still goes
            // ahead.
            super.addLeafAccumulator(new LeafAccumulator("PostData", filteredPostData));
        }
        catch (Exception e)
        {
            ConnectionLog.e(ownerName, displayName, e.getMessage());
        }

    }

    /**
     * process the auth polling message.
     * 
     * @param gisMessage
     */
    private void processAuthPolling(GisMessage gisMessage)
    {
        ConnectionLog.i(ownerName, displayName, "processing auth polling");
        processResponseCode(gisMessage);
    }

    /**
     * Process response code received so we can proceed accordingly. Either authentication success or continue polling
     * or some error situation / retry.
     * 
     * @param gisMessage
     */
    private void processResponseCode(GisMessage gisMessage)
    {
        // Only response code 50 succeeds; 201 keeps polling, 100 may retry, and the other codes
        // map to an error code that goes through handleAuthFailure after the switch.
        int responseCode = gisMessage.getResponseCode();
        int errorCode;
        switch (responseCode)
        {
            case 0:
                errorCode = 17304;
                logLoginEnd("GIS login failed. Unexpected responseCode:0");
                break;

            case 50:
                logLoginEnd("Login Success");
                notifyAuthSuccess(gisMessage);
                return;

            case 102:
                errorCode = 17102;
                logLoginEnd("GIS login failed. Error Code: 102. Error Desc: Authentication server error/timeout.");
                break;

            // Invalid credentials. When no retry is taken, the code is chosen by whether the
            // payload, of any of the three supported kinds, has a dynamic password.
            case 100:
                logLoginEnd("GIS Login Failed. Error Desc: Invalid credentials.");

                // retry once if the very first attempt failed within 3 secs
                if (retryGuard.shouldRetry())
                {
                    ConnectionLog.i(ownerName, displayName, "authentication failed within 3 seconds, retrying..");
                    super.addLeafAccumulator(new LeafAccumulator("DiagMessage", 
                        "authentication failed within 3 seconds, retrying authentication"));

                    startAuthentication();

                    return;
                }

                boolean hasDynPassword = false;
                if (getPayload() instanceof LoginPayload)
                {
                    LoginPayload payload = (LoginPayload) getPayload();
                    hasDynPassword = payload.hasDynPassword();
                }
                else if (getPayload() instanceof GCPollPayload)
                {
                    GCPollPayload payload = (GCPollPayload) getPayload();
                    hasDynPassword = payload.hasDynPassword();
                }
                else if (getPayload() instanceof AuthRequestPayload)
                {
                    AuthRequestPayload payload = (AuthRequestPayload) getPayload();
                    hasDynPassword = payload.hasDynPassword();
                }

                // Any other payload type leaves hasDynPassword false, giving 17100.
                errorCode = (hasDynPassword ? 17505 : 17100);
                
                // Notifies right away rather than through handleAuthFailure, so this failure is
                // not held until the timeout, and it asks for the post-auth check.
                notifyAuthFailure(errorCode, true);
                return;

            case 105:
                errorCode = 17105;
                logLoginEnd("GIS login failed. Error Code: 105. Error Desc: Network Administrator Error: No authentication server enabled.");
                break;

            // Auth pending: processAuthResponse sleeps and then polls again, or waits for the
            // timeout.
            case 201:
                processAuthResponse(gisMessage);
                return;

            case 255:
                errorCode = 17255;
                logLoginEnd("gis gateway error");
                break;

            default:
                ConnectionLog.logDiagInfoEx(ownerName, displayName, "unknown response code", responseCode);
                errorCode = 17001;
                break;
        }

        // Reached from every case that breaks, including unknown response codes, which give 17001.
        handleAuthFailure(errorCode);
    }

    private void handleUnexpectedMessage(GisMessage gisMessage)
    {
        // Message type 100 is not expected at this point, but it is recorded and its response code
        // is still handled as usual.
        String errorDesc = String.format("Unexpected GIS messageType:%d responseCode:%d after posting credentials", gisMessage.getMessageType(),
            gisMessage.getResponseCode());
        ConnectionLog.i(ownerName, displayName, errorDesc);

        super.addLeafAccumulator(new LeafAccumulator("DiagMessage", errorDesc));

        processResponseCode(gisMessage);
    }

    /**
     * Checks the payload, then either sends the login or fails. A LoginPayload starts a login and
     * an AuthRequestPayload starts polling its next URL; any other payload fails with 17001.
     */
    private void startAuthentication()
    {                
        int errorCode;
        String logErrorDesc;


            // Also called again from processResponseCode for the single retry, when
            // awaitingTimeout is already true, so early failures there are saved rather than
            // posted.
            if (getPayload() != null && getPayload() instanceof LoginPayload)
            {
                LoginPayload payload = (LoginPayload) getPayload();
                // A dynamic password needs a valid client id from ApplicationPrefs; without one
                // the login is not sent and 23011 is reported.
                if (payload.hasDynPassword() && ApplicationPrefs.getInstance(appContext).getValidClientId() == null)
                {
                    ConnectionLog.e(ownerName, displayName, "Network can do dynamic password, but client has invalid dialer id");
                    handleAuthFailure(23011);
                    return;
                }

                String loginURL;
                // Records "empty" as the LoginURL so the recorded data still shows the attempt.
                if (StringUtils.isNullOrEmpty(payload.getLoginURL()))
                {
                    logErrorDesc = "LoginUrl is null/empty, so aborting login attempt";
                    loginURL = "empty";
                    errorCode = 17300;
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, logErrorDesc);
                    super.addLeafAccumulator(new LeafAccumulator("LoginURL", loginURL));
                    
                    handleAuthFailure(errorCode);
                    return;
                }
                else
                    loginURL = payload.getLoginURL().trim();

                tlsProtocols = payload.getTLSProtocols();

                boolean secure = loginURL.toLowerCase(Locale.US).startsWith("https://");
                boolean allowedInSecureLogin = payload.getAllowedInSecureLogin();

                // if we are not on an SSL based URL, and the detection determined that not allowed,
                // we abort login.
                if (secure || allowedInSecureLogin)
                {
                    String username = payload.getUsername();
                    String password = payload.getPassword();
                    String originatingServer = payload.getOriginatingServer();

                    // The payload's flag replaces the default of true.
                    retryGuard.setRetryEnabled(payload.getAuthRetry());

                    ConnectionLog.i(ownerName, displayName, "Logging in with NAI = ", CoreUtil.obfuscateUsername(username, 2, true, appContext));

                    // Set before sending so that any failure from here on is saved and reported at
                    // the state timeout.
                    awaitingTimeout = true;
                    // start login
                    sendLoginRequest(originatingServer, loginURL, username, password, payload.hasDynPassword());

                    // Starts the clock after the asynchronous request has been sent; on the retry
                    // pass it does nothing because attemptCount is already 1.
                    retryGuard.startTimer();

                    return;
                }
                else
                {
                    // Plain http login is refused unless the payload allows it.
                    logErrorDesc = "Non-https protocol being used, aborting login attempt";
                    errorCode = 17503;
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, logErrorDesc);
                }
            }
            else if (getPayload() instanceof AuthRequestPayload)
            {
                // FLT2: the captcha validation gave the URL that is polled for the GIS reply
                awaitingTimeout = true;
                // Uses tlsProtocols as they stand, since this branch does not set them.
                continuePolling(((AuthRequestPayload) getPayload()).getNextUrl());
                return;
            }
            else
            {
                logErrorDesc = "GIS failure, unexpected information during authentication.";
                errorCode = 17001;
                ConnectionLog.e(ownerName, displayName, logErrorDesc);
            }

            handleAuthFailure(errorCode);
    }

    /**
     * POSTs the form from buildPostData to the login URL and sends the reply to
     * processHttpResponse, or maps HTTP or transport errors to failure codes.
     */
    private void sendLoginRequest(String originatingServer, String loginURL, String user, String password, boolean dynPassword)
    {
        super.addLeafAccumulator(new LeafAccumulator("LoginURL", loginURL));

        String postData = buildPostData(originatingServer, user, password);
        
        if (dynPassword && Config.getInstance(appContext).isBetaCustomer())
        {
            // keep the password out of the log
            String loggedPostData = (password == null || password.length() == 0)
                ? postData : postData.replace(URLEncoder.encode(password), "***");
            ConnectionLog.i(ownerName, displayName, "Login PostData: ", loggedPostData);
        }

        // The client uses the TLS protocol list taken from the payload in startAuthentication.
        OMHttpClient httpClient = new HttpClientFactory().getApacheInstance(Constants.appName, tlsProtocols);
        httpClient.setConnectTimeout(0);
        httpClient.setReadTimeout(0);
        // Passes 1 with the form body here, whereas the poll request passes 0 with no body.
        httpClient.sendHttpRequest(loginURL, 1, postData, new AsyncResponseHandler() {

            @Override
            public void onSuccess(HttpResponse httpResponse)
            {
                int resCode = httpResponse.getResponseCode();
                ConnectionLog.i(ownerName, displayName, "HTTP code returned(post user data): ", resCode);
                addGisResponseDataToLoginInfoAccumulator("auth", httpResponse);

                // Both 200 and 302 go on to GIS parsing; a 302 body may still carry tags or a
                // redirect.
                if (resCode == 200 || resCode == 302)
                    processHttpResponse(httpResponse);
                else
                {
                    String logDesc = String.format("GIS failure: HTTP code = %d", resCode);
                    ConnectionLog.e(ownerName, displayName, logDesc);

                    addErrorTrace(String.valueOf(httpResponse.getResponseCode()), httpResponse.getResponseBody());

                    final int errorCode = 17507;

                    handleAuthFailure(errorCode);
                }
            }

            @Override
            public void onError(HttpResponse httpResponse)
            {
                int resCode = httpResponse.getResponseCode();
                String logDesc = String.format("Http error. Code = %d", resCode);
                ConnectionLog.e(ownerName, displayName, logDesc);                
                addGisResponseDataToLoginInfoAccumulator("auth", httpResponse);                
                addErrorTrace(String.valueOf(resCode), httpResponse.getThrowable().getMessage());
                
                // The negative codes come from the HTTP client rather than the server.
                switch (resCode)
                {
                    case -3:
                        handleAuthFailure(17506);
                        break;
                    // Notifies at once without the post-auth check, instead of waiting for the
                    // timeout.
                    case -4:
                        notifyAuthFailure(23420, false);
                        break;
                    default:
                        handleAuthFailure(17507);
                }
            }
        });
    }

    /**
     * Authentication failure. Saves the error code while waiting for the state timeout, otherwise notifies it.
     * 
     * @param errorCode - The cause of the failure
     */
    protected void handleAuthFailure(int errorCode)
    {
        // Once a request has started, failures are only stored; the last one stored before
        // onTimeout is the one reported.
        if (awaitingTimeout)
        {
            ConnectionLog.i(ownerName, displayName, "Will wait for state timeout. Saving ", errorCode, " and waiting for timeout");
            savedErrorCode = errorCode;
        }
        else
            notifyAuthFailure(errorCode, false);
    }

    /**
     * Records the failure result and posts an AuthFailureEvt with the state's accumulator;
     * performPostAuthAmIOn is passed on to the event.
     */
    protected void notifyAuthFailure(int errorCode, boolean performPostAuthAmIOn)
    {
        ConnectionLog.i(ownerName, displayName, "Notifying authFailure with ", errorCode);

        addAuthenticationResult(errorCode, "0");

        AuthFailureEvt failureEvent = new AuthFailureEvt(errorCode);
        failureEvent.setPerformPostAuthAmIOn(performPostAuthAmIOn);
        failureEvent.setAccumulator(accumulator);
        super.postEvent(failureEvent);
    }

    /**
     * Authentication success. Posts an AuthSuccessEvt to the state machine.
     * 
     * @param gisMessage
     */
    protected void notifyAuthSuccess(GisMessage gisMessage)
    {
        String logoffURL = gisMessage.getLogoffURL();

        String redirectURL = gisMessage.getRedirectionURL();

        // 17050 is used both as the recorded result and as the event's code.
        addAuthenticationResult(17050, "1");
                
        int okAuth = 17050;
        StateMachineEvent event = new AuthSuccessEvt(logoffURL, okAuth, redirectURL);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        // Clears the counters, saved code and flags from any earlier visit before starting again.
        reset();

        startAuthentication();
    }
    
    @Override
    public void onExit()
    {
        super.onExit();
        // Stops poll callbacks that arrive after the state has been left from polling again.
        finished = true;
    }
    

    /**
     * onTimeout This method is called when the timer has timed out. It handles certain error cases.
     */
    @Override
    public void onTimeout()
    {
        super.onTimeout();

        ConnectionLog.e(ownerName, displayName, "GIS authentication timeout occurred!");
        // Used when nothing was saved, for example when the timeout comes while a request is still
        // waiting for a reply.
        int errorCode = 17504;

        ConnectionLog.i(ownerName, displayName, "Waiting for timeout after Auth error = ", awaitingTimeout, ", ErrorCode = ", savedErrorCode);

        // Example: after the login POST returns HTTP 500, 17507 was saved, so the timeout posts
        // 17507 instead of 17504.
        if (awaitingTimeout && savedErrorCode != -1)
            errorCode = savedErrorCode;

        // The post-auth flag is true only if a request had been started.
        notifyAuthFailure(errorCode, awaitingTimeout);
        finished = true;                
    }

    /**
     * Send a GET request to the polling URL and process the response.
     * 
     * @param pollURL
     */
    protected void postHttpRequest(final String pollURL, String component)
    {
        ConnectionLog.logDiagInfoEx(ownerName, displayName, String.format("Performing HTTP request to %s", pollURL));

        // Same client setup as the login, but named by the component argument and with the state's
        // tlsProtocols.
        OMHttpClient httpClient = new HttpClientFactory().getApacheInstance(component, tlsProtocols);

        httpClient.sendHttpRequest(pollURL, 0, null, new AsyncResponseHandler() {

            @Override
            public void onSuccess(HttpResponse httpResponse)
            {
                int resCode = httpResponse.getResponseCode();
                ConnectionLog.i(ownerName, displayName, "HTTP code returned(continue auth polling): ", resCode);
                addGisResponseDataToLoginInfoAccumulator("authpoll", httpResponse);

                // 200 and 302 are parsed; other positive codes wait and poll the same URL again
                // until the state finishes.
                if (resCode == 200 || resCode == 302)
                    processHttpResponse(httpResponse);
                else
                {
                    String logDesc = String.format("GIS failure: HTTP code = %d", resCode);
                    ConnectionLog.e(ownerName, displayName, logDesc);

                    addErrorTrace(String.valueOf(httpResponse.getResponseCode()), httpResponse.getResponseBody());

                    // Negative codes fail with 17001, stored if a timeout is pending; polling
                    // stops.
                    if (resCode < 0)
                        handleAuthFailure(17001);
                    else if (!finished)
                    {
                        handleDelay(4, 4);
                        ConnectionLog.i(ownerName, displayName, "continuing polling");
                        continuePolling(pollURL);
                    }
                }
            }

            @Override
            public void onError(HttpResponse httpResponse)
            {
                int resCode = httpResponse.getResponseCode();
                String logDesc = String.format("Http error. Code = %d", resCode);
                ConnectionLog.e(ownerName, displayName, logDesc);
                addGisResponseDataToLoginInfoAccumulator("authpoll", httpResponse);

                addErrorTrace(String.valueOf(resCode), httpResponse.getThrowable().getMessage());

                // -4 fails with 23420; -1 to -3 wait and retry; any other code fails with 17001.
                switch (resCode)
                {
                    case -4:
                        handleAuthFailure(23420);
                        return;
                    case -3:
                    case -2:
                    case -1:
                        if (!finished)
                        {
                            handleDelay(4, 4);

                            ConnectionLog.i(ownerName, displayName, "Continuing polling");

                            // Retries resultsUrl rather than pollURL, so a failed redirect poll
                            // goes back to the last known results URL.
                            continuePolling(resultsUrl);
                        }

                        return;
                    default:
                        handleAuthFailure(17001);
                }
            }
        });
    }

    /**
     * Polls the given URL, or fails if there is none.
     */
    protected void continuePolling(String pollURL)
    {
        // Null or empty URLs fail with 17301, which is stored when a timeout is pending.
        if (StringUtils.isNullOrEmpty(pollURL))
        {
            ConnectionLog.logDiagInfoEx(ownerName, displayName, "Error!!! No polling url.");
            handleAuthFailure(17301);
        }
        else
        {
            ConnectionLog.logDiagInfoEx(ownerName, displayName, "Polling url: ", pollURL);
            super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", pollURL));

            postHttpRequest(pollURL, Constants.appName);
        }
    }

    /**
     * Records the parsed message and routes it by message type: 140 and 120 are handled through
     * processResponseCode, 100 is logged as unexpected and then handled the same way, and any
     * other type fails with 17001.
     */
    protected void processGISInfo(GisMessage gisMessage)
    {
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));

        ConnectionLog.i(ownerName, displayName, "received: ", gisMessage.toString());

        int messageType = gisMessage.getMessageType();
        int responseCode = gisMessage.getResponseCode();

        ConnectionLog.i(ownerName, displayName, String.format("got GIS response code: %d", responseCode));

        String errorDesc;
        int errorCode;
        switch (messageType)
        {
            case 100:
                handleUnexpectedMessage(gisMessage);
                break;

            case 140:
                processAuthPolling(gisMessage);
                break;

            case 120:
                processAuthNotification(gisMessage);
                break;

            default:
                errorDesc = String.format("Unknown GIS messageType:%d responseCode:%d", messageType, responseCode);
                addErrorTrace("GIS Error", errorDesc);

                logLoginEnd(String.format("GIS login failed, unhandled messageType:%d responseCode:%d", messageType, responseCode));
                errorCode = 17001;

                handleAuthFailure(errorCode);
                break;
        }
    }

    // Handles the response to a login or poll request. Looks for GIS tags first; without them,
    // follows a redirect or meta refresh, up to a limit.
    protected void processHttpResponse(HttpResponse httpResponse)
    {
        // Both the login POST and every poll reply come here.
        String httpResponseStr = httpResponse.getResponseBody();
        
        ConnectionLog.i(ownerName, displayName, "AP/Gateway response: ", CoreUtil.getLogFilteredString(httpResponseStr, 1));

        GisUtil gisUtil = new GisUtil(ownerName);

        // A null result means no GIS tags were found in the body.
        GisMessage gisMessage = gisUtil.getGISInfo(httpResponseStr);

        if (gisMessage == null)
        {
            addPollTrace(httpResponse, httpResponseStr, redirectCount);

            // Counts before checking, so the 7th tagless response in one visit fails with 17502.
            if (++redirectCount > 6)
            {
                ConnectionLog.logDiagInfo(ownerName, displayName, "GIS failure, redirect count exceeded after posting user data!!!");
                handleAuthFailure(17502);
            }
            else
            {
                String msg = "GIS protocol error. GIS tags not found after posting credentials, will look for redirect/metarefresh";
                ConnectionLog.e(ownerName, msg);

                // try and follow
                String redirectURL = gisUtil.getRedirectURL(httpResponse);

                if (!StringUtils.isNullOrEmpty(redirectURL))
                {
                    ConnectionLog.i(ownerName, displayName, "got redirect URL: " + redirectURL);
                    // The redirect is fetched like a poll, and its reply comes back here.
                    continuePolling(redirectURL);
                }
                else
                {
                    ConnectionLog.i(ownerName, displayName, "Protocol error, no redirect/metarefresh URL found after posting user data");
                    handleAuthFailure(17001);
                }
            }
        }
        else
        {
            processGISInfo(gisMessage);

        }
    }

    /**
     * Runs on each onEnter; resultsUrl becomes an empty string rather than null.
     */
    protected void reset()
    {
        retryGuard.reset();

        redirectCount = 0;
        resultsUrl = "";
        
        awaitingTimeout = false;
        savedErrorCode = -1;
        
        finished = false;
    }

    /**
     * RetryGuard allows one retry of authentication when the very first attempt fails with invalid
     * credentials within 3 seconds.
     */
    private class RetryGuard
    {
        /**
         * Defaults to true until startAuthentication copies the payload's authRetry flag.
         */
        private boolean retryEnabled;
        StopWatch timer;
        int attemptCount;

        RetryGuard()
        {
            this.retryEnabled = true;
            this.timer = new StopWatch();
        }

        void setRetryEnabled(boolean retry)
        {
            this.retryEnabled = retry;
        }

        /**
         * Returns true at most once between resets: only on the first call, and only if 3 seconds
         * or fewer have passed since startTimer. Example: a failure after 2 s returns true, and
         * the next failure returns false; a first failure after 5 s returns false and uses up the
         * only attempt.
         */
        boolean shouldRetry()
        {
            if (!retryEnabled)
                return false;

            if (this.attemptCount >= 1)
                return false;

            // Stopped before reading the elapsed time, so the value covers send to failure.
            timer.stop();

            this.attemptCount++;

            // retry if the failure came within 3 secs
            return attemptCount == 1 && timer.getElapsedTimeSecs() <= 3;
        }

        /**
         * Times only the first attempt; after a retry has been counted, later calls leave the
         * clock alone.
         */
        void startTimer()
        {
            if (this.attemptCount >= 1)
                return;

            timer.start();
        }

        /**
         * Clears the attempt count and replaces the stopwatch so a new visit gets a new retry.
         */
        public void reset()
        {
            this.attemptCount = 0;
            this.timer = null;
            this.timer = new StopWatch();
        }
    }

}
