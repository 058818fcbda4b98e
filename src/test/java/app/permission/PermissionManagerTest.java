package app.permission;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import app.core.domain.RuntimePermissionHelper;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Test
    public void locationGrantedOnTheWifiScreenStartsTheSdksLocationUpdates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both flags are set before the activity is built, so it starts as a logged-in user past
        // onboarding.
        IPassApplication.getSharedPref().setLoggedIn(true);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);

        // the SDK asks for location through the main screen as it is created; then the Wi-Fi screen opens
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Code 100 is the SDK's own location request, made while the screen is created.
        assertEquals(100, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        // No listener yet: the SDK's request went unanswered, so updates must not start before a
        // grant.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // the user grants the Wi-Fi screen's request: the SDK takes location from that answer
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result carries the Wi-Fi screen's request code, not 100. The SDK must still act on
        // it.
        main.onRequestPermissionsResult(RuntimePermissionHelper.REQUEST_CODE,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Listener registration may follow the result asynchronously, hence the await.
        assertTrue(await(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty()));
    }
}
