package com.sollevel.auth.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.WisprPortalServer;

/**
 * Drives GisAuthenticator against a local WISPr portal: success after pending polls and logoff,
 * refused credentials, a stalled gateway and a missing start page.
 */
@RunWith(RobolectricTestRunner.class)
public class GisAuthenticatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private WisprPortalServer portal;

    @After
    public void tearDown() {
        AuthenticatorFactory.closeAuthenticators();
        // portal stays null if a test fails before assigning it.
        if (portal != null) {
            portal.stop();
        }
    }

    /** Starts a GIS login as LoggingInState does: creds, then the internet check's reply. */
    private GisAuthenticator login(String user, String password) {
        GisAuthenticator gis = (GisAuthenticator) AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.GIS, context);
        AuthTestSupport.prepare(gis);
        gis.setUserCreds(user, password, false);
        gis.setAuthRetryEnabled(false);
        gis.setAllowedInSecureLogin(true);
        // The reply to the internet check is the login's starting point; noStartUrlFailsTheLookup
        // passes null instead.
        HttpResponse probe = new HttpClientFactory().getURLConnectionInstance().get(portal.checkUrl(), null);
        ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
        amIOnList.add(new AmIOnEntry(portal.checkUrl(), "online", "gis-test"));
        gis.login(new GisLoginRequest("Hotspot", probe, "online", user, password, amIOnList));
        return gis;
    }

    @Test
    public void logsInAfterPendingPollsAndLogsOff() throws Exception {
        portal = new WisprPortalServer("alice@standin", "secret", "online", WisprPortalServer.Captcha.NONE, null);
        // Two pending polls must pass before the login reports 17050.
        portal.setPending(2);
        portal.start();
        List<AuthNotification> got = AuthTestSupport.record();

        GisAuthenticator gis = login("alice@standin", "secret");
        assertEquals(17050, AuthTestSupport.next(got, 0, 20).getResponseCode());
        assertTrue(portal.isOpen());
        // The logoff URL comes from the portal's reply, under its base URL.
        assertEquals(portal.baseUrl() + "/logoff", gis.getLogOffURL());

        gis.logoff(gis.getLogOffURL());
        // 150 follows the logoff, and the portal is closed again.
        assertEquals(150, AuthTestSupport.next(got, 1, 20).getResponseCode());
        assertFalse(portal.isOpen());
    }

    @Test
    public void badCredentialsAreRefusedWith17100() throws Exception {
        portal = new WisprPortalServer("alice@standin", "secret", "online", WisprPortalServer.Captcha.NONE, null);
        portal.start();
        List<AuthNotification> got = AuthTestSupport.record();

        login("alice@standin", "wrong");
        GisAuthNotification n = (GisAuthNotification) AuthTestSupport.next(got, 0, 20);
        assertEquals(17100, n.getResponseCode());
        // Even a refused login asks for an internet check afterwards.
        assertTrue(n.isPerformPostAuthAmIOn());
        assertFalse(portal.isOpen());
    }

    @Test
    public void gatewayThatNeverAnswersTimesOutWith17504() throws Exception {
        portal = new WisprPortalServer("alice@standin", "secret", "online", WisprPortalServer.Captcha.NONE, null);
        // 52 s is 2 s past the 50 s default, so the authenticator gives up before the portal
        // answers; next() then waits up to 120 s.
        portal.setLoginDelayMs(52000);
        portal.start();
        List<AuthNotification> got = AuthTestSupport.record();

        login("alice@standin", "secret");
        // the authenticate state's default timeout is 50 s
        assertEquals(17504, AuthTestSupport.next(got, 0, 120).getResponseCode());
    }

    @Test
    public void noStartUrlFailsTheLookup() throws Exception {
        portal = new WisprPortalServer("alice@standin", "secret", "online", WisprPortalServer.Captcha.NONE, null);
        portal.start();
        List<AuthNotification> got = AuthTestSupport.record();
        AuthService gis = AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.GIS, context);
        AuthTestSupport.prepare(gis);
        gis.setUserCreds("alice@standin", "secret", false);
        // A null reply to the internet check leaves no start URL, and the lookup fails with 17402.
        gis.login(new GisLoginRequest("Hotspot", null, "online", "alice@standin", "secret", new ArrayList<AmIOnEntry>()));
        assertEquals(17402, AuthTestSupport.next(got, 0, 20).getResponseCode());
    }
}
