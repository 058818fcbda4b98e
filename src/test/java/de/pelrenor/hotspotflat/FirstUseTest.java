package de.pelrenor.hotspotflat;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.TextView;

import com.mazuma.wifi.R;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.DataTestSupport;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.osplugin.OMEventRecorder;
import com.weldezo.flow.speedtest.service.BaseSpeedTestService;

import de.pelrenor.hotspotflat.feature.login.LoginActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;
import standin.AccountApiServer;
import standin.ActivationServicesServer;
import standin.LocalHttpServer;
import standin.ProvisioningServer;
import standin.SpeedTestServer;
import standin.ThemisServer;
import standin.WisprPortalServer;

/**
 * A new user, from the app's start with only the stand-ins: the login activates the SDK, which
 * provisions its profile; auto-connect logs in to the profile's hotspot; the speed test measures.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstUseTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the app and logs in on the screen it routes to; returns the screen that follows. */
    private static Intent logIn(String email) throws Exception {
        // Started while logged out, the main screen sends the user to the login screen. That
        // started intent is used to build the login activity.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ((TextView) login.findViewById(R.id.activateFragment_tv_email)).setText(email);
        ((TextView) login.findViewById(R.id.activateFragment_tv_password)).setText("s3cret");
        login.findViewById(R.id.activateFragment_b_activate).performClick();
        // The login screen finishing marks the end of the activation attempt. The intent it starts
        // next is the screen that follows.
        assertTrue(await(() -> login.isFinishing()));
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * One open network with the directory SSID at 2412 MHz, delivered as a scan event.
     */
    private static void scanned() {
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Collections.singletonList(
                ConnTestSupport.scanResult(ProvisioningServer.DIRECTORY_SSID, "02:00:00:00:00:09", "[ESS]", -55, 2412))));
    }

    @Test
    public void loginActivatesAndAutoConnectLogsInToTheDirectoryHotspotThenTheSpeedTestMeasures() throws Exception {
        AccountApiServer accounts = new AccountApiServer();
        ActivationServicesServer activation = new ActivationServicesServer("standin.example");
        ProvisioningServer provisioning = new ProvisioningServer();
        ThemisServer kronos = new ThemisServer();
        WisprPortalServer portal = new WisprPortalServer("ann", "hotspot-pw", "hotspot-online", WisprPortalServer.Captcha.NONE, null);
        SpeedTestServer speed = new SpeedTestServer(2 * 1024 * 1024);
        accounts.start();
        portal.start();
        speed.start();
        try {
            // Bob has an account but no activation key, which is what makes his login be refused.
            accounts.addAccount("ann@example.com", "s3cret", "ann@standin.example");
            accounts.addAccount("bob@example.com", "s3cret", "bob@standin.example");
            System.setProperty("account_api_url", accounts.baseUrl() + "/");
            // Ties ann's user name to the profile archive and to the hotspot credentials, which
            // must match the portal's "ann" and "hotspot-pw".
            activation.addKey("ann@standin.example", provisioning.baseUrl() + "/profile/files/P300-V1.zip", "ann", "hotspot-pw");
            // A null pin means this profile is provisioned without one.
            provisioning.putProfile("P300", "C7", null, 1);
            provisioning.setServer("ActivationServer", activation.baseUrl() + "/");
            provisioning.setServer("KronosServer", kronos.baseUrl() + "/");
            // The check URL and the expected "hotspot-online" reply must match what the portal was
            // created with, or the login never counts as online.
            provisioning.setAmIOn(portal.checkUrl(), "hotspot-online");
            provisioning.setSpeedTest(speed.baseUrl());
            kronos.addHotspot(ProvisioningServer.DIRECTORY_SSID, "GIS", 90, 0);
            // the server config that the SDK takes its activation server from
            DataTestSupport.useServerConfig(app, provisioning, "P300");
            IPassApplication.getSharedPref().setOnboardingCompleted(true);
            // Copy-on-write because the receiver adds entries while await reads the list from the
            // test thread.
            final List<Intent> results = new CopyOnWriteArrayList<Intent>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    results.add(intent);
                }
            }, new IntentFilter("Activation.result"));

            // a key that the activation server does not know is refused
            logIn("bob@example.com");
            // Always reads the latest result, so an earlier broadcast cannot satisfy the wait.
            assertTrue(await(() -> !results.isEmpty() && results.get(results.size() - 1).getIntExtra("result", 0) == -1));
            assertEquals("INVALID_CREDENTIALS", results.get(results.size() - 1).getStringExtra("error_msg"));
            // The logged-in flag is reset so that the next start routes to the login screen again.
            IPassApplication.getSharedPref().setLoggedIn(false);

            Intent next = logIn("ann@example.com");
            assertTrue(await(() -> results.get(results.size() - 1).getIntExtra("result", 0) == 1));
            assertEquals(2, ApplicationPrefs.getInstance(app).getAppActivatedState());
            final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

            // the hotspot stays in range (5 s); auto-connect joins it and logs in at its portal
            final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();
            final OMEventRecorder themis = new OMEventRecorder().listen(OMThemisFindAPResponseEvent.class);
            scanned();
            assertTrue(await(() -> themis.seen(OMThemisFindAPResponseEvent.class)));
            // 5.5 s exceeds the 5 s the hotspot must stay in range. The second scan shows it is
            // still there.
            Thread.sleep(5500);
            scanned();
            ConnTestSupport.osJoins(app, ProvisioningServer.DIRECTORY_SSID);
            ConnTestSupport.grantWifiTransport(app);
            // The recorded statuses go into the failure message to show how far the connection
            // got.
            assertTrue(statuses.toString(), await(() -> statuses.contains(EnumConnectionStatus.CONNECTED)));
            // An open portal shows that the portal login went through.
            assertTrue(portal.isOpen());

            main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_speed));
            assertTrue(await(() -> main.findViewById(R.id.btnStartTest) != null));
            final Button start = (Button) main.findViewById(R.id.btnStartTest);
            start.performClick();
            // Other started services are skipped until the speed test service comes up.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            while (!service.getComponent().getClassName().equals(BaseSpeedTestService.class.getName())) {
                service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
            // The service is built and started by hand here, because the test does not rely on it
            // running on its own.
            Robolectric.buildService(BaseSpeedTestService.class, service).create().startCommand(0, 1);
            // The button text returning to start_test marks the end of the measurement.
            assertTrue(await(() -> app.getString(R.string.start_test).equals(start.getText().toString())));
            assertTrue(speed.getBytesSent() > 1024 && speed.getBytesReceived() > 0);
            // A download figure starting with "0.0 " would mean nothing was measured.
            assertFalse(((TextView) main.findViewById(R.id.txtDownload).findViewById(R.id.txtSpeed)).getText().toString().startsWith("0.0 "));
        } finally {
            System.clearProperty("account_api_url");
            // All six servers are stopped and the property cleared whatever the outcome, so
            // nothing is left for the next test.
            for (LocalHttpServer server : new LocalHttpServer[] {accounts, activation, provisioning, kronos, portal, speed}) {
                server.stop();
            }
        }
    }
}
