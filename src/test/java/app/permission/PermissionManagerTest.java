package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Test
    public void asksTheHostForLocationAndPassesOnItsAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionManager manager = PermissionManager.getInstance(app);
        final List<PermissionRequest> requests = new ArrayList<PermissionRequest>();

        // the host registers; without the location permission it is asked for it at once
        manager.setPermissionRequestCallback(new PermissionRequestListener() {
            @Override
            public void onPermissionRequest(PermissionRequest request, PermissionObserver observer) {
                requests.add(request);
            }
        });
        assertEquals(1, requests.size());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, requests.get(0).getPermissions());
        assertEquals(100, requests.get(0).getRequestCode());
        assertFalse(manager.checkPermissions(2, 0));
        assertEquals(2, requests.size());

        // once granted, the answer handed back by the host starts the location updates and no more asking
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(manager.checkPermissions(2, 0));
        assertEquals(2, requests.size());
    }
}
