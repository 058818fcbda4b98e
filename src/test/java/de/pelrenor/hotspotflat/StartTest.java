package de.pelrenor.hotspotflat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

    /**
     * Each call builds a new MainActivity, so the route follows the settings as they are at that
     * moment. getNextStartedActivity removes the intent it returns and gives null when nothing was
     * started.
     */
    private Intent launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** Prints what the screen shows (README's start command): each view with its id and text. */
    private static void print(View v, String indent) {
        // Views with no id print no id part. The others print their resource entry name, not the
        // number.
        String id = v.getId() == View.NO_ID ? "" : " @" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Only visible views that have an id or text are printed. The children of a hidden group
        // are still walked, because the recursion below sits outside this check.
        if (v.getVisibility() == View.VISIBLE && (!id.isEmpty() || !text.isEmpty())) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void launcherRoutesToLoginThenOnboardingThenScreens() {
        // This checks that Robolectric runs the manifest's application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof IPassApplication);

        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        print(login.getWindow().getDecorView(), "");
        assertNotNull(login.findViewById(R.id.fragmentContainer));
        assertTrue(login.findViewById(R.id.activateFragment_tv_email) instanceof TextView);
        assertTrue(login.findViewById(R.id.activateFragment_tv_password) instanceof TextView);
        assertTrue(login.findViewById(R.id.activateFragment_b_activate) instanceof Button);
        assertNotNull(login.findViewById(R.id.forgot_password));

        // Logged in but onboarding not completed: the launcher goes on to onboarding.
        IPassApplication.getSharedPref().setLoggedIn(true);
        assertEquals(OnBoardingActivity.class.getName(), launch().getComponent().getClassName());

        // With both flags set, MainActivity stays and shows the network list.
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(main.get().findViewById(R.id.fragmentHome_lv_networks));
    }
}
