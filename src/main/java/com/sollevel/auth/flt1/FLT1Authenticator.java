/*
 * Drives a login as a state machine: login posts an AuthenticateEvent, which moves idle to
 * authenticate, where AuthenticateState does the HTTP work and posts a success or failure event.
 * onEvent routes each event to a handler before the transition table applies it: the authenticate
 * handler copies the stored credentials into the event payload, and the result handlers broadcast
 * an OMAuthenticatorEvent. Credentials, TLS protocols and the accumulator are held as fields and
 * must be set before login. Failure returns to idle, so login can be called again.
 */
package com.sollevel.auth.flt1;

import android.content.Context;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.events.AuthenticateEvent;
import com.sollevel.auth.flt1.events.ExitEvt;
import com.sollevel.auth.flt1.payload.AuthPayload;
import com.sollevel.auth.flt1.states.AuthenticateState;
import com.sollevel.auth.flt1.states.DoneState;
import com.sollevel.auth.flt1.states.ExitState;
import com.sollevel.auth.flt1.states.IdleState;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class FLT1Authenticator extends StateMachine implements AuthService
{
	protected CompositeAccumulator accumulator;
	protected String nai;
	protected String password;
	private String[] tlsProtocols;

	protected IdleState idleState;
	protected AuthenticateState authenticateState;
	protected DoneState doneState;
	protected ExitState exitState;
	/**
	 * ExitEvt is registered from this state rather than from a concrete state.
	 */
	protected AnyState startState; // needed for exit transition


	public FLT1Authenticator(Context context)
	{
		this(context, "FLT1Authenticator", "FLT1Authenticator");
	}

	protected FLT1Authenticator(Context context, String owner, String name)
	{
		super(context, owner, name);
	}

	/**
	 * Records the activate-device URL in its own "AuthLoginURLTrace" accumulator, when both the
	 * URL info and the accumulator exist. It then stores nai and password on the event's
	 * AuthPayload, which startAuthentication reads back through getNai and getPassword.
	 */
	private boolean handleAuthenticateEvent(AuthenticateEvent event)
	{
		AuthPayload payload = (AuthPayload)event.getPayload();
		ApiInfo apiInfo = payload.getActivateDeviceApi();
		if (apiInfo != null)
		{
			String logUrl = apiInfo.url;
			CompositeAccumulator authTrace = new CompositeAccumulator("AuthLoginURLTrace");
			authTrace.addLeafAccumulator(new LeafAccumulator("URL", logUrl));
			if (accumulator != null)
				accumulator.addAccumulator(authTrace);
		}
		payload.setUserCreds(nai, password);
		return true;
	}

	@Override
	protected void createStates() 
	{
		idleState = new IdleState(this);
		authenticateState = new AuthenticateState(this);
		doneState = new DoneState(this);
		exitState = new ExitState(this);
		startState = new AnyState(this);
	}

	@Override
	public com.sollevel.statemachine.State getFinalState() 
	{
		return exitState;
	}

	@Override
	public com.sollevel.statemachine.State getInitialState() 
	{
		return idleState;
	}

	@Override
	public String getOwnerName() 
	{
		return "FLT1Authenticator";
	}

	@Override
	public void initialize()
	{
		super.start();
	}

	/**
	 * The transitions reference the fields built in createStates, so those must exist first or
	 * they would be null here. The authenticate state starts with a timeout of 50, which
	 * setAuthTimeout can only raise.
	 */
	@Override
	protected void initializeTransitionTable() 
	{
		addTransition(AuthenticateEvent.class, idleState, authenticateState);
		addTransition(AuthSuccessEvt.class, authenticateState, doneState);
		addTransition(AuthFailureEvt.class, authenticateState, idleState);
		addTransition(ExitEvt.class, startState, exitState);   		
		setStateTimeout(authenticateState, 50);
	}

	@Override
	public void login(AuthResult loginInfo) 
	{
		ConnectionLog.i("FLT1Authenticator", "******** LOGIN ********");
		// Callers must pass a LoginRequest; any other AuthResult makes this cast throw
		// ClassCastException.
		LoginRequest loginRequest = (LoginRequest)loginInfo;
		StateMachineEvent event = new AuthenticateEvent(loginRequest.getActivateDeviceApi(), loginRequest.getActivationStateApi(),
				tlsProtocols);
		event.setAccumulator(accumulator);
		super.postEvent(event);		
	}

	@Override
	public void logoff(String logOffURL) 
	{
		if (logOffURL != null && logOffURL.length() > 0)
		{
			ConnectionLog.i("FLT1Authenticator", " logOut URL: ", logOffURL);
		}
		else
		{
			ConnectionLog.i("FLT1Authenticator", ": logoff URL not available");
		}
	}

	public void notifyConnectionManager(AuthNotification notification)
	{
		OMAuthenticatorEvent event = new OMAuthenticatorEvent(notification);
		EventCenter.getInstance().broadcast(event);
	}

	/**
	 * The code is the one AuthenticateState placed on the event, such as 26102 on timeout.
	 */
	protected boolean onAuthenticationFailure(AuthFailureEvt event) 
	{
		FLT1AuthNotification notification = new FLT1AuthNotification(event.getErrorCode());
		notifyConnectionManager(notification);
		return true;
	}

	protected boolean onAuthenticationSuccess(AuthSuccessEvt event) 
	{
		FLT1AuthNotification result = new FLT1AuthNotification(event.getConnectCode());
		notifyConnectionManager(result);
		return true;
	}

	/**
	 * Matching is by exact class, so subclasses of these events are not routed, and ExitEvt gets
	 * false.
	 */
	@Override
	protected boolean onEvent(StateMachineEvent event) 
	{
		boolean returnCode = false;
		Class<? extends StateMachineEvent> eventClass = event.getClass();
		if (eventClass.equals(AuthenticateEvent.class))
		{
			returnCode = handleAuthenticateEvent((AuthenticateEvent)event);
		}
		else if (eventClass.equals(AuthSuccessEvt.class))
		{
			returnCode = onAuthenticationSuccess((AuthSuccessEvt)event);
		}
		else if (eventClass.equals(AuthFailureEvt.class))
		{
			returnCode = onAuthenticationFailure((AuthFailureEvt)event);
		}
		return returnCode;
	}

	@Override
	public void setAccumulator(CompositeAccumulator accumulator) 
	{
		this.accumulator = accumulator;
	}

	@Override
	public void setAllowedInSecureLogin(boolean inSecureLogin) 
	{
		// unused
	}

	@Override
	public void setAuthRetryEnabled(boolean enable) 
	{
		// unused
	}

	/**
	 * Values of 50 or less are ignored and keep the default: 30 leaves 50, while 120 replaces it.
	 */
	@Override
	public void setAuthTimeout(int timeout) 
	{
		if (timeout > 50)
			super.setStateTimeout(authenticateState, timeout);
	}

	@Override
	public void setConnectionFlowAccumulator(CompositeAccumulator accumulator) 
	{
		// unused
	}
	
	@Override
	public void setTLSProtocols(String[] protocols)
	{
		this.tlsProtocols = protocols;
	}

	@Override
	public void setSessionId(String session) 
	{
		// unused
	}

	@Override
	public void setUserCreds(String username, String userId, boolean support8021x) 
	{
		// The second argument is stored as the password that gets posted as "Pwd".
		this.nai = username;
		this.password = userId;
	}

	@Override
	public void uninitialize() 
	{
		super.shutdown();
	}

}
