package com.fendatro.smartconnect.network;

import android.content.Context;

import app.event.EventCenter;
import app.network2.NetworkService;

import com.fendatro.smartconnect.SMCException;
import com.sollevel.conn.Connection;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.location.geofence.GeofenceTransitionType;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;
import com.sollevel.receiver.OMEventReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the basic POI based logic.
 * - geofence table represents locations reported by geofence entry events,
 *   keyed by SSID. Exit events remove them again.
 * - candidate list is the subset of scanned networks that are in the geofence table.
 *
 * An entry to the geofence table will result in a disconnect of an auto-connected
 * network that is not geofenced.
 */

public class PoiNetworkHandler {
    private final Context context;
    /**
     * Use to check state of geofence table in a thread safe manner.
     */
    private static final Object mapLock = new Object();
    private HashMap<String, WifiPoiItem> geofences;
    private DelayedConnectTask delayedTask;

    /**
     * Should be acquired when dealing with any one of the timer methods
     */
    private final Object timerLock = new Object();
    private Timer timer;

    private ConnectionController connectionManager;
    private AutoConnectProcessor policy;

    /**
     * Represents a mapping between a visible wifi network and an endpoint in the geofence table
     */
    private class PoiCandidate {
        private final WiFiNetwork wifiNetwork;
        private final WifiPoiItem geofence;

        private PoiCandidate(WiFiNetwork network, WifiPoiItem poi) {
            wifiNetwork = network;
            geofence = poi;
        }
    }

