package com.sollevel.auth.cg;

import android.content.Context;

import com.sollevel.auth.AuthResult;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.cg.states.CGCaptchaLaunchState;
import com.sollevel.auth.cg.states.CGCaptchaPollingState;
import com.sollevel.auth.cg.states.CGLookupState;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.state.CaptchaDoneState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

public class CGAuthenticator extends GisAuthenticator implements AuthService
{
    /**
     * Counts captcha success events of the current login attempt; login resets it, so the limit
     * of 3 holds for each attempt this object handles.
     */
    private int captchaRedirects = 0; //repeat captchaRedirects up to max captcha redirect count


    /**
     * Captcha handling states
     */
    protected CGCaptchaLaunchState launchState;
    protected CGCaptchaPollingState pollState;

    public CGAuthenticator(Context context)
    {
        super(context, "CGAuthenticator", "CGAuthenticator");
    }

    //We have to override createStates so that we can create our
    //own gateway specific states
    @Override
    protected void createStates()
    {
        // The base states must exist first so the CG states below can replace lookupState and sit
        // beside the inherited initialState.
        super.createStates();
        lookupState = new CGLookupState(this);
        launchState = new CGCaptchaLaunchState(this);
        pollState = new CGCaptchaPollingState(this);
        //Note: we don't save a reference to CaptchaDoneState
        new CaptchaDoneState(this);

    }

    @Override
    public String getOwnerName()
    {
        return "CGAuthenticator";
    }

    @Override
    public void login(AuthResult authResult)
    {
        captchaRedirects = 0;
        pollState.captchaRedirectCount = 0;
        super.login(authResult);
    }


    @Override
    protected void initializeTransitionTable()
    {
        // The base table must be built first, because the transitions below reuse lookupState and
        // initialState, which it and createStates set up.
        super.initializeTransitionTable(); // first initialize the base class...

        // Lookup State CGCaptchaLaunchEvt --> CGCaptchaLaunchState;
        addTransition(CGCaptchaLaunchEvt.class, lookupState, launchState);

        // Launch Page State CGCaptchaPollEvt --> CGCaptchaPollingState;
        addTransition(CGCaptchaPollEvt.class, launchState, pollState);

        // get out of captcha page polling state when we received captcha page failure
        // and go back to initial state
        addTransition(CaptchaFailureEvt.class, pollState, initialState);

        // get out of captcha page polling state when we received captcha page success
        // and go back to initial state
        addTransition(CaptchaSuccessEvt.class, pollState, initialState);


        // Bounds the whole polling phase; on expiry CGCaptchaPollingState.onTimeout reports error
        // 20002.
        setStateTimeout(pollState, 300);
    }

    /**
     * Maps gateway error codes to what the UI shows: 20003 is a gateway reject, 20002 a timeout,
     * and any other code just closes the captcha. Both notifications are always sent, captcha
     * state first.
     */
    protected boolean onCaptchaFailure(final CaptchaFailureEvt evt)
    {
        CaptchaNotification.CaptchaState captchaState;

        // Inform the UE that the captcha launching page failed.

        captchaState = CaptchaNotification.CaptchaState.CloseCaptcha;
        if (evt.getErrorCode() == 20003)
        	captchaState = CaptchaNotification.CaptchaState.GatewayReject;
        else if (evt.getErrorCode() == 20002)
        	captchaState = CaptchaNotification.CaptchaState.Timeout;
        

        CaptchaNotification captchaNotification = new CaptchaNotification(captchaState);
        notifyConnectionManager(captchaNotification);
        GisAuthNotification authNoti = new GisAuthNotification(evt.getErrorCode());
        notifyConnectionManager(authNoti);

        // Returning true marks the event as handled, so the base onEvent never sees it.
        return true;
    }

    /**
     * Tells the connection manager to display the captcha page at the URL the lookup state parsed.
     */
    protected boolean onCaptchaLaunch(final CGCaptchaLaunchEvt evt)
    {
        // Captcha state machine sent a launch captcha run state event with a message:
        // create a notification for the captcha landing page and notify consumers
        ConnectionLog.logDiagInfoEx("CGAuthenticator", String.format("Captcha landing page: %s",
                evt.getCaptchaURL()));

        CaptchaNotification captchaNotification =
                new CaptchaNotification(CaptchaNotification.CaptchaState.DisplayCaptcha);
        captchaNotification.setCaptchaUrl(evt.getCaptchaURL());
        notifyConnectionManager(captchaNotification);
        return true;
    }

    protected boolean onCaptchaPoll(final CGCaptchaPollEvt evt)
    {
        ConnectionLog.logDiagInfoEx("CGAuthenticator", "Starting Captcha poll");
        return true;
    }
    
    
    /**
     * Each success restarts login so the gateway can serve the next captcha page. On the fourth
     * success the loop stops and reports 20001 without restarting.
     */
    protected boolean onCaptchaSuccess(final CaptchaSuccessEvt evt)
    {
        ConnectionLog.logDiagInfoEx("CGAuthenticator","Captcha page validation success");

        //notify agent that we have completed with valid captcha
        CaptchaNotification captchaNotification =
                new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess);
        notifyConnectionManager(captchaNotification);

        //check for redirect loop
        // The captchaRedirects counter is used to put a hard limit on redirect attempts to prevent an infinite
        // loop.
        if (++captchaRedirects > 3)
        {
            ConnectionLog.logDiagInfoEx("CGAuthenticator", "Exceeded captcha redirects");
            notifyConnectionManager(new GisAuthNotification(20001));
        }
        else
        {
            //get inital state for redirect to next captcha page
            super.login(null);
        }
        return true;
    }

    /**
     * Class equality is exact, so subclasses of these events fall through to the base handler.
     */
    @Override
    protected boolean onEvent(final StateMachineEvent evt)
    {
        boolean result;

        Class evtClass = evt.getClass();

        if (evtClass.equals(CGCaptchaLaunchEvt.class))
        {
            result = onCaptchaLaunch((CGCaptchaLaunchEvt) evt);
        }
        else if (evtClass.equals(CGCaptchaPollEvt.class))
        {
            result = onCaptchaPoll((CGCaptchaPollEvt) evt);
        }
        else if (evtClass.equals(CaptchaSuccessEvt.class))
        {
            result = onCaptchaSuccess((CaptchaSuccessEvt) evt);
        }
        else if (evtClass.equals(CaptchaFailureEvt.class))
        {
            result = onCaptchaFailure((CaptchaFailureEvt) evt);
        }
        else
        {
            result = super.onEvent(evt);
        }
        return result;
    }
}
