package com.sollevel.osplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.location.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location plug-in that the app's start brings up (OSInitializer), fed by the platform's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest
{
    @Test
    public void locationFixBecomesEvent() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the helper registers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        OMEventRecorder recorder = new OMEventRecorder().listen(OMLocationEvent.class);
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);

        LocationHelper.getInstance(app).register(true, true);
        // simulateLocation only reaches registered listeners, so the fix is sent once one exists.
        assertTrue(ConnTestSupport.await(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 47.5 and 8.25 are exact in binary, so the parsed strings compare with a tiny tolerance.
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        shadowOf(manager).simulateLocation(fix);

        OMLocationEvent event = recorder.await(OMLocationEvent.class);
        // The event carries the coordinates as strings.
        assertEquals(47.5, Double.parseDouble(event.getLat()), 1e-9);
        assertEquals(8.25, Double.parseDouble(event.getLong()), 1e-9);
        assertEquals(LocationManager.GPS_PROVIDER, event.getProvider());
    }
}
