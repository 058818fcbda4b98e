/*
 * Tests captcha logins against a local WISPr portal server: GC shows the captcha after the
 * credentials and CG shows it before login. login starts a new portal and makes its check URL the
 * am-I-online URL. It then records notifications, logs in, and expects notification 0 to ask for
 * the captcha. Finally it posts the answer to the captcha URL. The tests then wait for a captcha
 * success, code 17050 and an open portal. The class-level shadow swaps in a cookie manager for
 * every test.
 */
package com.sollevel.auth.gcauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.GisLoginRequest;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.util.AmIOnEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.WisprPortalServer;

/** GC (gateway captcha after the credentials) and CG (pre-login captcha) logins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthTestSupport.DeviceCookieManager.class)
public class GatewayCaptchaTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each call to login, which replaces the previous server, and stopped in tearDown.
     */
    private WisprPortalServer portal;

    @After
    public void tearDown() {
        AuthenticatorFactory.closeAuthenticators();
        portal.stop();
    }

    /** Logs in, answers the captcha page the authenticator asks to show, and returns what follows. */
    private List<AuthNotification> login(EnumAuthenticationMethod method, WisprPortalServer.Captcha captcha, String answer)
            throws Exception {
        // The portal is built with the credentials the authenticator is given below. Its last
        // argument, 7, is the same value every test posts as the answer.
        portal = new WisprPortalServer("dave@standin", "secret", "online", captcha, "7");
        portal.start();
        ConnTestSupport.useAmIOnUrl(context, portal.checkUrl(), "online");
        List<AuthNotification> got = AuthTestSupport.record();
        AuthService auth = AuthenticatorFactory.getAuthenticator(method, context);
        AuthTestSupport.prepare(auth);
        auth.setUserCreds("dave@standin", "secret", false);
        auth.setAuthRetryEnabled(false);
        auth.setAllowedInSecureLogin(true);
        ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
        amIOnList.add(new AmIOnEntry(portal.checkUrl(), "online", "gc-test"));
        // The request carries the check URL's first response, fetched with the app's own URL
        // connection, as the login's starting point.
        auth.login(new GisLoginRequest("Cafe", new HttpClientFactory().getURLConnectionInstance().get(portal.checkUrl(), null),
                "online", "dave@standin", "secret", amIOnList));

        // Notification 0 must be a captcha notification; if it is any other kind, the cast fails
        // the test.
        CaptchaNotification display = (CaptchaNotification) AuthTestSupport.next(got, 0, 20);
        assertEquals(CaptchaNotification.CaptchaState.DisplayCaptcha, display.getCaptchaState());
        // the user answers on the captcha page the app shows
        HttpURLConnection page = (HttpURLConnection) new URL(display.getCaptchaUrl()).openConnection();
        // With output enabled and the stream written, HttpURLConnection sends a POST.
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write(("answer=" + answer).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the POST and waits for the server's reply, which
        // must be 200.
        assertEquals(200, page.getResponseCode());
        return got;
    }

    @Test
    public void gatewayCaptchaAfterCredentialsThenLoginCompletes() throws Exception {
        List<AuthNotification> got = login(EnumAuthenticationMethod.GC, WisprPortalServer.Captcha.GATEWAY, "7");
        // Notification 1 must report the captcha as solved, and notification 2 must carry 17050.
        assertEquals(CaptchaNotification.CaptchaState.CaptchaSuccess,
                ((CaptchaNotification) AuthTestSupport.next(got, 1, 30)).getCaptchaState());
        assertEquals(17050, AuthTestSupport.next(got, 2, 30).getResponseCode());
        assertTrue(portal.isOpen());
    }

    @Test
    public void preLoginCaptchaThenLoginStartsOverFromTheInternetCheck() throws Exception {
        List<AuthNotification> got = login(EnumAuthenticationMethod.CG, WisprPortalServer.Captcha.PRELOGIN, "7");
        assertEquals(CaptchaNotification.CaptchaState.CaptchaSuccess,
                ((CaptchaNotification) AuthTestSupport.next(got, 1, 30)).getCaptchaState());
        assertEquals(17050, AuthTestSupport.next(got, 2, 30).getResponseCode());
        assertTrue(portal.isOpen());
    }

    @Test
    public void everyPreLoginCaptchaLoginOfOneAuthenticatorCompletes() throws Exception {
        // Config is created before its static profile path is read.
        com.sollevel.data.Config.getInstance(context);
        File engine = new File(com.sollevel.data.Config.getProfilePath(), "Engine.xml");
        // one authenticator serves the logins of a connection, each hotspot with its own captcha
        try {
            for (int i = 0; i < 4; i++) {
                // portal is null on the first pass. Later passes stop the previous portal before
                // login starts a new one on it.
                if (portal != null) {
                    portal.stop();
                }
                // the internet check is the new hotspot's alone
                engine.delete();
                List<AuthNotification> got = login(EnumAuthenticationMethod.CG, WisprPortalServer.Captcha.PRELOGIN, "7");
                // Four passes in a row must each reach 17050 with the same authenticator.
                assertEquals(17050, AuthTestSupport.next(got, 2, 30).getResponseCode());
                GisAuthenticator auth = (GisAuthenticator) AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.CG, context);
                // logoff must bring the authenticator back to its initial state. Waiting for that
                // keeps the next pass from starting while the logoff is still running.
                auth.logoff(null);
                assertTrue(ConnTestSupport.await(() -> auth.getCurrentState() == auth.getInitialState()));
            }
        } finally {
            // Deleting in finally keeps this test's Engine.xml from reaching later tests.
            engine.delete();
        }
    }
}
