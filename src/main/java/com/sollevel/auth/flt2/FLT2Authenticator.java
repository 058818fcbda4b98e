/*
 * Runs a login as a state machine that goes from idle to lookup, then captcha display, then
 * captcha validation, then authentication, and back to idle. Any failure along the way also
 * returns it to idle. login stores the captcha APIs, the network name and the first AmIOn URL in
 * fields, then posts a LookupEvt. Later handlers read those fields and copy them into the events
 * that move the machine forward. onEvent dispatches each event to its handler. The handlers report
 * lookup, captcha and authentication results and logoff completion to the connection manager
 * through FLT2AuthNotification. Logoff can be posted at any time, and uninitialize also asks any
 * open captcha UI to close.
 */
package com.sollevel.auth.flt2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.auth.AuthResult;
import com.sollevel.auth.flt2.data.ErrorPayload;
import com.sollevel.auth.flt2.events.AuthenticationEvent;
import com.sollevel.auth.flt2.events.CaptchaLaunchEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.flt2.states.AuthenticationState;
import com.sollevel.auth.flt2.states.CaptchaDisplayState;
import com.sollevel.auth.flt2.states.CaptchaValidationState;
import com.sollevel.auth.flt2.states.LookupState;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.GisLoginRequest;
import com.sollevel.auth.gis.state.ExitState;
import com.sollevel.auth.gis.state.IdleState;
import com.sollevel.auth.gis.state.LoggingOutState;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;
import java.util.List;

public class FLT2Authenticator extends GisAuthenticator implements ForegroundAware
{
	/**
	 * The state fields are built in createStates and serve as the endpoints of the transitions in
	 * initializeTransitionTable. They are null until createStates runs.
	 */
	private AuthenticationState authenticatingState2;
	private CaptchaValidationState captchaValidationState;
	private CaptchaDisplayState captchaLaunchState;
	private LoggingOutState logoffState2;
	private LookupState lookupState2;
	
	/**
	 * Set by login and copied into every CaptchaValidationEvent. They stay null until a login
	 * request arrives.
	 */
	private AuthService.ApiInfo captchaRequestApi;
	private AuthService.ApiInfo captchaValidateApi;
	/**
	 * Taken from the login request and added to the CaptchaLaunchEvent.
	 */
	private String networkName;
	/**
	 * The URL of the first AmIOn entry of the most recent login. startLookup sends its lookup to
	 * this URL.
	 */
	private String lookupUrl;

	/**
	 * These three flags are set together by setForegroundInfo and are only read back through their
	 * getters.
	 */
	private boolean visibilityListenerRegistered;
	private boolean foreground;
	private boolean userInitiatedConnection;
	
	public FLT2Authenticator(Context context) 
	{	
		super(context, "FLT2Authenticator", "FLT2Authenticator");
	}
	
	// asks the captcha UI to close
	private void dismissCaptcha()
	{
		Intent dismissCaptcha = new Intent("com.renberen.DISMISS_CAPTCHA");
        
        List<ResolveInfo> resolveInfo =
                mContext.getPackageManager().queryBroadcastReceivers(dismissCaptcha, 0);

        // The broadcast is sent only when the package-manager query returns a list. It goes
        // through LocalBroadcastManager, so it reaches only receivers inside this app's process.
        if (resolveInfo != null)
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(dismissCaptcha);
	}
	
	/**
	 * Adds the network name from the last login to the event. Like every handler here it returns
	 * true; only unrecognised events make onEvent return false.
	 */
	private boolean handleCaptchaLaunch(CaptchaLaunchEvent event)
	{
		event.setNetworkName(networkName);
		return true;
	}
	
	/**
	 * Fills the validation event with the captcha APIs from login, plus the inherited user name,
	 * password, TLS protocols and session id. This gives the validation step all its inputs in one
	 * object.
	 */
	private boolean handleCaptchaValidation(CaptchaValidationEvent event)
	{
		event.setCaptchaValidationParams(captchaRequestApi, captchaValidateApi);
		event.setCreds(userName, password);
		event.setTlsProtocols(getTLSProtocols());
		event.setSessionId(sessionId);
		return true;
	}
	
	private boolean handleAuthentication(AuthenticationEvent event)
	{
		// The inherited performPostAuth flag becomes the event's dynamic-password flag.
		event.setHasDynPassword(performPostAuth);
		return true;
	}
	