    /**
     * Comparator class used to order the candidate list by weight, then by signal level
     */
    private class WeightComparator implements Comparator<PoiCandidate> {
        @Override
        public int compare(PoiCandidate lhs, PoiCandidate rhs) {
            if (lhs.geofence.getWeight() < rhs.geofence.getWeight()) {
                return -1;
            } else if (lhs.geofence.getWeight() > rhs.geofence.getWeight()) {
                return 1;
            }

            if (lhs.wifiNetwork != null && rhs.wifiNetwork != null) {
                if (lhs.wifiNetwork.getSignalLevel() < rhs.wifiNetwork.getSignalLevel()) {
                    return -1;
                } else if (lhs.wifiNetwork.getSignalLevel() > rhs.wifiNetwork.getSignalLevel()) {
                    return 1;
                }
            }
            else if (lhs.wifiNetwork != null) {
                return 1;
            }
            else {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Task that attempts to connect to the given network on timer expiry.
     */
    private class DelayedConnectTask extends TimerTask {
        private final WiFiNetwork network;
        private boolean active = true;

        DelayedConnectTask(WiFiNetwork network) {
            this.network = network;
        }

        WiFiNetwork getNetwork() {
            return network;
        }

        boolean isActive() {
            return active;
        }

        @Override
        public void run() {
            if (network != null) {
                ConnectionLog.i("AutoConnectMgr.DelayTimerTask", "Timed out! Attempting connection to ",
                        network.getSSID());
                NetworkService service = NetworkService.getInstance(context);
                // The network is fetched again by SSID and security at expiry, because the saved
                // object may be five minutes stale. If the network is no longer found, no
                // connection is attempted.
                WiFiNetwork newNetwork = service
                        .fetchNetwork(network.getSSID(), network.getSecurity());
                if (newNetwork != null) {
                    tryConnectPriority(newNetwork);
                }
            }
            // The task marks itself inactive after running, so a later startDelayTimer for the
            // same SSID can schedule again.
            active = false;
        }
    }

    /**
     * Processor for geofence entry/exit events
     */
    private class GeofenceEventReceiver extends OMEventReceiver<OMPoiGeofenceEvent> {

        @Override
        public void onEvent(OMPoiGeofenceEvent event) {
            if (event.getTransitionType() == GeofenceTransitionType.ENTRY) {
                addGeofences(event.getPoiItems());
                // Entering a geofence drops an auto-connected network whose SSID is not geofenced,
                // so a geofenced network can be picked instead.
                disconnectStaleNetwork();
            } else if (event.getTransitionType() == GeofenceTransitionType.EXIT) {
                removeGeofences(event.getPoiItems());
            }
            // The geofences map is read here outside mapLock.
            ConnectionLog.i("SMCPOIHandler", "Priority List ",
                    geofences.values().toString());
        }

        private void addGeofences(List<WifiPoiItem> poiList) {
            synchronized (mapLock) {
                for (WifiPoiItem poi : poiList) {

                    // The SSID key keeps one item per SSID; a newer entry event replaces the older
                    // item.
                    if (geofences.containsKey(poi.getSsid())) {
                        geofences.remove(poi.getSsid());
                    }
                    geofences.put(poi.getSsid(), poi);
                }
            }
        }

        private void removeGeofences(List<WifiPoiItem> poiList) {
            synchronized (mapLock) {
                for (WifiPoiItem poi : poiList) {
                    if (geofences.containsKey(poi.getSsid())) {
                        geofences.remove(poi.getSsid());
                    }
                }
            }
        }

    }

    private GeofenceEventReceiver receiver;

    /**
     * POI Handler constructor
     *
     * @param context the android context
     */
    PoiNetworkHandler(Context context, ConnectionController connMgr, AutoConnectProcessor policyMgr) {
        geofences = new HashMap<>();
        this.context = context;
        connectionManager = connMgr;
        policy = policyMgr;
        receiver = new GeofenceEventReceiver();
        EventCenter.getInstance().subscribe(OMPoiGeofenceEvent.class, receiver);
    }
    /**
     * Method to find SSID match for geofence in broadcast visible networks
     * @param broadcast visible networks as they arrived in the broadcast
     * @param ssid geofence whose SSID is looked up in the broadcast set
     * @return the matching WiFiNetwork record, if it exists
     */
    private WiFiNetwork findMatchingNetwork(List<WiFiNetwork> broadcast, WifiPoiItem ssid) {
        if (broadcast != null) {
            for (WiFiNetwork network : broadcast) {
                if (network.isSsidSame(ssid.getSsid())) {
                    return network;
                }
            }
        }
        return null;
    }

    private WifiPoiItem getGeofence(String ssid) {
        synchronized (mapLock) {
            return geofences.get(ssid);
        }
    }

    private void broadcastPoiUpdate(WifiPoiItem item) {
        OMPoiUpdateEvent event = new OMPoiUpdateEvent(item);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Announces the geofence of a network whose connection failed; a network that is not a
     * geofenced Wi-Fi network announces nothing.
     */
    void broadcastPoiUpdate(Connection network) {
        if (network instanceof WiFiNetwork) {
            WifiPoiItem item = getGeofence(((WiFiNetwork) network).getSSID());
            if (item != null) {
                broadcastPoiUpdate(item);
            }
        }
    }

    /**
     * Processor for attempting connections to known POI.
     *
     * @param wiFiNetwork name of network under consideration.
     * @return status of connection attempt.
     */
    private boolean tryConnectPriority(WiFiNetwork wiFiNetwork) {
        boolean ok = false;
        Network active = connectionManager.getActiveNetwork();

        /*  Check for saved network configuration.
         *  If there is none, announce the geofence and remove it from the table.
         */
        if (!connectionManager.hasSavedWifiConfigurations(wiFiNetwork.getSSID(), wiFiNetwork.getSecurity())) {
            broadcastPoiUpdate(getGeofence(wiFiNetwork.getSSID()));
            removeGeofence(wiFiNetwork.getSSID());
            return false;
        }

        /* Attempt connection when the active wifi network is not geofenced, or when the
         * candidate is a secured network with a saved configuration.
         */
        if (connectionManager.createHandler() && wiFiNetwork != null
                && active != null && active instanceof WifiNetwork
                && policy.isNetworkAllowed(wiFiNetwork)
                && connectionManager.releaseHandler() != EnumConnectionMode.USER_CONN
                && (!hasGeofence(((WifiNetwork)active).getSsid())
                       || (wiFiNetwork.isSecured()
                    && connectionManager.hasSavedWifiConfigurations(wiFiNetwork.getSSID(), wiFiNetwork.getSecurity())))

                ) {
            ok = true;
        }
        if (ok) {
                ConnectionLog.i("SMCPOIHandler", "Priority network : ",
                        wiFiNetwork.toString());
            ok = connectionManager.startConnection(EnumConnectionMode.AUTO_CONN, wiFiNetwork);
        }
        return ok;
    }

    /**
     * Helper method to find matching POI item to connect to.
     *
     * @param wiFiNetworkList list of currently visible networks as advertized in beacons.
     */
    private WiFiNetwork selectBestNetwork(List<WiFiNetwork> wiFiNetworkList) {
        WiFiNetwork best = null;
        PoiCandidate next = null;
        synchronized (mapLock) {
            List<PoiCandidate> candidates = new ArrayList<>();

            // An empty table means there is nothing to match against the scan, so no candidate
            // list is built.
            if (geofences == null || geofences.size() <= 0) return null;

            for (WifiPoiItem wifiPoi : geofences.values()) {
                WiFiNetwork wifiNet = null;
                wifiNet = findMatchingNetwork(wiFiNetworkList, wifiPoi);
                if (wifiNet != null) {
                    candidates.add(new PoiCandidate(wifiNet, wifiPoi));
                }
            }

            // Sorting ascending by weight and then signal and reversing puts the heaviest geofence
            // first, with the strongest signal breaking ties.
            Collections.sort(candidates, new WeightComparator());
            Collections.reverse(candidates);

            if (candidates.size() > 0) {
                if (candidates.get(0) != null && candidates.get(0).wifiNetwork != null) {
                    best = candidates.get(0).wifiNetwork;
                }
                else {
                    for (int i = 1; i < candidates.size(); i++) {
                        if (candidates.get(i) != null) {
                            next = candidates.get(i);
                            break;
                        }
                    }
                    if (next != null && policy.isNetworkAllowed(next.wifiNetwork)) {
                        startDelayTimer(next.wifiNetwork);
                    }
                }
            }
        }
        return best;
    }

    private void startDelayTimer(WiFiNetwork network) {
        // Scheduling the same SSID again while its task is still pending keeps the original
        // deadline instead of restarting the five minutes.
        if (delayedTask != null && delayedTask.isActive()
                && delayedTask.getNetwork().isSsidSame(network.getSSID())){
            return;
        }
        cancelTimer();
        synchronized (timerLock) {
            timer = new Timer();
            delayedTask = new DelayedConnectTask(network);
            ConnectionLog.i("SMCPOIHandler",
                    "Starting timer for ", network.getSSID());
            // The delay is 5 min = 5 * 60 * 1000 = 300000 ms. Each call creates a new Timer
            // because a cancelled Timer cannot be reused.
            timer.schedule(delayedTask, 5L * 60L * 1000L);
        }
    }
    /**
     * Cancels the pending delayed connection timer, if any.
     */
    void cancelTimer() {
        synchronized (timerLock) {
            if (timer != null) {
                ConnectionLog.i("SMCPOIHandler", "Resetting timer");
                // Clearing delayedTask lets startDelayTimer's duplicate check pass, so the next
                // call schedules a fresh task.
                delayedTask = null;
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }


    /**
     * Logic to determine best POI among the scanned networks.
     *
     * @param wiFiNetworks list of networks seen by platform in initial scan.
     * @return status of connection attempt.
     */
    int selectNetwork(List<WiFiNetwork> wiFiNetworks) {
        // Result codes: -1 means a connection was started, 2 means geofences exist but no visible
        // network was chosen, and 0 means anything else, including a failed attempt.
        synchronized (this) {
            WiFiNetwork wifiNet = selectBestNetwork(wiFiNetworks);
            if (wifiNet != null) {
                if (!tryConnectPriority(wifiNet)) {
                    return 0;
                }
                return -1;
            } else if (hasGeofences()) {
                return 2;
            }
            return 0;
        }
    }

    /* Disconnect current auto-connected network, if it is not geofenced */
    private void disconnectStaleNetwork() {
        Network activeNet = connectionManager.getActiveNetwork();

        // Only an AUTO_CONN Wi-Fi connection is disconnected. User connections and mobile networks
        // are left as they are.
        if (activeNet instanceof WifiNetwork && connectionManager.createHandler()
                && (!hasGeofence(((WifiNetwork)activeNet).getSsid()))
                && connectionManager.releaseHandler() == EnumConnectionMode.AUTO_CONN) {

            try {
                // A failure to disconnect is logged and swallowed, so the geofence update still
                // completes.
                connectionManager.disconnect(true, 20);
            } catch (SMCException smc) {
                ConnectionLog.e("SMCPOIHandler", "Exception ", smc.toString());
            }
        }
    }

    /**
     * Removes the geofence for the given SSID, if present.
     * @param ssid name of the geofence to delete
     */

    private void removeGeofence(String ssid) {
        synchronized (mapLock) {
            if (geofences.containsKey(ssid)) {
                geofences.remove(ssid);
            }
        }
    }

    private boolean hasGeofence(String ssid) {
        synchronized (mapLock) {
            return geofences.containsKey(ssid);
        }
    }

    /**
     * This reads the map size without taking mapLock.
     */
    private boolean hasGeofences() {
        return (geofences != null && geofences.size() > 0);
    }

    /**
     * Increment connect attempt count if there is a geofence.
     * @param connection the connection being attempted.
     */
    void recordAttempt(Connection connection) {
        // Attempts are counted only for Wi-Fi connections whose SSID is currently geofenced.
        synchronized (mapLock) {
            if (connection instanceof WiFiNetwork) {
                WiFiNetwork wiFiNetwork = (WiFiNetwork) connection;
                if (geofences.containsKey(wiFiNetwork.getSSID())) {
                    geofences.get(wiFiNetwork.getSSID()).incrementAttempts();
                }
            }
        }
    }

    /**
     * After unsubscribing, entry and exit events stop updating the table until a new handler is
     * built.
     */
    public void onSuspendState() {
        EventCenter.getInstance().unsubscribe(receiver);
    }
}
