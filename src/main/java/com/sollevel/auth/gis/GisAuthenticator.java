package com.sollevel.auth.gis;

import android.content.Context;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;

import app.event.EventCenter;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.state.AuthenticateState;
import com.sollevel.auth.gis.state.DoneAuthenticatingState;
import com.sollevel.auth.gis.state.ExitState;
import com.sollevel.auth.gis.state.IdleState;
import com.sollevel.auth.gis.state.LoggingOutState;
import com.sollevel.auth.gis.state.LookupState;
import com.sollevel.data.Config;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.StringUtils;

/**
 * GisAuthenticator provides the authentication service API on top of a StateMachine.
 */
public class GisAuthenticator extends StateMachine implements GisAuthenticatorApi
{

    protected CompositeAccumulator accumulator;
    protected String userName;
    protected String password;
    protected boolean performPostAuth;
    protected String logOffUrl;
    protected String sessionId;
    protected IdleState initialState;
    protected LookupState lookupState;
    protected AuthenticateState authenticatingState;
    protected DoneAuthenticatingState connectedState;
    protected LoggingOutState logoffState;
    protected ExitState finalState;
    protected AnyState activeState;

    private boolean authRetry;
    private CompositeAccumulator connectionFlowAccumulator;
    private String[] tlsProtocols;
    private boolean allowedInSecureLogin;

    /**
     * Constructor for the GisAuthenticator. Automatically
     * calls the parent's constructor.
     *
     * @param context
     */
    public GisAuthenticator(Context context)
    {
        this(context, "GISAuthenticator", "GISAuthenticator");
    }

    /**
     * Constructor for the GisAuthenticator. Automatically calls the parent's
     * constructor.
     *
     * @param context
     */
    protected GisAuthenticator(Context context, String authenticatorName, String ownerName)
    {
        super(context, authenticatorName, ownerName);
    }

    /**
     * Handles AuthFailureEvt which indicates that the login failed.
     *
     * @param authFailureEvt AuthFailureEvt containing the error code
     * @return true   The state machine must transition to another state (Idle)
     */
    private boolean handleAuthFailure(AuthFailureEvt authFailureEvt)
    {
        GisAuthNotification notification = new GisAuthNotification(authFailureEvt.getErrorCode());
        notification.setPerformPostAuthAmIOn(authFailureEvt.isPerformPostAuthAmIOn());
        // Reporting the credentials lets the receiver see which user and password failed; either
        // value may be null if none were set.
        notification.setCreds(userName, password);

        notifyConnectionManager(notification);

        return true;
    }

    /**
     * Handles LogoffDoneEvt.
     *
     * @return true   The state machine must transition to another state (Idle)
     */
    private boolean handleLogoffDone()
    {
        // log logoff success
        ConnectionLog.logDiagInfoEx("GISAuthenticator", "LogOff Success");
        ConnectionLog.logDiagInfoEx("GISAuthenticator", "***************************** LOGOFF END *****************************\n");

        // Code 150 is the notification that signals a completed logoff.
        notifyConnectionManager(new GisAuthNotification(150));

        return true;
    }

    /**
     * Handles AuthSuccessEvt: stores the logoff URL and notifies the Connection
     * Manager with the response code and redirection URL.
     *
     * @param authSuccessEvt  AuthSuccessEvt containing logoff URL, response code and redirection URL
     * @return true   The state machine must transition to another state (Connected)
     */
    private boolean handleAuthSuccess(AuthSuccessEvt authSuccessEvt)
    {
        // The URL is kept so that getLogOffURL can return it later, when a logoff is requested.
        logOffUrl = authSuccessEvt.getLogoffURL();
        GisAuthNotification notification = new GisAuthNotification(authSuccessEvt.getResponseCode());
        notification.setRedirectionUrl(authSuccessEvt.getRedirectionURL());
        notifyConnectionManager(notification);

        return true;
    }

    /**
     * Handle the AuthenticateEvt by tracing the login URL and putting the user,
     * password, performPostAuth flag and retry flag into the LoginPayload object
     * accompanying the event.
     *
     * @param authenticateEvt
     * @return true to move on to the authenticating state, false if the payload is invalid
     */
    private boolean handleAuthenticate(AuthenticateEvt authenticateEvt)
    {
        if (authenticateEvt.getPayload() instanceof LoginPayload)
        {
            LoginPayload payload = (LoginPayload) authenticateEvt.getPayload();
            // A null login URL is traced as an empty string, with surrounding whitespace removed.
            String logInUrl = StringUtils.null2Empty(payload.getLoginURL()).trim();
            CompositeAccumulator trace = new CompositeAccumulator("AuthLoginURLTrace");
            trace.addLeafAccumulator(new LeafAccumulator("URL", logInUrl)); 
            accumulator.addAccumulator(trace);
            // Credentials are copied into the payload at this point, so any setUserCreds call made
            // after this event has no effect on this attempt.
            payload.setUserCreds(userName, password, performPostAuth);
            payload.setAuthRetry(authRetry);
        } else
        {
            ConnectionLog.error("GISAuthenticator", "invalid payload object received");
            // Returning false keeps the machine in the lookup state, because no transition is
            // taken.
            return false;
        }
        return true;
    }

