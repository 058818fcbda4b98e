package com.sollevel.auth.gcauth;

import android.content.Context;

import com.sollevel.auth.AuthGisSession;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gcauth.payload.GCLoginPayload;
import com.sollevel.auth.gcauth.state.GCCaptchaLaunchState;
import com.sollevel.auth.gcauth.state.GCCaptchaPollingState;
import com.sollevel.auth.gcauth.state.GCLookupState;
import com.sollevel.auth.gcauth.state.GCAuthenticateState;
import com.sollevel.auth.gcauth.state.GCPollState;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.state.CaptchaDoneState;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * State machine for a gateway login that inserts a captcha step: lookup, authenticate, show the
 * captcha page, poll it for a result, then poll for the login result.
 */
public class GCAuthenticator extends GisAuthenticator implements AuthGisSession {
    private static final String OWNER_NAME = "GCAuthenticator";
    /**
     * Static, so the value set by the most recently constructed instance is what onCaptchaPoll
     * reads.
     */
    private static Context appContext = null;

    // All the states
    protected GCCaptchaLaunchState captchaLaunchState;
    protected GCCaptchaPollingState captchaPollingState;
    protected GCPollState captchaPollState;

	public GCAuthenticator(Context appContext) {
		super(appContext, OWNER_NAME, "GCAuthenticator");
        GCAuthenticator.appContext = appContext;
	}

    @Override
    public String getOwnerName() {
        return OWNER_NAME;
    }

    @Override
    protected void createStates() {
        // The base states must exist first, since the transition table also uses initialState,
        // connectedState, logoffState, activeState and finalState.
        super.createStates();
        // Create states
        this.lookupState = new GCLookupState(this);
        this.authenticatingState = new GCAuthenticateState(this);
        this.captchaLaunchState = new GCCaptchaLaunchState(this);
        this.captchaPollingState = new GCCaptchaPollingState(this);
        // Constructed only for registration with this machine; no transition here targets it.
        new CaptchaDoneState(this);
        this.captchaPollState = new GCPollState(this);
    }

    @Override
    protected void initializeTransitionTable() {
        // default Idle to Lookup transition
        addTransition(LookupEvt.class, initialState, lookupState);
        // on protocol error or lU fail go back to Idle
        addTransition(LookupFailedEvt.class, lookupState, initialState);
        // on successful lookup initiate the authentication state
        addTransition(AuthenticateEvt.class, lookupState, authenticatingState);
        // In case auth succeeds from lookup state
        addTransition(AuthSuccessEvt.class, lookupState, connectedState);
        // On successful authentication move to CaptchaLaunch state to wait for user input on the captcha page
        addTransition(GCCaptchaLaunchEvt.class, authenticatingState, captchaLaunchState);
        // Once captcha page comes up, kick off the polling process to keep checking for captcha success
        addTransition(GCCaptchaPollEvt.class, captchaLaunchState, captchaPollingState);
        // If captcha page shows failure, terminate the authentication process
        addTransition(CaptchaFailureEvt.class, captchaPollingState, initialState);
        // If the captcha page validation succeeds, proceed with authentication
        addTransition(GCCaptchaSuccessEvt.class, captchaPollingState, captchaPollState);
        // If authentication succeeds after the captcha, move to the connected state
        addTransition(AuthSuccessEvt.class, captchaPollState, connectedState);
        // If auth is unsuccessful during captcha, terminate authentication
        addTransition(AuthFailureEvt.class, captchaPollState, initialState);
        // If logoff occurs, move to the logoff state
        addTransition(LogoffEvt.class, connectedState, logoffState);
        // Once logoff is done, go back to the initial state
        addTransition(LogoffDoneEvt.class, logoffState, initialState);
        // From all the active states and Active State, we go to FinalState.
        addTransition(ExitEvt.class, activeState, finalState);
        // On auth failure while in the active state, we go back to Initial State.
        addTransition(AuthFailureEvt.class, activeState, initialState);
        // Logoff can happen from any state in active state
        // When logoff occurs, we move to logoff state to do logoff
        // processing, cleanup welcome page etc.
        addTransition(LogoffEvt.class, activeState, logoffState);
        // Success reported while still polling the captcha page returns to Idle; only success from
        // captchaPollState or lookupState reaches connectedState.
        addTransition(AuthSuccessEvt.class, captchaPollingState, initialState);
        // Set timeout for the states.
        setStateTimeout(authenticatingState, 50);
        setStateTimeout(captchaPollState, 50);
        setStateTimeout(captchaPollingState, 300);
    }