	private boolean handleCaptchaValidationFailed(CaptchaValidationFailedEvent event)
	{
		// The payload must be an ErrorPayload; any other payload type makes this cast throw
		// ClassCastException.
		ErrorPayload data = (ErrorPayload) event.getPayload();
		FLT2AuthNotification n = new FLT2AuthNotification(data.getErrorCode());
		// Captcha and authentication failures request a post-auth AmIOn, but lookup failures leave
		// the flag false.
		n.performPostAuthAmIOn(true);
		notifyConnectionManager(n);
		return true;
	}
	
	private boolean handleLookupFailed(LookupFailedEvt event)
	{
		FLT2AuthNotification n = new FLT2AuthNotification(event.getErrorCode());
		notifyConnectionManager(n);
		return true;
	}

	private boolean handleAuthFailure(AuthFailureEvt event)
	{
		FLT2AuthNotification n = new FLT2AuthNotification(event.getErrorCode());
		n.performPostAuthAmIOn(true);
		notifyConnectionManager(n);
		return true;
	}
	
	private boolean handleAuthSuccess(AuthSuccessEvt evt)
	{
		// Keeps the logoff URL carried by the success event, so a later logoff can use it.
		logOffUrl = evt.getLogoffURL();
		
		FLT2AuthNotification n = new FLT2AuthNotification(evt.getResponseCode());
		n.setRedirectionUrl(evt.getRedirectionURL());
		notifyConnectionManager(n);
		return true;
	}

    private boolean handleLogoffDone()
	{
		ConnectionLog.i("FLT2Authenticator", new Object[]{"LogOff Success"});
		ConnectionLog.i("FLT2Authenticator", new Object[]{"***************************** LOGOFF END *****************************\n"});
        // Logoff completion is always reported with the fixed response code 150.
        notifyConnectionManager(new FLT2AuthNotification(150));
		return true;
	}
	
	/**
	 * Builds a LookupEvt from the stored lookup URL, the config response, the TLS protocols and
	 * the secure-login flag. It attaches the shared accumulator and posts the event, which moves
	 * the machine from idle to the lookup state.
	 */
	private void startLookup(String configResponse) 
	{
		
		ConnectionLog.logDiagInfoEx("FLT2Authenticator", "******** LOGIN ********");

		LookupEvt lookupEvt =  new LookupEvt(lookupUrl,
				                             configResponse, 
				                             getTLSProtocols(), isAllowedInSecureLogin());
		lookupEvt.setAccumulator(accumulator);
		postEvent(lookupEvt);
	}
	
	@Override
    protected void createStates()
    {
		
		// activeState is the source state of the LogoffEvt transition below.
		activeState = new AnyState(this);
        initialState = new IdleState(this);
        lookupState2 = new LookupState(this);
        captchaValidationState = new CaptchaValidationState(this);
        captchaLaunchState = new CaptchaDisplayState(this);
        authenticatingState2 = new AuthenticationState(this);
        logoffState2 = new LoggingOutState(this);
        finalState = new ExitState(this);
	}
    
	@Override
	public com.sollevel.statemachine.State getFinalState()
	{
		return finalState;
	}

	@Override
	public com.sollevel.statemachine.State getInitialState()
	{
		return initialState;
	}

	@Override
	public String getOwnerName()
	{
		return "FLT2Authenticator";
	}

	@Override
	protected void initializeTransitionTable() 
	{
		  // A LookupFailedEvt sends the machine from lookup straight back to idle, skipping the
		  // captcha states.
		  addTransition(LookupEvt.class, initialState, lookupState2);
		  addTransition(LookupFailedEvt.class, lookupState2, initialState);
		  addTransition(CaptchaLaunchEvent.class, lookupState2, captchaLaunchState);
		  addTransition(CaptchaValidationEvent.class, captchaLaunchState, captchaValidationState);
          // Validation failure is mapped from both captcha states, so either captcha state can
          // return the machine to idle.
          addTransition(CaptchaValidationFailedEvent.class, captchaLaunchState, initialState);
          addTransition(CaptchaValidationFailedEvent.class, captchaValidationState, initialState);
          addTransition(AuthenticationEvent.class, captchaValidationState, authenticatingState2);
		  addTransition(AuthSuccessEvt.class, authenticatingState2, initialState);
		  addTransition(AuthFailureEvt.class, authenticatingState2, initialState);
		  // Because the source is activeState rather than a specific state, logoff is not tied to
		  // one step of the login sequence.
		  addTransition(LogoffEvt.class, activeState, logoffState2 );
		  addTransition(LogoffDoneEvt.class, logoffState2, initialState);
		  // The captcha display state gets a fixed timeout of 300. The authentication timeout is
		  // set separately through setAuthTimeout.
		  setStateTimeout(captchaLaunchState, 300);
	}

