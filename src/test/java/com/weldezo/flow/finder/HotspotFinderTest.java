/*
 * Drives the hotspot finder screen of MainActivity against a local hotspot API server seeded with
 * 25 hotspots, checking address search, paging and the airport filter. The app finds the server
 * through a system property, and the searched address is registered with the KnownPlaces shadow.
 * Setup marks the user as logged in with onboarding completed before any activity is built. Each
 * UI step is followed by ConnTestSupport.await until the list reaches the expected count, and the
 * test ends by checking that a recycled address suggestion row rebinds correctly.
 */
package com.weldezo.flow.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mazuma.wifi.R;
import com.weldezo.flow.finder.nearby.AddressAdapter;
import com.weldezo.flow.finder.nearby.NearbyHotspotsFragment;

import com.sollevel.conn.ConnTestSupport;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import standin.HotspotApiServer;

/**
 * The hotspot finder against the hotspot API stand-in: search by address, paging, filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KnownPlaces.class)
public class HotspotFinderTest {
    private HotspotApiServer server;

    @Before
    public void setUp() {
        server = new HotspotApiServer("local-hotspot-key");
        // 24 cafes along Market St, with latitudes stepping by 0.001 from 37.79 to 37.813, plus
        // one airport make 25 results, which is more than one page of 20.
        for (int i = 0; i < 24; i++) {
            server.addHotspot("Cafe-" + i, "Cafe " + i, i + " Market St", "RESTAURANT", 37.79 + i * 0.001, -122.40);
        }
        server.addHotspot("SFO-Free", "Airport", "SFO Terminal 2", "AIRPORT", 37.80, -122.401);
        server.start();
        // Read by the app to reach the API; tearDown clears it along with the registered places,
        // so no later test points at a stopped server.
        System.setProperty("hotspot_api_url", server.baseUrl() + "/");
        KnownPlaces.add("1 Market St, San Francisco", 37.79, -122.40);
        // Both flags are set before the activity is built in the test.
        IPassApplication.getSharedPref().setLoggedIn(true);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("hotspot_api_url");
        KnownPlaces.clear();
        server.stop();
    }

    @Test
    public void searchPagesAndFilters() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_finder));
        // The list view exists only once the finder fragment is attached, so the test waits for it
        // before looking the fragment up.
        assertTrue(ConnTestSupport.await(() -> main.findViewById(R.id.hotspots_list) != null));
        NearbyHotspotsFragment finder = (NearbyHotspotsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.hotspots_list);

        // The first page holds 20 of the 25 matches.
        finder.onAddressSelected("market st");
        assertTrue(ConnTestSupport.await(() -> list.getAdapter().getItemCount() == 20));

        // Scrolling to the last loaded row, index 19, brings in the next page, so all 25 hotspots
        // are listed.
        list.scrollToPosition(19);
        assertTrue(ConnTestSupport.await(() -> list.getAdapter().getItemCount() == 25));

        // The airport filter leaves only SFO-Free.
        main.findViewById(R.id.button_airport).performClick();
        assertTrue(ConnTestSupport.await(() -> list.getAdapter().getItemCount() == 1));

        // a recycled suggestion row shows and picks its current address
        AutoCompleteTextView location = (AutoCompleteTextView) main.findViewById(R.id.edit_text_location);
        AddressAdapter addresses = (AddressAdapter) location.getAdapter();
        addresses.setAddresses(Arrays.asList("1 Market St", "2 Mission St"));
        FrameLayout parent = new FrameLayout(main);
        // The row built for position 0 is passed back as convertView for position 1, so the
        // adapter has to rebind both the text and the click target instead of keeping the first
        // address.
        View row = addresses.getView(1, addresses.getView(0, null, parent), parent);
        TextView address = (TextView) row.findViewById(R.id.text_view_address);
        assertEquals("2 Mission St", address.getText().toString());
        address.performClick();
        assertEquals("2 Mission St", location.getText().toString());
    }
}
