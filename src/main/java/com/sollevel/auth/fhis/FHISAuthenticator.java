/*
 * Runs a login for one network as a state machine. login() takes the SSID, BSSID and sniff list
 * from the request, resolves the lookup URL, makes a fresh per-login accumulator and posts a
 * LookupEvt. The transition table then moves the machine through lookup, authenticate and AmIOn
 * test states, which are driven by events posted by those states. onEvent sends each failure or
 * test-result event to a handler that wraps its code in an FHISAuthNotification.
 * notifyConnectionManager merges the login accumulator into the main one and broadcasts the
 * notification, so setAccumulator and login must both run before any such event arrives.
 */
package com.sollevel.auth.fhis;

import android.content.Context;

import accumulator.CompositeAccumulator;
import app.event.EventCenter;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.fhis.amion.AuthenticateState;
import com.sollevel.auth.fhis.amion.DoneState;
import com.sollevel.auth.fhis.amion.ExitState;
import com.sollevel.auth.fhis.amion.IdleState;
import com.sollevel.auth.fhis.amion.LookupState;
import com.sollevel.auth.fhis.amion.TestAmIOnState;
import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.ExitEvt;
import com.sollevel.auth.fhis.events.LookupEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.data.Config;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Class provides methods to initialize, login, logoff FHIS authenticator object
 */
public class FHISAuthenticator extends StateMachine implements AuthService {
    private static final String TAG = "FHISAuthenticator";

    /**
     * Set only through setAccumulator. notifyConnectionManager dereferences it with no null check,
     * so it must be assigned before the first failure or result event is handled.
     */
    protected CompositeAccumulator mainAccumulator;
    /**
     * Replaced with a new instance on every login and attached to that login's LookupEvt, so each
     * login records into its own accumulator.
     */
    private CompositeAccumulator fhisAccumulator;

    protected IdleState initialState;
    protected LookupState lookupState;
    protected AuthenticateState authenticateState;
    protected TestAmIOnState amIOnTestState;
    /**
     * The field names and types do not line up. doneState holds an ExitState and is what
     * getFinalState returns, failedState holds a DoneState and is the target of every failure or
     * result transition, and exitState is an AnyState used only as the source of the ExitEvt
     * transition.
     */
    protected ExitState doneState;
    protected DoneState failedState;
    protected AnyState exitState;
    /**
     * Stored by login so that states can read it back through getAmIOnList.
     */
    private ArrayList<AmIOnEntry> amIOnList;

    private String lookUpUrl;

    public FHISAuthenticator(Context context) {
        this(context, "FHISAuthenticator", "FHISAuthenticator");
    }

    protected FHISAuthenticator(Context context, String id, String owner) {
        super(context, id, owner);
    }

    /**
     * Get the URL to test sniff.
     * Steps to resolve URL to test-sniff:
     *  1. If AmIOnList is null, we're using default sniff url
     *  2. If there's no sniff URL configured, use default
     *  3. else use the first sniff URL configured
     *
     * @param amIOnList
     *
     * @return Resolved sniff URL.
     */
    private String resolveSniffUrl(ArrayList<AmIOnEntry> amIOnList) {
        // Starts from the configured default and is replaced only by a non-empty list. For
        // example, a null list or an empty list returns the default (with different log lines),
        // and a list [a, b] returns a's URL.
        String url = Config.getInstance(mContext).getAmIOnUrl(); // use default at first
        if (amIOnList != null) {
            int size = amIOnList.size();
            if (size == 0) {
                ConnectionLog.e(TAG,
                        String.format("No sniff URL configured, using default: %s", url));
            } else {
                // Only the first entry is used; any later entries are ignored here.
                url = amIOnList.get(0).getUrl();
            }
        } else {
            ConnectionLog.e(TAG, "AmIOnList is null. So returning DEFAULT_SNIFF_URL");
        }

        return url;
    }

    //===================== Authenticator implementation ==================================

    public void initialize() {
        // Pairs with uninitialize, which calls shutdown on the same machine.
        super.start();
    }

    public void login(AuthResult request) {
        ConnectionLog.i(TAG, "******** FHISAuthenticator LOGIN ********");

        // The request must really be a FhisLoginContext; any other AuthResult makes this cast
        // throw before any state is touched.
        FhisLoginContext ilc = (FhisLoginContext) request;
        FhisWifiNetwork fwn = ilc.getFhisLoginData();
        String ssid = fwn.getSsid();
        String bssid = fwn.getBssid();
        amIOnList = ilc.getAmIOnList();
        // Resolved before the event is posted so that the lookup state can read it through
        // getLookUpUrl.
        lookUpUrl = resolveSniffUrl(amIOnList);
        fhisAccumulator = new CompositeAccumulator("FhisLoginInfo");
        StateMachineEvent loginEvt = new LookupEvt(ssid, bssid);
        loginEvt.setAccumulator(fhisAccumulator);
        // Per the transition table, this LookupEvt moves the machine from initialState to
        // lookupState.
        super.postEvent(loginEvt);
    }

    /**
     * Logoff only logs; it posts no event and does not change state.
     */
    public void logoff(String userId) {
        ConnectionLog.i(TAG, "******** LOGOUT ********");
    }

    public void setUserCreds(String userId, String password, boolean persist) {
        // not needed
    }

    public void setAllowedInSecureLogin(boolean allow) {
        // not needed
    }

    public void setAuthRetryEnabled(boolean retryAuthOnFail) {
        // not needed
    }