    /**
     * Handle the LogoffEvt. No extra work is needed here.
     *
     * @param gisLogoffEvent
     * @return true   The state machine must transition to the logging out state
     */
    private boolean handleLogoff(LogoffEvt gisLogoffEvent)
    {
        return true;

    }

    /**
     * Handles LookupFailedEvt. 
     * 
     * @param lookupFailedEvent LookupFailedEvt containing the error code
     * @return true     State machine must change state (IdleState)
     */
    private boolean handleLookupFailed(LookupFailedEvt lookupFailedEvent)
    {
        notifyConnectionManager(new GisAuthNotification(lookupFailedEvent.getErrorCode()));

        return true;
    }

    /**
     * Invoked when we start a lookup.
     */
    private boolean onLookup()
    {
        return true;
    }

    /**
     * Creates the various states used by the GISAuthenticator.
     */
    @Override
    protected void createStates()
    {
        // States must exist before initializeTransitionTable runs, since every transition refers
        // to these fields.
        initialState            = new IdleState(this);
        lookupState             = new LookupState(this);
        authenticatingState     = new AuthenticateState(this);
        connectedState          = new DoneAuthenticatingState(this);
        logoffState             = new LoggingOutState(this);
        finalState              = new ExitState(this);
        activeState             = new AnyState(this);
    }
    /**
     * getFinalState returns the GisAuthenticator final state which is Exit.
     *
     * @return final state
     */
    @Override
    public com.sollevel.statemachine.State getFinalState()
    {
        return finalState;
    }

    /**
     * getInitialState returns the GisAuthenticator initial state which is Idle.
     *
     * @return initial state
     */
    @Override
    public com.sollevel.statemachine.State getInitialState()
    {
        return initialState;
    }

    public String getLogOffURL()
    {
        return logOffUrl;
    }

    public CompositeAccumulator getLoginInfoAccumulator()
    {
       return connectionFlowAccumulator;
    }

    public String getOwnerName()
    {
        return "GISAuthenticator";
    }

    public String[] getTLSProtocols()
    {
        return tlsProtocols;
    }

    /**
     * Starts the state machine.
     */
    @Override
    public void initialize()
    {
        // The machine is started by initialize and stopped by uninitialize; the events posted by
        // login and logoff need it to be running.
        super.start();

        return;
    }

    /**
     * Sets the state transitions.
     */
    @Override
    protected void initializeTransitionTable()
    {

        // The only transitions from idle is to lookup
        addTransition(LookupEvt.class, initialState, lookupState);

        // Lookup state
        // On LookupFailed event, return to idle state
        addTransition(LookupFailedEvt.class, lookupState, initialState);
        addTransition(AuthenticateEvt.class, lookupState, authenticatingState);
        // Goto connected on AuthSuccess
        addTransition(AuthSuccessEvt.class, lookupState, connectedState);

        // Authenticating state:
        addTransition(AuthSuccessEvt.class, authenticatingState, connectedState);
        // On a timeout or a failure, the machine returns to idle, and handleAuthFailure reports
        // the stored credentials.
        addTransition(AuthFailureEvt.class, authenticatingState, initialState); // goto idle state if auth failed

        // connected state
        addTransition(LogoffEvt.class, connectedState, logoffState);

        // loggingOut state:
        addTransition(LogoffDoneEvt.class, logoffState, initialState);       // return to idle when logoff is done

        // Active state ( i.e any non-final state) when the SM can react to an Logoff
        // or exit event.
        addTransition(ExitEvt.class, activeState, finalState);
        // A logoff is accepted from any non-final state, not only from the connected state.
        addTransition(LogoffEvt.class, activeState, logoffState);

        // Default login timeout.
        setStateTimeout(authenticatingState, 50);
    }

    public boolean isAllowedInSecureLogin()
    {
        return allowedInSecureLogin;
    }

