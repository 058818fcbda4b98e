package com.sollevel.auth.flt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.DeviceActivationServer;

@RunWith(RobolectricTestRunner.class)
public class FLT1AuthenticatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceActivationServer server;

    @Before
    public void setUp() {
        // The server activates only bob@standin with "secret".
        server = new DeviceActivationServer("bob@standin", "secret", 1);
        server.start();
    }

    @After
    public void tearDown() {
        AuthenticatorFactory.closeAuthenticators();
        server.stop();
    }

    private static ApiInfo api(String url) {
        ApiInfo api = new ApiInfo();
        api.url = url;
        return api;
    }

    /** Logs in as LoggingInState does for FLT1 and returns the first notification's code. */
    private int login(String user, String password, String activateUrl) throws Exception {
        // Each login records into a new list, so index 0 is always this login's notification.
        List<AuthNotification> got = AuthTestSupport.record();
        AuthService flt1 = AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.FLT1, context);
        AuthTestSupport.prepare(flt1);
        flt1.setUserCreds(user, password, false);
        // With no activate URL the request carries a null ApiInfo. The login must then fail with
        // 26003 without activating anything.
        flt1.login(new LoginRequest(activateUrl == null ? null : api(activateUrl), api(server.baseUrl() + "/state")));
        return AuthTestSupport.next(got, 0, 30).getResponseCode();
    }

    @Test
    public void activatesAfterPollingThePendingStateThenCountsReactivationAsSuccess() throws Exception {
        // The first login activates the device after polling the state URL while activation is
        // pending.
        assertEquals(26050, login("bob@standin", "secret", server.baseUrl() + "/activate"));
        assertTrue(server.isActivated());
        // a new connection gets a new authenticator; ErrorCode 5500 (already activated) is a success too
        AuthenticatorFactory.closeAuthenticators();
        assertEquals(26050, login("bob@standin", "secret", server.baseUrl() + "/activate"));
    }

    @Test
    public void badCredentialsFailWith26010AndNoUrlWith26003() throws Exception {
        assertEquals(26010, login("bob@standin", "wrong", server.baseUrl() + "/activate"));
        AuthenticatorFactory.closeAuthenticators();
        assertEquals(26003, login("bob@standin", "secret", null));
        assertFalse(server.isActivated());
    }
}
