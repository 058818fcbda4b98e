package com.sollevel.conn.util.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.data.Config;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.InflightPolicyManager;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;
import standin.InflightPortalServer;

@RunWith(RobolectricTestRunner.class)
public class InflightCheckTest {

    /**
     * Builds one API entry of the policy XML. Every entry uses a 3000 ms retry interval and the
     * same user agent.
     */
    private static String api(String category, String url) {
        return "<API category=\"" + category + "\" retryInterval=\"3000\"><UrlEntry url=\"" + url
                + "\" useragent=\"conn-test\"/></API>";
    }

    @Test
    public void checksServiceAndReadsFlightFromBothPortalKinds() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The tail number and arrival airport given here are what the flight checks below assert.
        InflightPortalServer portal = new InflightPortalServer("UA", "UA925", "N2749U", "SFO", "LHR", 30);
        portal.start();
        try {
            String base = portal.baseUrl();
            // Config is created before getProfilePath is used to place the policy file.
            Config.getInstance(context);
            // InflightPolicyManager.initialize reads this file from the profile folder, so it must
            // be written first.
            try (FileOutputStream out = new FileOutputStream(new File(Config.getProfilePath(), "GlobalCMPolicy.xml"))) {
                // SkyWifi supports GC and FLT1. Each service gets its own URLs, under /a for GC
                // and /b for FLT1.
                out.write(("<CMPolicy version=\"7\"><InflightPolicyV2><Networks><Network ssid=\"SkyWifi\">"
                        + "<SupportedServices><Service>GC</Service><Service>FLT1</Service></SupportedServices>"
                        + "</Network></Networks><AuthServices>"
                        + "<Service authMethod=\"GC\">" + api("ServiceStatus", base + "/a/status")
                        + api("ArchCheckURL", base + "/a/arch") + api("FlightInformation", base + "/a/flight") + "</Service>"
                        + "<Service authMethod=\"FLT1\">" + api("PortalStatus", base + "/b/portal")
                        + api("ServiceStatus", base + "/b/internet") + api("FlightInformation", base + "/b/flight") + "</Service>"
                        + "</AuthServices></InflightPolicyV2></CMPolicy>").getBytes(StandardCharsets.UTF_8));
            }
            InflightPolicyManager policy = new InflightPolicyManager();
            policy.initialize(context);
            List<AuthService> services = policy.getAuthServices("SkyWifi");
            // There is one AuthService per supported service, in policy order. services.get(1)
            // below relies on FLT1 coming second.
            assertEquals(2, services.size());

            // These collections are filled from callback and event threads while the test polls
            // them.
            final List<FlightInfo> flights = new CopyOnWriteArrayList<FlightInfo>();
            EventCenter.getInstance().subscribe(FlightInfoAvailableEvent.class, new OMEventReceiver<FlightInfoAvailableEvent>() {
                @Override
                public void onEvent(FlightInfoAvailableEvent event) {
                    flights.add(event.getFlightInfo());
                }
            });
            final Map<String, String> results = new ConcurrentHashMap<String, String>();
            for (final AuthService service : services) {
                // The access type derived from the auth method picks which implementation is
                // built.
                InflightService check = InflightServiceFactory.createInflightServiceInstance(
                        NetworkUtil.getAccessType(service.authMethod), service, context);
                check.setServiceStatusCallback(new InflightService.ServiceStatusCallback() {
                    @Override
                    public void onArchitectureStatus(InflightArchitecture archVersion) {
                        results.put(service.authMethod, "arch " + archVersion);
                    }

                    @Override
                    public void onParseException() {
                        results.put(service.authMethod, "parse error");
                    }

                    @Override
                    public void onServiceStatus(InflightCheckResult serviceStatus, int statusCode, int retry) {
                        results.put(service.authMethod, serviceStatus + " " + statusCode + " " + retry);
                    }
                });
                // Both calls return before any result arrives. The await below waits for one
                // status and one flight per service.
                check.checkInflightStatus();
                check.getFlightInformation();
            }
            assertTrue(ConnTestSupport.await(() -> results.size() == 2 && flights.size() == 2));
            // the service is up: the new architecture for GC, SUCCESS (and the server's retry) for FLT1
            assertEquals("arch NEW", results.get("GC"));
            assertEquals("SUCCESS -1 3000", results.get("FLT1"));
            // Each portal kind gives its own flight info type, and both must carry the portal's
            // flight.
            for (FlightInfo flight : flights) {
                if (flight instanceof AirlineFlightInfo) {
                    assertEquals("N2749U", ((AirlineFlightInfo) flight).getTailNumber());
                } else {
                    assertEquals("LHR", ((UnitedFlightInfo) flight).getArrivalIATA());
                }
            }

            // with the service down the FLT1 check reports failure code 129
            portal.setServiceUp(false);
            // Cleared so the await below sees only the new FLT1 result.
            results.clear();
            // A fresh instance with its own callback. services.get(1) is the FLT1 service.
            InflightService united = InflightServiceFactory.createInflightServiceInstance(
                    NetworkUtil.getAccessType("FLT1"), services.get(1), context);
            united.setServiceStatusCallback(new InflightService.ServiceStatusCallback() {
                @Override
                public void onArchitectureStatus(InflightArchitecture archVersion) {
                }

                @Override
                public void onParseException() {
                }

                @Override
                public void onServiceStatus(InflightCheckResult serviceStatus, int statusCode, int retry) {
                    // Only status and code are kept here; the retry value is not checked.
                    results.put("FLT1", serviceStatus + " " + statusCode);
                }
            });
            united.checkInflightStatus();
            assertTrue(ConnTestSupport.await(() -> results.containsKey("FLT1")));
            assertEquals("FAILURE 129", results.get("FLT1"));
        } finally {
            portal.stop();
        }
    }
}