    // Handle captcha events
    @Override
    protected boolean onEvent(StateMachineEvent evt) {
        // Exact class match, so subclasses of these events fall through to the base handler.
        Class<? extends StateMachineEvent> evtClass = evt.getClass();
        boolean handled = false;
        if (evtClass.equals(GCCaptchaLaunchEvt.class)) {
            handled = onCaptchaLaunch((GCCaptchaLaunchEvt) evt);
        } else if (evtClass.equals(GCCaptchaPollEvt.class)) {
            handled = onCaptchaPoll((GCCaptchaPollEvt) evt);
        } else if (evtClass.equals(GCCaptchaSuccessEvt.class)) {
            handled = onCaptchaSuccess((GCCaptchaSuccessEvt) evt);
        } else if (evtClass.equals(CaptchaFailureEvt.class)) {
            handled = onCaptchaFailure((CaptchaFailureEvt) evt);
        } else if (evtClass.equals(CloseCaptchaEvent.class)) {
            handled = onCloseCaptcha((CloseCaptchaEvent) evt);
        } else {
            handled = super.onEvent(evt);
        }
        return handled;
    }

    /**
     * Only forwards the captcha URL to the connection manager for display; the state change comes
     * from the transition table.
     */
    private boolean onCaptchaLaunch(GCCaptchaLaunchEvt evt) {
        ConnectionLog.logDiagInfoEx(OWNER_NAME, String.format(
                "Captcha landing page: %s", evt.getCaptchaURL()));
        CaptchaNotification notification = new CaptchaNotification(
                CaptchaState.DisplayCaptcha);
        notification.setCaptchaUrl(evt.getCaptchaURL());
        notifyConnectionManager(notification);
        return true;
    }

    // captcha polling start
    private boolean onCaptchaPoll(GCCaptchaPollEvt evt) {
        // Cast assumes the poll event always carries a GCLoginPayload; any other payload throws
        // ClassCastException.
        GCLoginPayload payload = (GCLoginPayload) evt.getPayload();
        ArrayList<AmIOnEntry> amIOnList = Config.getInstance(appContext).getAmIOnList();
        // With an empty list the payload keeps whatever entry it already had; only the first entry
        // is ever used.
        if(amIOnList.size() > 0) {
            payload.setAmIOnEntry(amIOnList.get(0));
        }
        ConnectionLog.logDiagInfoEx(OWNER_NAME, "Starting Captcha poll");
        return true;
    }

    // captcha polling success
    private boolean onCaptchaSuccess(GCCaptchaSuccessEvt evt) {
        ConnectionLog.logDiagInfoEx(OWNER_NAME, "Captcha page validation success");
        // Copies the post-auth flag onto the event so the poll state can see it through the
        // payload's dynamic password flag.
        evt.setHasDynPassword(performPostAuth);
        notifyConnectionManager(new CaptchaNotification(
                CaptchaState.CaptchaSuccess));
        return true;
    }

    // Close captcha notification
    private boolean onCloseCaptcha(CloseCaptchaEvent evt) {
        CaptchaNotification notification = new CaptchaNotification(
                evt.getCaptchaState());
        notifyConnectionManager(notification);
        return true;
    }

    private boolean onCaptchaFailure(CaptchaFailureEvt evt) {
        CaptchaState state = CaptchaState.CloseCaptcha;
        // 20002 is the code GCCaptchaPollingState reports on timeout, so the UI is told Timeout
        // rather than a plain close.
        if (evt.getErrorCode() == 20002) {
            state = CaptchaState.Timeout;
        }
        notifyConnectionManager(new CaptchaNotification(state));
        // Two notifications in order: first close the captcha UI, then report the auth failure
        // with the same error code.
        GisAuthNotification notification = new GisAuthNotification(evt.getErrorCode());
        notification.setPerformPostAuthAmIOn(true);
        notifyConnectionManager(notification);
        return true;
    }

}
