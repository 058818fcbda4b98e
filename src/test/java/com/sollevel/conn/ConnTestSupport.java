package com.sollevel.conn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;
import app.network2.NetworkService;

/** Shared steps of the connection part's tests. */
public final class ConnTestSupport {

    /**
     * Static helpers only.
     */
    private ConnTestSupport() {
    }

    /** Points the profile's internet check at url, expecting marker in the page. */
    public static void useAmIOnUrl(Context context, String url, String marker) throws Exception {
        // The Config instance is created before getProfilePath() is used.
        Config config = Config.getInstance(context);
        File engine = new File(Config.getProfilePath(), "Engine.xml");
        String amIOn = "<Connectivity><AmIOn><UrlList><UrlEntry Url=\"" + url + "\" ResponseSubstring=\""
                + marker + "\" UserAgent=\"conn-test\"/></UrlList></AmIOn></Connectivity>";
        // kept beside what the installed profile already holds (its network directories)
        String xml = engine.exists()
                ? new String(Files.readAllBytes(engine.toPath()), StandardCharsets.UTF_8).replace("</Engine>", amIOn + "</Engine>")
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Engine>" + amIOn + "</Engine>\n";
        // The profile directory may not exist yet on a fresh run.
        engine.getParentFile().mkdirs();
        Files.write(engine.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Reloads so the running configuration uses the new check URL.
        config.loadConfig(true, false);
    }

    /**
     * The engine that the app's start created (IPassApplication starts the SDK), after the
     * provisioning-complete event that brings up Wi-Fi management.
     */
    public static ConnectionManagerSM startEngine(Context context) throws Exception {
        final ConnectionManagerSM cm = ConnectionManagerSM.getInstance(context);
        // The engine is a shared instance, so once it is initialized the provisioning event is not
        // sent again.
        if (!cm.isInitialized()) {
            ProvisionManager.getInstance(context).sendProvisionIntent(
                    ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                    ProvisionManager.ProvisionResult.SUCCESS, true);
            // await gives up after 30 s, and that is turned into a failure here.
            if (!await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return cm.isInitialized();
                }
            })) {
                throw new AssertionError("connection management did not start");
            }
        }
        return cm;
    }

    /** The configuration the engine saved for ssid, or null. */
    public static WifiConfiguration configFor(Context context, String ssid) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // WifiConfiguration keeps a plain SSID inside double quotes.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Acts as the OS once it has joined the network the engine configured for ssid: the link
     * info, DHCP and the network-state broadcast.
     */
    public static void osJoins(Context context, String ssid) throws Exception {
        final Context ctx = context;
        final String name = ssid;
        // The config must exist because its networkId goes into the link info. await's result is
        // not checked, so a config that never appears ends in a NullPointerException below.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return configFor(ctx, name) != null;
            }
        });
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:01:01");
        shadowOf(info).setNetworkId(configFor(context, ssid).networkId);
        shadowOf(info).setRssi(-48);
        shadowOf(info).setFrequency(2412);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0a01a8c0;
        dhcp.gateway = 0x0101a8c0;
        dhcp.dns1 = 0x0101a8c0;
        dhcp.serverAddress = 0x0101a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The broadcast goes last, so receivers find the link info and DHCP already set.
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(intent);
    }

    /**
     * Acts as the system granting the Wi-Fi transport that the engine requested: only the Wi-Fi
     * requests (NetworkTransportManagerApi23's) get it, not Themis's request for mobile data.
     */
    public static void grantWifiTransport(Context context) throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final List<ConnectivityManager.NetworkCallback> wifiRequests = new CopyOnWriteArrayList<ConnectivityManager.NetworkCallback>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only one poll adds callbacks, because await stops at the first poll that finds
                // any, so none is added twice.
                for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                    // The instanceof test keeps out the mobile-data request, which stays
                    // unanswered.
                    if (callback instanceof NetworkTransportManagerApi23) {
                        wifiRequests.add(callback);
                    }
                }
                return !wifiRequests.isEmpty();
            }
        });
        for (ConnectivityManager.NetworkCallback callback : wifiRequests) {
            // Every Wi-Fi request gets the same Network.
            callback.onAvailable(ShadowNetwork.newInstance(101));
        }
    }

    /**
     * The user connects to an open directory hotspot and the OS joins it; returns the session id
     * once CONNECTED comes over Wi-Fi (a late CONNECTED of mobile data, after a disconnect, may go
     * first).
     */
    public static String connect(Context context, ConnectionManagerSM cm, final List<EnumConnectionStatus> statuses, String ssid) throws Exception {
        // Cleared so that statuses from an earlier connection cannot satisfy the waits below.
        statuses.clear();
        assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN, NetworkService.getInstance(context).getNetwork(ssid, "Open")));
        assertTrue(await(() -> statuses.contains(EnumConnectionStatus.LINK_CONNECTING)));
        osJoins(context, ssid);
        assertTrue(await(() -> statuses.contains(EnumConnectionStatus.RECEIVED_IP)));
        grantWifiTransport(context);
        // A CONNECTED counts only after LINK_CONNECTING. With [CONNECTED, LINK_CONNECTING,
        // RECEIVED_IP], lastIndexOf is 0, which is not above 1, so the wait goes on; a CONNECTED
        // at index 3 ends it.
        assertTrue(await(() -> statuses.lastIndexOf(EnumConnectionStatus.CONNECTED) > statuses.indexOf(EnumConnectionStatus.LINK_CONNECTING)));
        return cm.getCurrentSessionId();
    }

    /**
     * Acts as the OS leaving the Wi-Fi network; returns once the engine reports DISCONNECTED and the
     * network list has taken it (the hotspot's login records start over).
     */
    public static void osLeaves(final Context context, List<EnumConnectionStatus> statuses, final String ssid) throws Exception {
        WifiInfo gone = ShadowWifiInfo.newInstance();
        // The connection info shows DISCONNECTED before the broadcast, matching the network state
        // it carries.
        shadowOf(gone).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(gone);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED)));
        // statuses is not cleared here, so an earlier DISCONNECTED already in the list would end
        // this wait at once.
        assertTrue(await(() -> statuses.contains(EnumConnectionStatus.DISCONNECTED)));
        // Waits until the hotspot's login records are enabled again.
        assertTrue(await(() -> NetworkService.getInstance(context).getNetwork(ssid, "Open").hasNextEnabledAuthRecord()));
    }

    /** One access point of a Wi-Fi scan, as the radio reports it. */
    public static ScanResult scanResult(String ssid, String bssid, String capabilities, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    /** Every OMConnectionEvent status broadcast from now on, in order. */
    public static List<EnumConnectionStatus> recordStatuses() {
        // Events may be added off the test thread while the test reads, hence the copy-on-write
        // list. The subscription is never removed, so each call adds another listener.
        final List<EnumConnectionStatus> statuses = new CopyOnWriteArrayList<EnumConnectionStatus>();
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new OMEventReceiver<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                statuses.add(event.getStatus());
            }
        });
        return statuses;
    }

    /** Runs the main looper until the condition holds; false after 30 seconds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // One deadline covers the whole wait: 30 000 ms from the call.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Engine work posted to the main looper runs only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The 20 ms pause lets background threads progress between checks.
            Thread.sleep(20);
        }
        return false;
    }
}
