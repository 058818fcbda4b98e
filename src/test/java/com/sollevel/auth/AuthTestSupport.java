package com.sollevel.auth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AppResources;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import accumulator.CompositeAccumulator;
import app.event.EventCenter;

/** Shared steps of the auth part's tests: authenticators are driven as LoggingInState drives them. */
public final class AuthTestSupport {

    private AuthTestSupport() {
    }

    /** Every authenticator notification broadcast from now on, in order (the app's start initializes EventCenter). */
    public static List<AuthNotification> record() {
        EventCenter.getInstance().initialize(RuntimeEnvironment.getApplication());
        final List<AuthNotification> got = new CopyOnWriteArrayList<AuthNotification>();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, new OMEventReceiver<OMAuthenticatorEvent>() {
            @Override
            public void onEvent(OMAuthenticatorEvent event) {
                got.add(event.getAuthNotification());
            }
        });
        return got;
    }

    /**
     * The accumulators LoggingInState hands to an authenticator before a login, after the
     * resources the engine's start (ClientInitializer) sets up.
     */
    public static void prepare(AuthService authenticator) {
        AppResources.setcontext(RuntimeEnvironment.getApplication());
        authenticator.setAccumulator(new CompositeAccumulator("LoginInfo"));
        authenticator.setConnectionFlowAccumulator(new CompositeAccumulator("ConnectionFlow"));
    }

    /** Runs the main looper until a notification arrives after the first skip ones; fails after seconds. */
    public static AuthNotification next(List<AuthNotification> got, int skip, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (got.size() > skip) {
                return got.get(skip);
            }
            Thread.sleep(20);
        }
        fail("no authenticator notification after " + seconds + " s, got " + got.size());
        return null;
    }
}
