package com.weldezo.flow.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mazuma.wifi.R;
import com.weldezo.flow.finder.map.MapActivity;
import com.weldezo.flow.finder.map.MapFragment;

import com.sollevel.conn.ConnTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.HotspotApiServer;

/**
 * The hotspot map: clusters from the hotspot API for the visible region, and a searched address
 * moves the map and is handed back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KnownPlaces.class)
public class MapTest {
    private HotspotApiServer server;

    @Before
    public void setUp() {
        server = new HotspotApiServer("map-key");
        // Offsets from the searched address: one hotspot sits on it, and three lie 0.012 degrees
        // of latitude and 0.015 degrees of longitude away.
        double[][] spots = {{0, 0}, {0.012, 0.015}, {-0.012, -0.015}, {0.012, -0.015}};
        for (int i = 0; i < spots.length; i++) {
            server.addHotspot("Cafe-" + i, "Cafe " + i, i + " Market St", "RESTAURANT", 37.79 + spots[i][0], -122.40 + spots[i][1]);
        }
        // The pier lies 0.0187 degrees north and 0.0098 degrees west of the address, outside the
        // zoomed view that the test expects to show four pins.
        server.addHotspot("Pier-Wifi", "Pier", "Pier 39", "OTHER", 37.8087, -122.4098);
        server.start();
        System.setProperty("hotspot_api_url", server.baseUrl() + "/");
        KnownPlaces.add("1 Market St, San Francisco", 37.79, -122.40);
    }

    @After
    public void tearDown() {
        System.clearProperty("hotspot_api_url");
        KnownPlaces.clear();
        server.stop();
    }

    @Test
    public void clustersFollowTheCamera() throws Exception {
        final MapActivity activity = Robolectric.buildActivity(MapActivity.class,
                MapActivity.newIntent(RuntimeEnvironment.getApplication(), 1, null, "map-key")).setup().get();
        final MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // A one-element array lets the callback lambda hand the map back out.
        final GoogleMap[] map = new GoogleMap[1];
        assertTrue(ConnTestSupport.await(() -> {
            SupportMapFragment mapView = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
            // getMapAsync is requested only while no map has been received, so repeated polls
            // don't register a pile of callbacks.
            if (mapView != null && map[0] == null) mapView.getMapAsync(m -> map[0] = m);
            return map[0] != null && !map[0].getMarkers().isEmpty();
        }));
        // The whole world is in view: the server groups all five hotspots into one cluster.
        assertEquals(1, map[0].getMarkers().size());

        fragment.onAddressSelected("market st");
        // Zoomed in on the address, the four hotspots around it are pins of their own.
        assertTrue(ConnTestSupport.await(() -> map[0].getCameraPosition().zoom == 15 && map[0].getMarkers().size() == 4));
        // The searched address is returned in the result intent under "LOCATION_KEY" and keeps the
        // KnownPlaces latitude of 37.79.
        Address result = shadowOf(activity).getResultIntent().getParcelableExtra("LOCATION_KEY");
        assertEquals(37.79, result.getLatitude(), 1e-6);
    }
}
