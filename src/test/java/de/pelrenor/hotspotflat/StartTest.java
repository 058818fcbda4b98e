package de.pelrenor.hotspotflat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.feature.login.LoginActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.feature.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher routes by the login and onboarding state, and the login screen shows
 * the email form.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    @Test
    public void launcherRoutesToLoginThenOnboardingThenScreens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IPassApplication);

        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.fragmentContainer));
        assertTrue(login.findViewById(R.id.activateFragment_tv_email) instanceof TextView);
        assertTrue(login.findViewById(R.id.activateFragment_tv_password) instanceof TextView);
        assertTrue(login.findViewById(R.id.activateFragment_b_activate) instanceof Button);
        assertNotNull(login.findViewById(R.id.forgot_password));

        IPassApplication.getSharedPref().setLoggedIn(true);
        assertEquals(OnBoardingActivity.class.getName(), launch().getComponent().getClassName());

        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(main.get().findViewById(R.id.fragmentHome_lv_networks));
    }
}
