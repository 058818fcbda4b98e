/*
 * Base for probe states that react to authenticator results. While such a state is active it
 * subscribes one AuthEventReceiver to OMAuthenticatorEvent; each event is handed to the owning
 * ThemisProbeStateMachine's execute, and the notification is then routed by its runtime type to
 * one of five abstract hooks that subclasses implement. On exit it unsubscribes, then closes
 * authenticators through AuthenticatorFactory.
 */
package com.sollevel.themis.probe.login;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.State;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.util.Logger;

import app.event.EventCenter;

public abstract class AuthenticatorState extends State
{
    /**
     * The constructor's parameter type means only a ThemisProbeStateMachine can own these states.
     */
    private ThemisProbeStateMachine probeMachine;
    protected AuthEventReceiver authenticatorReceiver;
    public AuthenticatorState(String name, ThemisProbeStateMachine machine)
    {
        super(name, machine);
        probeMachine = machine;
    }

    /**
     * The instanceof order matters only if one notification type extends another; a null or
     * unmatched notification reaches no hook, and null is also logged as an error.
     */
    private void dispatchAuthNotification(AuthNotification authNotification)
    {
        if (authNotification == null)
        {
            Logger.error(ownerName, "error processing auth result");
        }
        if (authNotification instanceof GisAuthNotification)
        {
            onGisAuthNotification((GisAuthNotification)authNotification);
        } else if (authNotification instanceof DSAuthNotification)
        {
            onDSAuthNotification((DSAuthNotification)authNotification);
        } else if (authNotification instanceof CaptchaNotification)
        {
            onCaptchaNotification((CaptchaNotification)authNotification);
        } else if (authNotification instanceof FHISAuthNotification)
        {
            onFHISAuthNotification((FHISAuthNotification)authNotification);
        } else if (authNotification instanceof FHIS2AuthNotification) {
            onFHIS2AuthNotification((FHIS2AuthNotification)authNotification);
        }
    }

    protected void closeAuthenticators()
    {
        AuthenticatorFactory.closeAuthenticators();
    }

    /**
     * Runs cmd through the probe machine, so notification handling goes through the machine's
     * execute instead of running inside the receiver's onEvent.
     */
    public void execute(Runnable cmd) {
        probeMachine.execute(cmd);
    }

    protected abstract void onCaptchaNotification(CaptchaNotification notification);

    protected abstract void onDSAuthNotification(DSAuthNotification notification);

    public void onEnter()
    {
        super.onEnter();
        registerAuthenticatorEvents();
    }

    /**
     * Exit undoes onEnter in reverse: the receiver goes first, then
     * AuthenticatorFactory.closeAuthenticators runs, then the base exit.
     */
    public void onExit()
    {
        unregisterAuthenticatorEvents();
        closeAuthenticators();
        super.onExit();
    }

    protected abstract void onFHISAuthNotification(FHISAuthNotification notification);

    protected abstract void onFHIS2AuthNotification(FHIS2AuthNotification notification);

    protected abstract void onGisAuthNotification(GisAuthNotification notification);

    /**
     * A second call while subscribed does nothing, so one state never holds two receivers.
     */
    protected final void registerAuthenticatorEvents()
    {
        if (authenticatorReceiver == null)
        {
            authenticatorReceiver = new AuthEventReceiver();
            EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authenticatorReceiver);
            Logger.info(ownerName, "registered for authenticator events");
        }
    }

    /**
     * Does nothing when not subscribed; clearing the field lets a later onEnter subscribe again.
     */
    protected final void unregisterAuthenticatorEvents()
    {
        if (authenticatorReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(authenticatorReceiver);
            authenticatorReceiver = null;
            Logger.info(ownerName, "unregistered for authenticator events");
        }
    }

    private class AuthEventReceiver
        extends OMEventReceiver<OMAuthenticatorEvent>
        {
        AuthEventReceiver() {}

        /**
         * The event is captured as final for the Runnable, and getAuthNotification is read when
         * the Runnable runs, not when onEvent is called.
         */
        public void onEvent(final OMAuthenticatorEvent event)
        {
            execute(new Runnable() {
                public void run()
                {
                    AuthNotification authNotification = event.getAuthNotification();
                    dispatchAuthNotification(authNotification);
                }
            });
        }
    }

}
