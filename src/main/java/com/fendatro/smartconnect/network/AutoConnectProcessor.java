/*
 * Subscribes to available-network, connection-progress, WiFi-state, screen, probe-start and
 * preference-profile events and turns them into autoconnect decisions handed to the connection
 * controller and a NetworkSelector. A scan-completed event passes a fixed chain of gates before
 * the selector may pick a network: the availability callback, started state, the POI handler,
 * connecting state, the autoconnect config flag and the suspend window. Each gate that stops the
 * scan broadcasts a no-connect reason. The progress receiver writes shared state (suspendUntil,
 * ipPending, disableCredentialNetworks) that the scan path and isNetworkAllowed read. Selection
 * only happens between start() and stop(), while the selector field is non-null.
 */
package com.fendatro.smartconnect.network;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileProvider;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.status.FailoverErrors;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMThemisProbeStarted;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.CredentialUtil;
import com.sollevel.util.Logger;

import app.event.EventCenter;
import app.event.EventManager;
import app.event.SimpleEvent;
import app.event.TypedListener;
import app.network2.NetworkCollection;

import com.mazuma.wifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for network, connection and device events and drives the automatic
 * network selection and connection.
 */
class AutoConnectProcessor {
    private static final String TAG = "SMCNetworkProcessor";
    private final Context context;
    // Link to CC
    private final ConnectionController connectionController;
    // Network list from the last scan
    private NetworkCollection networkList;
    // Connection and network selection logic
    private NetworkSelector autoConnect;
    /**
     * Set from each WiFi state event; an event with no payload counts as enabled.
     */
    private boolean wifiEnabled;
    /**
     * True until RECEIVED_IP arrives for a connection. A DISCONNECTED event leads to a suspension
     * only when this is false. Failures, disconnecting and a probe start set it back to true.
     */
    private boolean ipPending = true;
    private TypedListener<SimpleEvent> accountListener;
    /**
     * Active profile read by loadPreferenceProfile and passed to the selector on each scan. It
     * stays null if there is no provider or no active profile.
     */
    private ISMCPreferenceProfile preferenceProfile;
    // Interval in ms autoconnect stays suspended after a user disconnect
    private final long userSuspendInterval;

    private NetworksAvailableReceiver networksReceiver;
    private ConnectionProgressReceiver connectionProgressReceiver;

    private ThemisProbeReceiver themisProbeReceiver;

    private WiFiStateReceiver wifiStateReceiver;

    private ScreenEventReceiver screenEventReceiver;

    private ScreenStateListener screenStateListener;

    private PreferenceProfileReceiver profileChangeReceiver;

    /**
     * Created only when the loaded profile enables WiFi POI. stop() clears it.
     */
    private PoiNetworkHandler poiDetector;

    // Callback notified with the available WiFi networks
    private ConnectionController.AvailableNetworksCallback availabilityListener;

    /**
     * Set after a login failure with status 17100, reported directly or inside the failover
     * errors, when credentials are not auto-assigned. The selector gets it on each scan. An
     * account change or a successful username/password login clears it.
     */
    private boolean disableCredentialNetworks = false;

    /**
     * Absolute time in epoch ms before which autoconnect is suspended. Starting at the current
     * time means autoconnect begins unsuspended.
     */
    private long suspendUntil = System.currentTimeMillis();
    /**
     * Shorter suspension, in ms, applied when a network with a saved configuration loses
     * association.
     */
    private final long disconnectLagInterval;

