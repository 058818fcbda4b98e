package com.sollevel.auth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AppResources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

import java.time.Duration;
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
        // EventCenter needs the application before subscribe works, and a test may record before
        // any engine has started.
        EventCenter.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Copy-on-write, so the receiver can add entries while the test polls size and get from
        // its own thread.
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
        // The context must be set before a login reads any app resource.
        AppResources.setcontext(RuntimeEnvironment.getApplication());
        authenticator.setAccumulator(new CompositeAccumulator("LoginInfo"));
        authenticator.setConnectionFlowAccumulator(new CompositeAccumulator("ConnectionFlow"));
    }

    /** Runs the main looper until a notification arrives after the first skip ones; fails after seconds. */
    public static AuthNotification next(List<AuthNotification> got, int skip, int seconds) throws Exception {
        // The deadline is in real milliseconds: 30 seconds gives 30000.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // the clock moves with real time, so delayed work on the authenticators' loopers runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Skip lets a caller ignore notifications from earlier logins. With skip 1, the second
            // notification recorded is returned.
            if (got.size() > skip) {
                return got.get(skip);
            }
            Thread.sleep(20);
        }
        fail("no authenticator notification after " + seconds + " s, got " + got.size());
        // Never reached, because fail throws. It is only here so the method compiles.
        return null;
    }

    /** Runs the main looper until the app starts an activity, and returns its intent; fails after 30 s. */
    public static Intent startedActivity() throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the intent, so each started activity is returned
            // once.
            Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (shown != null) {
                return shown;
            }
            Thread.sleep(20);
        }
        fail("no activity started after 30 s");
        return null;
    }

    /**
     * The WebView cookie store as a device has it: a null cookie value is ignored (Robolectric's
     * own store throws on it).
     */
    @Implements(CookieManager.class)
    public static class DeviceCookieManager extends ShadowCookieManager {
        /**
         * One shared store backs every getInstance call, so a cookie set in one step of a login is
         * seen by the next.
         */
        private static final CookieManager COOKIES = new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                if (value != null) {
                    super.setCookie(url, value);
                }
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return COOKIES;
        }
    }
}