    /**
     * Start the GIS authentication process in this state machine.
     *
     * @param authResult
     */
    @Override
    public void login(AuthResult authResult)
    {
        ConnectionLog.logDiagInfoEx("GISAuthenticator", "******** LOGIN ********");
        StateMachineEvent lookupEvt = null;
        // A null authResult, or one of another type, falls through to the configured AmIOn entry.
        if (authResult != null && (authResult instanceof GisLoginRequest))
        {
            GisLoginRequest gisLoginRequest = (GisLoginRequest) authResult;
            lookupEvt = new LookupEvt(gisLoginRequest.getResponse(), gisLoginRequest.getConfigResponse(), tlsProtocols, allowedInSecureLogin);
        } else
        {
            // With no GIS login request, the first configured AmIOn entry supplies the URL and
            // response; an empty list makes get(0) throw.
            AmIOnEntry amIOnEnt = Config.getInstance(mContext).getAmIOnList().get(0);
            lookupEvt = new LookupEvt(amIOnEnt.getUrl(), amIOnEnt.getResponse(), tlsProtocols, allowedInSecureLogin);
        }
        // The accumulator must be attached before posting, so the lookup states can record into
        // it.
        lookupEvt.setAccumulator(accumulator);
        super.postEvent(lookupEvt);
    }

    /**
     * Log out of the GIS service.
     *
     * We send an event requesting a logout, and the provided logoffURL will be used.
     *
     * @param logoffURL where to log out
     */
    @Override
    public void logoff(String logoffURL)
    {
        ConnectionLog.logDiagInfoEx("GISAuthenticator", "******** LOGOUT ********");

        // A null or empty URL is only logged as a warning; the LogoffEvt is still posted with it.
        if (logoffURL != null && logoffURL.length() > 0) {
            ConnectionLog.logDiagInfoEx("GISAuthenticator", "logOut LogOut URL: " + logoffURL);
        } else {
            ConnectionLog.logDiagInfoEx("GISAuthenticator", "WARNING: logoff URL not available");
        }
        StateMachineEvent event = new LogoffEvt(logoffURL, tlsProtocols);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    public void notifyConnectionManager(AuthNotification n)
    {
        OMAuthenticatorEvent e = new OMAuthenticatorEvent(n);
        EventCenter.getInstance().broadcast(e);
    }

    /**
     * Determine the concrete type of this event and call the appropriate method
     * to process it.
     *
     * @param event StateMachineEvent to process.
     * @return true if state transition required.
     */
    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
        boolean isStateTransitionRequired = false;
        // Matching is done by exact class, so a subclass of any of these events gets no handler
        // and returns false.
        Class eventClass = event.getClass();


        // Process lookup
        if (eventClass.equals(LookupEvt.class))
        {
             isStateTransitionRequired = onLookup();

        }else if (eventClass.equals(LookupFailedEvt.class))
        {
            isStateTransitionRequired = handleLookupFailed((LookupFailedEvt) event);

         // handle authenticate event
        } else if (eventClass.equals(AuthenticateEvt.class))
        {
            isStateTransitionRequired = handleAuthenticate((AuthenticateEvt) event);

        // handle authSuccess event
        } else if (eventClass.equals(AuthSuccessEvt.class))
        {
            isStateTransitionRequired = handleAuthSuccess((AuthSuccessEvt) event);

        } else if (eventClass.equals(AuthFailureEvt.class))
        {
            isStateTransitionRequired = handleAuthFailure((AuthFailureEvt) event);

        } else if (eventClass.equals(LogoffEvt.class))
        {
            isStateTransitionRequired = handleLogoff((LogoffEvt) event);

          // handle logoffDone event
        } else if(eventClass.equals(LogoffDoneEvt.class))
        {
            isStateTransitionRequired = handleLogoffDone();
        }

        // When this is false, no transition is made, whatever the table lists for this event.
        return isStateTransitionRequired;
    }

    @Override
    public void setAccumulator(CompositeAccumulator accumulator)
    {
        this.accumulator = accumulator;
    }

    @Override
    public void setAllowedInSecureLogin(boolean allowedInSecureLogin)
    {
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    @Override
    public void setAuthRetryEnabled(boolean authRetry)
    {
        this.authRetry = authRetry;
    }

    @Override
    public void setAuthTimeout(int seconds)
    {
        // Only timeouts above the default of 50 are applied.
        if (seconds > 50) {
            setStateTimeout(authenticatingState, seconds);
        }
    }

    @Override
    public void setConnectionFlowAccumulator(CompositeAccumulator accumulator)
    {
        this.connectionFlowAccumulator = accumulator;
    }

    @Override
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public void setTLSProtocols(String[] protocols)
    {
        this.tlsProtocols = protocols;
    }

    /**
     * Set the user name and password credentials for future login attempts.
     *
     * @param userName
     * @param password
     */
    @Override
    public void setUserCreds(String userName, String password, boolean performPostAuthAmIOn)
    {
        this.userName = userName;
        this.password = password;
        this.performPostAuth = performPostAuthAmIOn;
    }

    /**
     * Requests that the authenticator state machine control thread exit.
     */
    @Override
    public void uninitialize()
    {
        super.shutdown();
        return;
    }

}