    /**
     * @param context    context
     * @param controller connection control to talk back to CC.
     */
    AutoConnectProcessor(Context context, ConnectionController controller) {
        this.context = context;
        this.connectionController = controller;
        // The resource values are seconds, and multiplying by 1000 gives ms, e.g. 30 becomes
        // 30000.
        this.userSuspendInterval = context.getResources().getInteger(R.integer.autoconnect_user_suspend_interval) * 1000;
        this.disconnectLagInterval = this.context.getResources().getInteger(R.integer.autoconnect_disconnect_lag_interval) * 1000;

        networksReceiver = new NetworksAvailableReceiver();
        connectionProgressReceiver = new ConnectionProgressReceiver();
        themisProbeReceiver = new ThemisProbeReceiver();
        wifiStateReceiver = new WiFiStateReceiver();
        screenEventReceiver = new ScreenEventReceiver();
        screenStateListener = new ScreenStateListener();
        profileChangeReceiver = new PreferenceProfileReceiver();
        availabilityListener = null;

        // Subscribe for SMC notifications
        subscribeAccountChanges();
        // Receivers are subscribed here, so scan results arrive even before start(). Until then
        // the scan path reports reason 15, because the selector is still null.
        EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, networksReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateReceiver);
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventReceiver);
        EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, themisProbeReceiver);
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, profileChangeReceiver);
    }

    /**
     * Suspends autoconnect for the specified interval
     *
     * @param time to suspend autoconnect for, in ms
     */
    private void suspendFor(long time) {
        // Stores a deadline rather than a flag. A time of 0 sets the deadline to now, which ends
        // any suspension at once because the checks compare with >= and <.
        suspendUntil = System.currentTimeMillis() + time;
    }

    /**
     * Retries the connection when the active WiFi network is in the assessment update
     * and has usable credentials.
     */
    private void processAssessment(OMAvailableNetworksEvent event) {
        ConnectionState state = connectionController.getConnectionState();

        Network cxNetwork = connectionController.getActiveNetwork();

        // A retry happens only while the controller reports status code 107 and the active network
        // is WiFi. Otherwise the assessment is ignored and networkList keeps its previous value.
        if (state.getConnectionStatusCode() == 107 &&
                cxNetwork != null && cxNetwork instanceof WifiNetwork) {

            networkList = event.getNetworkList();
            WifiNetwork cxWiFiNetwork = (WifiNetwork) cxNetwork;
            // Finds the active network in the assessed list by SSID and security; with no match
            // there is no retry.
            WiFiNetwork network = networkList.getNetwork(cxWiFiNetwork.getSsid(), cxWiFiNetwork.getSecurity());
            if (network == null) {
                return;
            }
            ConnectionManagerSM cmSm = ConnectionManagerSM.getInstance(context);
            Credentials credentials = cmSm.getCredentials(network);

            // An empty probe response, or credentials that are required but unusable, ends the
            // method without a retry.
            if (network.hasEmptyThemisNetworksResponse() || !hasUsableCredentials(network, credentials)) {
                return;
            }
            // Retries in the same connection mode as the current state.
            connectionController.retryConnection(state.getConnectionMode());
        }
    }

    /**
     * Networks that do not need a username and password always pass. Otherwise the credentials
     * must be set, or must come from the API.
     */
    private boolean hasUsableCredentials(WiFiNetwork network, Credentials credentials) {
        if (network.requiresUsernamePassword()) {
            boolean areCredsSet = CredentialUtil.areCredentialsSet(context, credentials);
            if (areCredsSet || credentials.isCredentialsFromAPI()) {
                return true;
            }
            Logger.d("SMCNetworkProcessor", "Will not proceed to login as credentials are missing");
            return false;
        }
        return true;
    }

    /**
     * Only the enabled state acts. It drops the selector's cached network info and lifts any
     * suspension. A disabled state changes nothing here.
     */
    private void handleWifiState(boolean isWifiEnabled) {
        if (isWifiEnabled) {
            if (autoConnect != null) {
                autoConnect.clearNetworkInfoCache();
            }
            setSuspended(false);
        }
    }

    /**
     * Reloads the active profile. It applies the motion flag when motion tracking is on and builds
     * a new POI handler when WiFi POI is on. An SMCException is logged, and fields already set
     * keep their values. A profile with POI off keeps any existing handler.
     */
    private void loadPreferenceProfile() {
        try {
            PreferenceProfileProvider profileProvider = SolleVel.getSMCPreferenceProfileManager();
            if (profileProvider != null) {
                this.preferenceProfile = profileProvider.getActive();
                if (preferenceProfile != null) {
                    if (this.preferenceProfile.getIsMotionTrackingEnabled()) {
                        ActivityDetectionUtil.setMovingConfigFlag(this.preferenceProfile.getMotionFlag());
                    }
                    if (this.preferenceProfile.getIsWiFiPOIEnable()) {
                        poiDetector = new PoiNetworkHandler(context, connectionController, this);
                    }
                }
            }
        } catch (SMCException smce) {
            Logger.e(TAG, "Exception in PreferenceProfileChangeReceiver" + smce.toString());
        }
    }

    /**
     * subscribe to any changes in the account
     */
    private void subscribeAccountChanges() {
        // Any account event re-enables credential-based networks and, while started, has the
        // selector refresh its credential state.
        accountListener = new TypedListener<SimpleEvent>(SimpleEvent.class) {
            @Override
            public void onEvent(SimpleEvent e) {
                ConnectionLog.i(TAG, "account changed");
                disableCredentialNetworks = false;

                if (autoConnect != null) {
                    autoConnect.refreshCredentialsState();
                }
            }
        };
        EventManager.getInstance().attachListener(accountListener);
    }

    /**
     * @return the calculated network list
     */
    NetworkCollection getNetworkList() {
        return networkList;
    }

    /**
     * Suspend or resume the autoconnect depending on the value of suspend
     *
     * @param suspend true to suspend for the user suspend interval, false to resume
     */
    void setSuspended(boolean suspend) {
        // true moves the deadline userSuspendInterval ms ahead; false resets it to now.
        suspendFor(suspend ? userSuspendInterval : 0);
    }

    /**
     * Checks if autoconnect allows request to connect to this particular network; allowed when there is
     * no active WiFi network, or when autoconnect is not suspended and the network differs from the active one
     *
     * @param network identifies the network user is attempting to connect too
     * @return true if autoconnect allows the connection
     */
    boolean isNetworkAllowed(WiFiNetwork network) {
        Network cxNetwork = connectionController.getActiveNetwork();
        // && binds tighter than ||. Example: the active WiFi network is "A" and the suspension has
        // expired. A candidate "B" gives true, and a candidate "A" gives false. While suspended,
        // any candidate gives false. Without an active WiFi network the result is true.
        return (cxNetwork == null || !(cxNetwork instanceof WifiNetwork) ||
                (System.currentTimeMillis() >= suspendUntil) &&
                !network.isSsidSame(((WifiNetwork) cxNetwork).getSsid()));
    }

    /**
     * Starts autoconnect processing
     */
    void start() {
        // The profile loads first, so a POI handler exists before scans reach the selector.
        loadPreferenceProfile();
        subscribeAccountChanges();
        // Each start builds a new selector. Its presence is how the scan path and the screen
        // receiver tell that processing is active.
        autoConnect = new NetworkSelector(context, connectionController, screenStateListener);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateReceiver);
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventReceiver);
        EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, themisProbeReceiver);
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, profileChangeReceiver);
    }

    /**
     * Stops autoconnect processing and releases its listeners.
     */
    void stop() {
        // A null selector means start() never ran or stop() already ran, so nothing is torn down.
        if (autoConnect != null) {
            autoConnect.pauseAutoConnect();
            EventManager.getInstance().detachListener(accountListener);
            EventCenter.getInstance().unsubscribe(connectionProgressReceiver);
            EventCenter.getInstance().unsubscribe(wifiStateReceiver);
            EventCenter.getInstance().unsubscribe(screenEventReceiver);
            EventCenter.getInstance().unsubscribe(themisProbeReceiver);
            autoConnect.unregisterListeners();
            if (poiDetector != null) {
                // The POI handler is told to suspend before the reference is dropped.
                poiDetector.onSuspendState();
            }
            // With the selector gone, later scans report reason 15 instead of selecting a network.
            autoConnect = null;
            poiDetector = null;
        } else {
            Logger.i(TAG, "Auto Connect is not initialized");
        }
    }

    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {

        /**
         * Sets disableCredentialNetworks only when the extras are FailoverErrors whose list
         * contains 17100 and credentials are not auto-assigned. Any other extras leave the flag
         * unchanged.
         */
        private void checkFailover(Object connectionStateExtras, boolean isAutoAssignedCredentials) {
            boolean failoverToClearCredentials = false;
            if ((connectionStateExtras != null) && (connectionStateExtras instanceof FailoverErrors)) {
                FailoverErrors failoverErrors = (FailoverErrors) connectionStateExtras;
                List<Integer> errorList = failoverErrors.getFailoverErrorList();
                if (errorList != null && errorList.contains(17100)) {
                    failoverToClearCredentials = true;
                }
            }
            if (failoverToClearCredentials && !isAutoAssignedCredentials) {
                ConnectionLog.i(TAG, "Login failed during failover. Disabling AutoConnect for credential based networks");
                disableCredentialNetworks = true;
            }
        }

        private boolean isAutoOrUserMode(EnumConnectionMode mode) {
            return (mode == EnumConnectionMode.AUTO_CONN || mode == EnumConnectionMode.USER_CONN);
        }

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            EnumConnectionStatus state = event.getStatus();
            // Every progress event cancels the POI handler's timer before the status is examined.
            if (poiDetector != null) {
                poiDetector.cancelTimer();
            }

            switch (state) {
                case LOGIN_FAILED:
                    if (poiDetector != null) {
                        // Failure statuses also broadcast a POI update for the network involved.
                        poiDetector.broadcastPoiUpdate(event.getNetwork());
                    }
                    // Status 17100 disables credential-based networks unless credentials are
                    // auto-assigned. Other login-failure codes go to the failover check.
                    if (event.getStatusCode() == 17100) {
                        if (!UserPreferences.getInstance(context).isAutoAssignedCredentials()) {
                            Logger.i(TAG, "Login failed. Disabling AutoConnect for credential based networks");
                            disableCredentialNetworks = true;
                        }
                        return;
                    } else if (event.getStatusCode() == 21001) {
                        // For 21001, ipPending is reset only with auto-assigned credentials and a
                        // connection in auto or user mode.
                        if (!UserPreferences.getInstance(context).isAutoAssignedCredentials() || !isAutoOrUserMode(event
                                .getConnectionMode())) {
                            return;
                        }
                        ipPending = true;
                        return;
                    } else {
                        checkFailover(event.getExtras(), UserPreferences.getInstance(context).isAutoAssignedCredentials());
                        return;
                    }
                case ASSOCIATION_FAILED:
                case IP_CONFIG_FAILED:
                case CERTIFICATE_EXPIRED:
                case WIFI_KEY_INVALID:
                case CONNECTION_FAILED:

                    if (poiDetector != null) {
                        poiDetector.broadcastPoiUpdate(event.getNetwork());
                    }
                    // Failures of connections in other modes leave ipPending unchanged.
                    if (isAutoOrUserMode(event.getConnectionMode())) {
                        ipPending = true;
                    }
                    return;

                case DISCONNECTING:
                case AUTO_DISCONNECT:
                    ipPending = true;
                    return;

                case LOGIN_SUCCESS:
                    // Only a successful username/password WiFi login with user-supplied
                    // credentials re-enables credential-based networks.
                    if (!UserPreferences.getInstance(context).isAutoAssignedCredentials() && event.getNetwork() != null
                            && event.getNetwork() instanceof WiFiNetwork
                            && ((WiFiNetwork) event.getNetwork()).requiresUsernamePassword()) {
                        disableCredentialNetworks = false;
                    }
                    return;
                case RECEIVED_IP:
                    // Reset ipPending as we obtained an IP
                    ipPending = false;
                    return;
                case DISCONNECTED:
                    // Only handles a disconnect that came after RECEIVED_IP. With no saved
                    // configuration for the SSID and security, it counts as a user disconnect and
                    // suspends for userSuspendInterval. Otherwise it counts as lost association
                    // and suspends for disconnectLagInterval. A disconnect before an IP changes
                    // nothing.
                    if (event.getNetwork() != null && event.getNetwork() instanceof WiFiNetwork) {
                        WiFiNetwork wn = (WiFiNetwork) event.getNetwork();
                        if (!ipPending) {
                            if (!connectionController.hasSavedWifiConfigurations(wn.getSSID(), wn.getSecurity())) {
                                Logger.i(TAG, "User initiated native disconnect. Suspending AutoConnect ",
                                        ((WiFiNetwork) event.getNetwork()).getSSID());

                                setSuspended(true);
                                // Setting ipPending to true means a second DISCONNECTED event does
                                // nothing until the next RECEIVED_IP.
                                ipPending = true;
                            } else {
                                Logger.i(TAG, "Device has lost association to the network. Suspending AutoConnect for a short interval");
                                suspendFor(disconnectLagInterval);
                            }
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private class ThemisProbeReceiver extends OMEventReceiver<OMThemisProbeStarted> {

        @Override
        public void onEvent(OMThemisProbeStarted event) {
            // A probe start marks the IP as pending again, so a disconnect before the next
            // RECEIVED_IP does not suspend.
            ipPending = true;
        }
    }

    private class WiFiStateReceiver extends OMEventReceiver<OMWiFiStateChangeEvent> {

        @Override
        public void onEvent(OMWiFiStateChangeEvent event) {
            // A null event is treated as WiFi enabled.
            int stateNow = WifiManager.WIFI_STATE_ENABLED;
            if (event != null) {
                stateNow = event.getCurrentWiFiState();
            }
            wifiEnabled = (stateNow == WifiManager.WIFI_STATE_ENABLED);
            handleWifiState(wifiEnabled);
        }
    }

    /**
     * Resumes autoconnect when the screen turns on.
     */
    class ScreenStateListener {
        ScreenStateListener() {
            long lastTimeOnState = System.currentTimeMillis();
        }

        // Called by the network selector when the screen state changes.
        public void onScreenStateChanged(boolean isScreenOn) {
            long now = System.currentTimeMillis();
            // Screen on lifts any suspension; screen off leaves it as it is.
            if (isScreenOn) {
                setSuspended(false);
            }
        }
    }

    private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent> {
        @Override
        public void onEvent(OMScreenEvent event) {
            if (event != null) {
                boolean screenOn = event.isScreenOn();

                if (autoConnect != null) {
                    // Screen changes reach the selector only while started.
                    autoConnect.onScreenStateChanged(screenOn);
                }
            }
        }
    }

    private class PreferenceProfileReceiver extends OMEventReceiver<OMPreferenceProfileChangeEvent> {

        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event) {
            Logger.i(TAG, "Preference profile is changed");
            // The reload may create a POI handler when the new profile enables POI.
            loadPreferenceProfile();
        }
    }

    private class NetworksAvailableReceiver extends OMEventReceiver<OMAvailableNetworksEvent> {

        private void stopDetection() {
            ActivityDetectionUtil.stopDetection(context);
        }

        /**
         * When stopDetection is true, activity detection is halted before the reason is broadcast.
         * Reasons coming from the selector keep detection running.
         */
        private void reportNoConnectReason(int reason, boolean stopDetection) {
            if (stopDetection) {
                stopDetection();
            }
            connectionController.broadcastNoConnectReason(reason);
        }

        @Override
        public void onEvent(OMAvailableNetworksEvent omANE) {
            // Other update types never run selection. They are used only as assessment updates,
            // and only while autoconnect is enabled in config.
            if (omANE.getUpdateType() != OMAvailableNetworksEvent.EnumUpdateType.ScanCompleted) {
                if (Config.getInstance(context).isAutoConnect()
                        && (omANE.getUpdateType() == OMAvailableNetworksEvent.EnumUpdateType.AssessmentUpdate)) {
                    processAssessment(omANE);
                }
                return;
            }

            // Keep a snapshot of the network list, see getNetworkList()
            networkList = omANE.getNetworkList();
            List<WiFiNetwork> networks = networkList.getAllNetworks();
            // Offer the available networks to the callback first
            boolean customIpassAvailable = false;

            // The callback receives WifiNetwork wrappers of the non-null entries. Returning true
            // means it handled them, and the method returns before any selection.
            if (availabilityListener != null) {
                ArrayList<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
                if (networkList != null) {
                    for (WiFiNetwork network : networks) {
                        if (network != null) {
                            wifiNetworks.add(new WifiNetwork(network));
                        }
                    }
                }
                customIpassAvailable = availabilityListener.onNetworksAvailable(wifiNetworks);
            }

            // Stop here when the callback handled the networks
            if (customIpassAvailable) {
                return;
            }

            // Not in active state (ie. registered), so don't do connection/network processing
            if (autoConnect == null) {
                reportNoConnectReason(15, true); // Also stop motion.
                Logger.i(TAG, "SDK is not in Activated state, don't process networks for selection");
                return;
            }

            // Stop when the POI handler reports a no-connect reason
            if (poiDetector != null) {
                // A nonzero result from the POI handler is broadcast as a no-connect reason; 0
                // lets selection continue.
                int reason = poiDetector.selectNetwork(networks);
                if (reason != 0) {
                    Logger.d(TAG, String.format("NoConnectReasonConstant from Network Selector = %d", reason));
                    reportNoConnectReason(reason, true); // Also stop motion.
                    return;
                }
            }

            /* Don't try to create AutoConnect again if Device is in connecting phase or Already connected*/
            if (connectionController.createHandler()) {
                Logger.d(TAG, "Device is in connecting phase or already connected");
                reportNoConnectReason(14, true);
                return;
            }

            // When AutoConnect is Disabled, exit from here
            if (!Config.getInstance(context).isAutoConnect()) {
                Logger.d(TAG, "AutoConnect is disabled, don't do any action for selecting the network");
                reportNoConnectReason(10, true); // Also stop motion.
                return;
            }

            // When AutoConnect is suspended because of user interaction like pressing disconnect
            if (System.currentTimeMillis() < suspendUntil) {
                Logger.d(TAG, "AutoConnect is suspend because of user interaction");
                reportNoConnectReason(4, true);
                return;
            }

            // The flag makes the selector skip credential-based networks after a login failure.
            // Results of 0 or more are broadcast as no-connect reasons without stopping detection;
            // negative results broadcast nothing.
            int status = autoConnect.autoConnect(networks, preferenceProfile, disableCredentialNetworks);
            if (status > -1) {
                Logger.d(TAG, String.format("NoConnectReasonConstant from Network Selector %d", status));
                reportNoConnectReason(status, false);
                /* Don't stop Detection*/
            }
        }
    }

}
