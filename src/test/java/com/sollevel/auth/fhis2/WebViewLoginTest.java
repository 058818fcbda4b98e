/*
 * Tests two WebView logins by playing the page's part. The probe activity, given no config, fills
 * and submits the landing page's form. The PRP1 activity runs per-page actions with the user's
 * saved credentials filled in. parseHtml calls the bridge registered under pageScript by
 * reflection, as the page would. runPage then steps the main looper one task at a time and records
 * each new script the WebView evaluates. tearDown destroys whichever activity a test built and
 * closes the authenticators.
 */
package com.sollevel.auth.fhis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.mazuma.wifi.R;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.prp.PRP1LoginActivity;
import com.sollevel.auth.prp.PRPLoginInfo;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPreferences;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.InflightPortalServer;

/**
 * FHIS2 and PRP1 log in through a WebView. Robolectric's WebView runs no script, so the tests play
 * the page's part: they hand the activity the page's HTML as its script bridge would, and check
 * the scripts the activity then runs in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewLoginTest {

    /**
     * The page's inputs are a text field, a password, a checkbox, a hidden field and a submit
     * button, followed by a link. In querySelectorAll('input') these sit at indices 0 to 4:
     * username 0, pass 1, terms 2, t 3 and submit 4. The probe test expects scripts for 0, 1, 2
     * and 4, but none for the hidden field or the link.
     */
    private static final String PAGE = "<html><body><h1>Sky Wifi</h1><form action=\"/login\">"
            + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"pass\"/>"
            + "<input type=\"checkbox\" name=\"terms\"/><input type=\"hidden\" name=\"t\" value=\"1\"/>"
            + "<input type=\"submit\" value=\"Go\"/></form><a href=\"/about\">About</a></body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is held in a field so tearDown can destroy the activity. It stays null until a test
     * builds one.
     */
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        AuthenticatorFactory.closeAuthenticators();
    }

    /** Hands the page to the activity as its script bridge does. */
    private static void parseHtml(WebView webView, String html) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("pageScript");
        // getMethod finds only public methods. setAccessible lets the call go through even when
        // the bridge's class itself is not public.
        Method parseHtml = bridge.getClass().getMethod("parseHtml", String.class);
        parseHtml.setAccessible(true);
        parseHtml.invoke(bridge, html);
    }

    /** Hands the page to the activity as its script bridge does, and returns the scripts it runs. */
    private List<String> runPage(Activity activity, int count) throws Exception {
        WebView webView = activity.findViewById(R.id.webkit);
        parseHtml(webView, PAGE);
        List<String> scripts = new ArrayList<String>();
        // There is a 30-second wall-clock limit. If it passes, fewer scripts than count are
        // returned, so callers check the size.
        long end = System.currentTimeMillis() + 30000L;
        while (scripts.size() < count && System.currentTimeMillis() < end) {
            // While the looper is idle, this sleeps briefly so that other threads can post tasks.
            // Otherwise it runs one task and reads the last script evaluated.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                // Only the last evaluated script is visible. A script is kept when it differs from
                // the previous one, so two identical scripts in a row count once, and a script
                // replaced by a later one within the same task is missed.
                if (js != null && (scripts.isEmpty() || !js.equals(scripts.get(scripts.size() - 1)))) {
                    scripts.add(js);
                }
            }
        }
        return scripts;
    }

    @Test
    public void probeWithoutConfigFillsAndSendsTheLandingPagesForm() throws Exception {
        AuthService fhis2 = AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.FHIS2, app);
        AuthTestSupport.prepare(fhis2);
        FhisConfigBundle bundle = new FhisConfigBundle("Sky Wifi");
        bundle.completed = true;
        fhis2.login(bundle);

        Intent shown = AuthTestSupport.startedActivity();
        assertEquals(FHIS2ProbeActivity.class.getName(), shown.getComponent().getClassName());
        controller = Robolectric.buildActivity(FHIS2ProbeActivity.class, shown).setup();
        // count is 4: three form fields and the submit button.
        List<String> scripts = runPage(controller.get(), 4);
        // the form's user name, password and terms, then its submit button; not the plain link
        assertEquals(4, scripts.size());
        // The user name field is addressed by its name, and the probe sets it to an empty string.
        assertTrue(scripts.get(0), scripts.get(0).contains("input[name=\"username\"]") && scripts.get(0).contains("e.value=''"));
        assertTrue(scripts.get(1), scripts.get(1).contains("input[name=\"pass\"]"));
        assertTrue(scripts.get(2), scripts.get(2).contains("input[name=\"terms\"]") && scripts.get(2).contains("e.click()"));
        // The submit input has no name, so the probe addresses it by position: index 4 among the
        // page's inputs.
        assertTrue(scripts.get(3), scripts.get(3).contains("querySelectorAll('input')[4]") && scripts.get(3).contains("e.click()"));
    }

    @Test
    public void probeFailsWhenTheLandingPageShowsNothingToUseThreeTimes() throws Exception {
        List<AuthNotification> got = AuthTestSupport.record();
        AuthService fhis2 = AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.FHIS2, app);
        AuthTestSupport.prepare(fhis2);
        FhisConfigBundle bundle = new FhisConfigBundle("Sky Wifi");
        bundle.completed = true;
        fhis2.login(bundle);

        controller = Robolectric.buildActivity(FHIS2ProbeActivity.class, AuthTestSupport.startedActivity()).setup();
        WebView webView = controller.get().findViewById(R.id.webkit);
        // the first load and both reloads
        for (int i = 0; i < 3; i++) {
            // The page has a heading but no form or link to act on.
            parseHtml(webView, "<html><body><h1>Sky Wifi</h1></body></html>");
        }
        // After the third page with nothing to use, the probe must report 27515.
        assertEquals(27515, AuthTestSupport.next(got, 0, 30).getResponseCode());
    }

    @Test
    public void prpLooksUpTheAirlineThenTypesTheCredentialsIntoItsPortal() throws Exception {
        InflightPortalServer portal = new InflightPortalServer("XA", "XA100", "N100XA", "SFO", "JFK", 60);
        portal.start();
        try {
            AuthService prp = AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.PRP1, app);
            AuthTestSupport.prepare(prp);
            // The saved user name and password are the values that replace $PLACEHOLDER$ in each
            // action. un takes the user name and pwd takes the password, as the two exact scripts
            // below show.
            UserPreferences.getInstance(app).setCredentials("", "frank@standin", "", true);
            UserPreferences.getInstance(app).setPassword("secret");
            // One page, pg 1, with two actions: first the username field, then the pass field.
            String blob = "[{\"actions\":[{\"pg\":1,\"pgActions\":["
                    + "{\"action\":\"document.getElementsByName('username')[0].value='$PLACEHOLDER$';\",\"placeholder\":\"un\"},"
                    + "{\"action\":\"document.getElementsByName('pass')[0].value='$PLACEHOLDER$';\",\"placeholder\":\"pwd\"}]}]}]";
            // The auth config's airline_code is XA, the same code the portal server was started
            // with.
            PRPLoginInfo info = new PRPLoginInfo("Sky Wifi", Collections.singletonList(
                    new IpassNwRecord.PrpAuthConfig(blob, "airline_code", "XA", false)));
            info.connectionInfo = new ApiInfo();
            // The login's connection info points at the portal's /a/flight address.
            info.connectionInfo.url = portal.baseUrl() + "/a/flight";
            prp.login(info);

            Intent shown = AuthTestSupport.startedActivity();
            assertEquals(PRP1LoginActivity.class.getName(), shown.getComponent().getClassName());
            // The login activity is started with action set to login.
            assertEquals("login", shown.getStringExtra("action"));
            controller = Robolectric.buildActivity(PRP1LoginActivity.class, shown).setup();
            // count is 2, one script per action, and they are compared with the exact text after
            // substitution.
            List<String> scripts = runPage(controller.get(), 2);
            assertEquals("document.getElementsByName('username')[0].value='frank@standin';", scripts.get(0));
            assertEquals("document.getElementsByName('pass')[0].value='secret';", scripts.get(1));
        } finally {
            portal.stop();
        }
    }
}
