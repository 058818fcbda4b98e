package com.sollevel.conn.states;

import app.event.EventCenter;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;

/**
 * Abstract state used to manage Authenticator notifications
 */
abstract class AuthNotificationState extends BaseConnectionState
{
	/**
	 * Non-null only between onEnter and onExit; the null check prevents subscribing twice.
	 */
	private AuthEventReceiver authEventReceiver;

	AuthNotificationState(String name, ConnectionManagerSM owner)
	{
		super(name, owner);
	}

	/**
	 * Receives notification events from the Authenticators.
	 *
	 */
	private class AuthEventReceiver extends OMEventReceiver<OMAuthenticatorEvent>
	{
		@Override
		public void onEvent(final OMAuthenticatorEvent event)
		{
			// The event is handed to execute() instead of being handled on the publisher's call.
			execute(new Runnable()
			{
				@Override
				public void run()
				{
					AuthNotification notification = event.getAuthNotification();
					dispatchAuthNotification(notification);
				}
			});
		}
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		registerAuthenticatorEvents();
	}

	@Override
	public void onExit()
	{
		// Unsubscribe first so no notification arrives while the authenticators are being closed.
		unregisterAuthenticatorEvents();
		// Authenticators are closed on every exit from any subclass state.
		closeAuthenticators();
		super.onExit();
	}

	/**
	 * Callback invoked when a GisAuthNotification is received.
	 * @param notification the GisAuthNotification
	 */
	protected abstract void onGisAuthNotification(GisAuthNotification notification);

	/**
	 * Callback invoked when a DSAuthNotification is received.
	 * @param notification the DsAuthNotification
	 */
	protected abstract void onDSAuthNotification(DSAuthNotification notification);

	/**
	 * Callback invoked when a CaptchaNotification is received.
	 * @param notification the CaptchaNotification
	 */
	protected abstract void onCaptchaNotification(CaptchaNotification notification);

	/**
	 * Callback invoked when a FHISAuthNotification is received.
	 * @param notification the FHISAuthNotification
	 */
	protected abstract void onFHISAuthNotification(FHISAuthNotification notification);

	/**
	 * Callback invoked when a FLT1AuthNotification is received.
	 * @param notification the FLT1AuthNotification
	 */
	protected abstract void onFLT1AuthNotification(FLT1AuthNotification notification);

	/**
	 * Callback invoked when a FLT2AuthNotification is received.
	 * @param notification the FLT2AuthNotification
	 */
	protected abstract void onFLT2AuthNotification(FLT2AuthNotification notification);

	/**
	 * Callback invoked when a FHIS2AuthNotification is received.
	 * @param notification the FHIS2AuthNotification
	 */
	protected abstract void onFHIS2AuthNotification(FHIS2AuthNotification notification);

	/**
	 * Callback invoked when a PRPAuthNotification is received.
	 * @param notification the PRPAuthNotification
	 */
	protected abstract void onPRP1AuthNotification(PRPAuthNotification notification);

	/**
	 * Routes a notification to the subclass callback matching its runtime type; an unmatched type
	 * is ignored.
	 */
	private void dispatchAuthNotification(AuthNotification notification)
	{
		// A null notification is only logged; every instanceof test then fails, so nothing is
		// dispatched.
		if (notification == null)
		{
			ConnectionLog.e(ownerName, "error processing auth result");
		}

		// Branch order matters if one notification type extends another; the first match wins.
		if (notification instanceof GisAuthNotification)
		{
			onGisAuthNotification((GisAuthNotification) notification);
		}
		else if (notification instanceof DSAuthNotification)
		{
			onDSAuthNotification((DSAuthNotification) notification);
		}
		else if (notification instanceof CaptchaNotification)
		{
			onCaptchaNotification((CaptchaNotification) notification);
		}
		else if (notification instanceof FHISAuthNotification)
		{
			onFHISAuthNotification((FHISAuthNotification) notification);
		}
		else if (notification instanceof FLT1AuthNotification)
		{
			onFLT1AuthNotification((FLT1AuthNotification) notification);
		}
		else if (notification instanceof FLT2AuthNotification)
		{
			onFLT2AuthNotification((FLT2AuthNotification) notification);
		}
		else if (notification instanceof FHIS2AuthNotification)
		{
			onFHIS2AuthNotification((FHIS2AuthNotification) notification);
		}
		else if (notification instanceof PRPAuthNotification)
		{
			onPRP1AuthNotification((PRPAuthNotification) notification);
		}
	}

	private void closeAuthenticators()
	{
		AuthenticatorFactory.closeAuthenticators();
	}

	private final void registerAuthenticatorEvents()
	{
		if (authEventReceiver == null)
		{
			authEventReceiver = new AuthEventReceiver();
			// Subscribed once per entry, paired with the unsubscribe in onExit.
			EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authEventReceiver);
			ConnectionLog.i(ownerName, "registered for authenticator events");
		}
	}

	private void unregisterAuthenticatorEvents()
	{
		if (authEventReceiver != null)
		{
			EventCenter.getInstance().unsubscribe(authEventReceiver);
			authEventReceiver = null;
			ConnectionLog.i(ownerName, "unregistered for authenticator events");
		}
	}
}
