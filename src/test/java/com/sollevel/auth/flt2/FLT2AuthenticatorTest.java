package com.sollevel.auth.flt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.gis.GisLoginRequest;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;
import com.sollevel.util.AmIOnEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.WisprPortalServer;

@RunWith(RobolectricTestRunner.class)
public class FLT2AuthenticatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WisprPortalServer portal;
    private List<AuthNotification> got;

    @Before
    public void setUp() {
        portal = new WisprPortalServer("carol@standin", "secret", "online", WisprPortalServer.Captcha.NONE, null);
        portal.start();
        // A single recording covers both logins in a test, so each login skips what is already in
        // the list.
        got = AuthTestSupport.record();
    }

    @After
    public void tearDown() {
        AuthenticatorFactory.closeAuthenticators();
        portal.stop();
    }

    /** Starts an FLT2 login as LoggingInState does and answers the captcha it shows. */
    private int login(String password, OnCaptchaResultCallback.Result captcha) throws Exception {
        AuthService flt2 = AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.FLT2, app);
        AuthTestSupport.prepare(flt2);
        flt2.setUserCreds("carol@standin", password, false);
        // Retries are off, so a bad password is reported from its single attempt.
        flt2.setAuthRetryEnabled(false);
        flt2.setAllowedInSecureLogin(true);
        ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
        amIOnList.add(new AmIOnEntry(portal.checkUrl(), "online", "flt2-test"));
        GisLoginRequest request = new GisLoginRequest("SkyWifi", null, "online", "carol@standin", password, amIOnList);
        ApiInfo validate = new ApiInfo();
        validate.url = portal.baseUrl() + "/validate";
        // The request API is empty, while validation goes to the portal's /validate, which checks
        // the answer against the portal session.
        request.setCaptchaRequestApi(new ApiInfo());
        request.setCaptchaValidateApi(validate);
        flt2.login(request);

        Intent shown = AuthTestSupport.startedActivity();
        assertEquals(CaptchaActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("SkyWifi", shown.getStringExtra(CaptchaActivity.EXTRA_NETWORK_NAME));
        // what the captcha screen does with the user's answer
        ((OnCaptchaResultCallback) shown.getParcelableExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT)).onCaptchaResult(captcha);
        // Skipping got.size() drops every notification recorded before this point, so the second
        // login in a test does not read the first login's result.
        return AuthTestSupport.next(got, got.size(), 20).getResponseCode();
    }

    @Test
    public void solvedCaptchaIsValidatedWithThePortalSessionThenAuthenticates() throws Exception {
        assertEquals(17050, login("secret", OnCaptchaResultCallback.Result.SUCCESS));
        assertTrue(portal.isOpen());
    }

    @Test
    public void failedCaptchaAndBadCredentialsAreReported() throws Exception {
        assertEquals(26006, login("secret", OnCaptchaResultCallback.Result.FAILED));
        // After a failed captcha, a wrong password must still be reported as its own code, and the
        // portal stays closed throughout.
        assertEquals(17100, login("wrong", OnCaptchaResultCallback.Result.SUCCESS));
        assertFalse(portal.isOpen());
    }
}
