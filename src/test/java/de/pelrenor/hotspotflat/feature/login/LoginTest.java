package de.pelrenor.hotspotflat.feature.login;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.mazuma.wifi.R;
import com.sollevel.data.UserPreferences;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.feature.onboarding.OnBoardingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AccountApiServer;

/**
 * Logging in against the account API stand-in: by email and password, and by the emailed link.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AccountApiServer server;

    @Before
    public void startServer() {
        // The in-memory store outlives one test's application on the JVM.
        IPassApplication.getDataManager().clear();
        server = new AccountApiServer();
        server.addAccount("ann@example.com", "s3cret", "ann@standin.example");
        server.start();
        // Set before any activity is built so that login requests reach this server. System
        // properties are JVM-wide, so stopServer clears it.
        System.setProperty("account_api_url", server.baseUrl() + "/");
    }

    @After
    public void stopServer() {
        // Cleared first so that no later test on the JVM sees the URL of a stopped server.
        System.clearProperty("account_api_url");
        server.stop();
    }

    /**
     * This fills both fields and taps activate. The request runs asynchronously, so callers await
     * its result.
     */
    private void submit(final LoginActivity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.activateFragment_tv_email)).setText(email);
        ((TextView) activity.findViewById(R.id.activateFragment_tv_password)).setText(password);
        activity.findViewById(R.id.activateFragment_b_activate).performClick();
    }

    @Test
    public void emailLoginChecksFieldsAndCredentialsThenOpensOnboarding() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final IPassApplication app = (IPassApplication) RuntimeEnvironment.getApplication();

        submit(activity, "ann@example.com", "");
        // This is checked without awaiting, so the empty password is rejected before any request.
        // The message is formatted with the app name.
        assertEquals(app.getString(R.string.required_field, app.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());

        await(() -> true);
        submit(activity, "ann@example.com", "wrong");
        // The server's rejection text shows as a toast. Nothing is stored: not the logged-in flag
        // and not the user.
        assertTrue(await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(IPassApplication.getSharedPref().isLoggedIn());
        assertNull(IPassApplication.getDataManager().getCurrentUser());

        submit(activity, "ann@example.com", "s3cret");
        // Onboarding is not marked completed here, so a successful login finishes this screen and
        // opens OnBoardingActivity.
        assertTrue(await(() -> activity.isFinishing()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(IPassApplication.getSharedPref().isLoggedIn());
        // The key is the third argument given to addAccount.
        assertEquals("ann@standin.example", IPassApplication.getSharedPref().getLoggedUserIpassKey());
        assertEquals("ann@example.com", IPassApplication.getDataManager().getCurrentUser().getEmail());
        // Logging in also switches auto-connect on.
        assertTrue(UserPreferences.getInstance(app).isAutoconnect());
    }

    @Test
    public void emailLinkLogsInOnceAndFallsBackToEmailForm() throws Exception {
        // Marked completed so that the link login goes straight to MainActivity.
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        // The app was opened from the emailed login link.
        Intent link = LoginActivity.newIntent(RuntimeEnvironment.getApplication())
                .setData(android.net.Uri.parse("hotspotflat://login?userReferenceKey=" + server.issueLoginLink("ann@example.com")));
        // Setup alone performs the login from the intent data. No form is submitted.
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, link).setup().get();

        assertTrue(await(() -> activity.isFinishing()));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(IPassApplication.getSharedPref().isLoggedIn());

        // The link works once: a second start with it shows the email form again.
        IPassApplication.getSharedPref().setLoggedIn(false);
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertTrue(await(() -> again.findViewById(R.id.activateFragment_tv_activateByEmailSuggest).isShown()));
        again.findViewById(R.id.activateFragment_tv_activateByEmailSuggest).performClick();
        assertTrue(await(() -> again.findViewById(R.id.activateFragment_tv_email) != null));
        // The used link leaves no stored user reference key.
        assertNull(IPassApplication.getSharedPref().getUserReferenceKey());
    }
}