    public boolean isForeground()
    {
        return foreground;
    }

    public boolean isUserInitiatedConnection()
    {
        return userInitiatedConnection;
    }

    public boolean isVisibilityListenerRegistered()
    {
        return visibilityListenerRegistered;
    }

	/**
	 * Ignores null input and any request that is not a GisLoginRequest. The captcha APIs and
	 * network name are stored before any of the early returns below. Only the first AmIOn entry is
	 * used: with three entries, lookupUrl becomes the URL of entry 0. A null list, an empty list
	 * or a null first entry means no lookup is posted.
	 */
	@Override
	public void login(AuthResult data)
	{
		if (data == null || !(data instanceof GisLoginRequest))
			return;

		GisLoginRequest loginRequest = (GisLoginRequest) data;
		
		captchaRequestApi = loginRequest.getCaptchaRequestApi();
		captchaValidateApi =  loginRequest.getCaptchaValidateApi();
		networkName = loginRequest.getNetworkName();
		
		ArrayList<AmIOnEntry> amIOnList = loginRequest.getAmIOnList();
		if (amIOnList == null) 
			return;
		
		int size = amIOnList.size();
		if (size > 0)
		{
			AmIOnEntry entry = amIOnList.get(0);
			if (entry == null) 
				return;
			
			lookupUrl = entry.getUrl();
			startLookup(loginRequest.getConfigResponse());
		}
	}

	/**
	 * Posts the logoff URL and TLS protocols with the shared accumulator. The activeState
	 * transition then moves the machine into the logging-out state.
	 */
	@Override
	public void logoff(String logoutUrl) 
	{
		LogoffEvt logoffEvent = new LogoffEvt(logoutUrl, getTLSProtocols());
		logoffEvent.setAccumulator(accumulator);
		postEvent(logoffEvent);		
	}
	
	/**
	 * LookupEvt and LogoffEvt need no handling and return true, and any unrecognised event type
	 * returns false.
	 */
	@Override
    protected boolean onEvent(StateMachineEvent evt)
    {
        boolean rc = true;
        if (evt instanceof LookupEvt)
        {
        	//nothing to do with this evt
        }
        else if (evt instanceof LookupFailedEvt)
        {
        	rc = handleLookupFailed((LookupFailedEvt) evt);
        }
        else if (evt instanceof CaptchaLaunchEvent)
        {
        	rc = handleCaptchaLaunch((CaptchaLaunchEvent)evt);
        }
        else if (evt instanceof CaptchaValidationEvent)
        {
        	rc = handleCaptchaValidation((CaptchaValidationEvent)evt);
        }
        else if (evt instanceof CaptchaValidationFailedEvent)
        {
        	rc = handleCaptchaValidationFailed((CaptchaValidationFailedEvent) evt);
        }
        else if (evt instanceof AuthenticationEvent)
        {
        	rc = handleAuthentication((AuthenticationEvent)evt);
        }
        else if (evt instanceof AuthSuccessEvt)
        {
        	rc = handleAuthSuccess((AuthSuccessEvt)evt);
        }
        else if (evt instanceof AuthFailureEvt)
        {
        	rc = handleAuthFailure((AuthFailureEvt)evt);
        }
        else if (evt instanceof LogoffDoneEvt)
        {
        	rc = handleLogoffDone();
        }
        else if (evt instanceof LogoffEvt)
        {
        	//nothing to do with this evt
        }
        else
        {
        	rc = false;
        }
        return rc;
    }
    
    /**
     * Timeouts of 50 or less are ignored and the earlier setting stays in place. For example, 30
     * is dropped and 60 is applied to the authentication state.
     */
    @Override
    public void setAuthTimeout(int timeout)
    {
        if (timeout > 50)
            setStateTimeout(authenticatingState2, timeout);
    }
    
    @Override
    public void setForegroundInfo(boolean listenerRegistered, boolean foreground, boolean userInitiated)
    {
        this.visibilityListenerRegistered = listenerRegistered;
        this.foreground = foreground;
        this.userInitiatedConnection = userInitiated;
    }
    
    /**
     * Base cleanup runs first, and then any open captcha UI is asked to close.
     */
    @Override
    public void uninitialize()
    {
    	super.uninitialize();
        dismissCaptcha();
    }

}