    public void setAuthTimeout(int minutes) {
        // not needed
    }

    public void setAccumulator(CompositeAccumulator accumulator) {
        mainAccumulator = accumulator;
    }

    public void setSessionId(String sessionId) {
        // not needed
    }

    public void setConnectionFlowAccumulator(CompositeAccumulator flowAccumulator) {
        // not needed
    }

    public void uninitialize() {
        super.shutdown();
    }

    public void setTLSProtocols(String[] protocols) {
        // not needed
    }

    //===================== State Machine Implementation ==================================

    @Override
    protected void initializeTransitionTable() {
        // Paths through the table: LookupEvt goes idle to lookup. Lookup then either fails to
        // failedState, goes to the AmIOn test, or goes to authenticate. Authenticate either fails
        // to failedState or goes to the AmIOn test, and the test result always leads to
        // failedState. No other pair of event and state has a transition.
        addTransition(LookupEvt.class, initialState, lookupState);
        addTransition(LookupFailedEvt.class, lookupState, failedState);
        addTransition(TestAmIOnReqEvt.class, lookupState, amIOnTestState);
        addTransition(AuthenticateEvt.class, lookupState, authenticateState);
        addTransition(AuthenticationFailedEvt.class, authenticateState, failedState);
        addTransition(TestAmIOnReqEvt.class, authenticateState, amIOnTestState);
        addTransition(TestAmIOnResultEvt.class, amIOnTestState, failedState);
        addTransition(ExitEvt.class, exitState, doneState);
        // Only the lookup state has a timeout; its unit is defined by the StateMachine base class.
        setStateTimeout(lookupState, 300);
    }

    @Override
    protected void createStates() {
        // initializeTransitionTable reads these fields, so they must already be built when the
        // table is filled, or the transitions would refer to null states.
        initialState = new IdleState(this);
        lookupState = new LookupState(mContext, this);
        authenticateState = new AuthenticateState(this);
        amIOnTestState = new TestAmIOnState(this);
        failedState = new DoneState(this);
        doneState = new ExitState(this);
        exitState = new AnyState(this);
    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // The match uses exact class equality, so subclasses of these events are not handled.
        // ExitEvt and any unknown event fall through and return false.
        Class<?> eventClass = event.getClass();
        boolean processed = false;
        if (eventClass.equals(LookupEvt.class)) {
            processed = onLookup();
        } else if (eventClass.equals(LookupFailedEvt.class)) {
            processed = onLookupFailed((LookupFailedEvt) event);
        } else if (eventClass.equals(TestAmIOnReqEvt.class)) {
            processed = onTestAmIOnReq();
        } else if (eventClass.equals(TestAmIOnResultEvt.class)) {
            processed = onTestAmIOnResult((TestAmIOnResultEvt) event);
        } else if (eventClass.equals(AuthenticateEvt.class)) {
            processed = onAuthenticate((AuthenticateEvt) event);
        } else if (eventClass.equals(AuthenticationFailedEvt.class)) {
            processed = onAuthenticationFailed((AuthenticationFailedEvt) event);
        }
        return processed;
    }

    // Before posting LookupEvt event
    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return initialState;
    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return doneState;
    }

    @Override
    public String getOwnerName() {
        return "FHISAuthenticator";
    }

    protected boolean onLookup() {
        return true;
    }

    protected boolean onLookupFailed(LookupFailedEvt event) {
        // Each failure or result handler forwards only the event's code; the notification carries
        // no other event data.
        FHISAuthNotification authNotification = new FHISAuthNotification(event.getErrorCode());
        notifyConnectionManager(authNotification);
        return true;
    }

    protected boolean onTestAmIOnReq() {
        return true;
    }

    protected boolean onTestAmIOnResult(TestAmIOnResultEvt event) {
        FHISAuthNotification authNotification = new FHISAuthNotification(event.getCode());
        notifyConnectionManager(authNotification);
        return true;
    }

    private boolean onAuthenticate(AuthenticateEvt event) {
        return true;
    }

    private boolean onAuthenticationFailed(AuthenticationFailedEvt event) {
        FHISAuthNotification authNotification = new FHISAuthNotification(event.getErrorCode());
        notifyConnectionManager(authNotification);
        return true;
    }

    /**
     * Adds the FHIS accumulator to the main accumulator and broadcasts an OMAuthenticatorEvent
     * with the notification (for lookup, authentication and AmIOn test results)
     *
     * @param notification this is actually a FHISAuthNotification object
     */
    public void notifyConnectionManager(AuthNotification notification) {
        // Every call adds the current login accumulator to the main one again. Two notifications
        // in one login therefore add the same accumulator twice.
        mainAccumulator.addAccumulator(fhisAccumulator);
        OMAuthenticatorEvent omAuthenticatorEvent = new OMAuthenticatorEvent(notification);
        // Sent through the process-wide EventCenter rather than to a direct caller, so listeners
        // must be registered there to see the result.
        EventCenter.getInstance().broadcast(omAuthenticatorEvent);
    }

    public final CompositeAccumulator getFhisAccumulator() {
        return fhisAccumulator;
    }

    /**
     * @return URL resolved for lookup at login
     */
    public String getLookUpUrl() {
        return lookUpUrl;
    }

    public ArrayList<AmIOnEntry> getAmIOnList() {
        return amIOnList;
    }

    public final CompositeAccumulator getMainAccumulator() { return mainAccumulator; }
}
