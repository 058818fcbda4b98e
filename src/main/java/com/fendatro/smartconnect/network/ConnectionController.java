/*
 * Keeps one connection controller per process that sits between the Wi-Fi connection state
 * machine, the network store and the app's listeners. Connection progress, scan results, radio
 * state and RSSI events from EventCenter are wrapped by inner receivers into local events and
 * posted to this handler thread. onEvent sends each one to a handler that updates cached state,
 * such as the current network, the status codes and the network snapshot, and then posts callbacks
 * to each registered listener on its own Handler, or on the main-looper Handler when none was
 * given. Auto-connect, QoE monitoring and the network monitor are set up only after a successful
 * provision callback while not suspended. onSuspendState and onResumeState pause and resume the
 * parts that exist.
 */
package com.fendatro.smartconnect.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import android.support.v4.content.ContextCompat;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.speedtest.PingResult;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.controller.SmcController;
import com.sollevel.conn.Connection;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.status.InheritSourceCodes;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import com.mazuma.wifi.R;
import accumulator.CompositeAccumulator;
import app.event.EventCenter;
import app.network2.ActiveNetworkInfo;
import app.network2.NetworkCollection;
import app.network2.NetworkService;
import app.permission.PermissionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/*
 * * ConnectionController is responsible to init, maintain and manage connection to network. It acts as
 * proxy between network and other application layer components.
 * */
public class ConnectionController extends EventHandlerThread implements NetworkConnectionManager,
        ProvisionReceiver.ProvisionCallback {


    /**
     * List to register for connection/disconnection events
     */
    public interface ConnectionListener {

        /**
         * Callback indicating that if a connection is currently available.
         *
         * @param connected
         * @param network
         */
        void onConnection(boolean connected, Network network);
    }

    /**
     * Listener to get notifications about connection status changes.
     */
    public interface ConnectionStatusListener {

        /**
         * Callback for connection status updates.
         *
         * @param connectionState current connection state.
         * @param statusCode      status code for connection attempts
         * @param network         Currently active network
         * @param connectionMode  connection mode
         * @param qoeActionCode   QoE action code taken from the extras, 0 if none
         * @param extras          extra connection info
         */
        void onConnectionStatusChanged(int connectionState, int statusCode, Network network, int
                connectionMode, int qoeActionCode, Object extras);
    }

    /**
     * Listener to receive available network updates.
     */

    public interface NetworksListener {

        /**
         * Callback for network updates
         *
         * @param networkList Networks available
         * @param errorCode   update type code
         */
        void onNetworksAvailable(NetworkSnapshot networkList, int errorCode);
    }

    /**
     * Listener to notify signal strength
     */
    public interface SignalLevelListener {

        /**
         * Callback for signal strength change
         *
         * @param signalLevel Signal level derived from the RSSI
         */
        void onSignalLevelChanged(int signalLevel);
    }

    /**
     * Listener to get callback on wifi radio state changes
     */
    public interface WifiStateListener {

        /**
         * Callback for Wifi Radio update
         *
         * @param WiFiRadioState The new radio state.
         */
        void onWiFiRadioStateChanged(int WiFiRadioState);
    }


    /**
     * Callback to get available networks.
     */
    public interface AvailableNetworksCallback {

        /**
         * Callback to get available networks.
         *
         * @param networks List of available networks.
         */
        boolean onNetworksAvailable(ArrayList<WifiNetwork> networks);
    }


    /**
     * Listener to get speed test result.
     */
    public interface ConnectionQualityListener {

        /**
         * Callback for speed test stats update.
         *
         * @param stats Speed test stats.
         */
        void onConnectionQualityUpdate(SMCSpeedTestStats stats);

        /**
         * Callback for ping test stats update.
         *
         * @param result Ping Results.
         */
        void onConnectionQualityUpdate(PingResult result);
    }


    /**
     * Holds the single instance that getInstance creates on its first call.
     */
    private static ConnectionController sInstance = null;
    private Context context = null;
    /**
     * Built on the main looper of the context; it is the default target for every listener
     * callback whose registration passed no Handler.
     */
    private Handler mainHandler = null;
    private ProvisionReceiver provisionReceiver = null;
    /**
     * The four receivers are created at field initialisation so that subscribeEvents, called from
     * the constructor, can subscribe them; each one only wraps an EventCenter event and posts it
     * to this thread.
     */
    private ConnectionProgressReceiver connectionProgressReceiver = new ConnectionProgressReceiver();
    private AvailableNetworksReceiver availableNetworksReceiver = new AvailableNetworksReceiver();
    private WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
    private RssiReceiver rssiReceiver = new RssiReceiver();
    /**
     * connectionStatus, connectionCode and connectionModeCode start at -1 and keep that value
     * until updateConnection first maps a status; getConnectionState reports whatever they hold.
     */
    private int connectionStatus = -1;
    private int connectionCode = -1;
    private int connectionModeCode = -1;
    /**
     * Extras of the last connection update, replaced on every updateConnection call even when the
     * status is not mapped.
     */
    private Object connectionExtras = null;
    /**
     * Snapshot rebuilt in place by each handleAvailableNetworks call; callers and listeners only
     * ever receive clones of it.
     */
    private NetworkSnapshot networkListState = new NetworkSnapshot();
    /**
     * Last network written by updateConnection or getActiveNetwork; updateConnection sets it to
     * null after a DISCONNECTED status has been handled.
     */
    private Network currentNetwork = null;
    /**
     * Last radio state taken from a WifiStateChangedEvent, -1 before the first one.
     */
    private int wifiRadioState = -1;
    /**
     * Stays null until a successful provision callback creates it, and onSuspendState sets it back
     * to null; startConnection calls it directly, so it relies on provisioning having run.
     */
    private EnvironmentMonitor qoeHandler;
    /**
     * Each listener map is keyed by listener with its delivery Handler as value, which may be
     * null. Insertion order fixes the order in which callbacks are posted, and registering the
     * same listener again only replaces its Handler. Each map is also the lock used when it is
     * read or changed.
     */
    private final LinkedHashMap<ConnectionListener, Handler> connectionListeners = new
            LinkedHashMap<>();
    private final LinkedHashMap<ConnectionStatusListener, Handler> connectionStatusListeners = new
            LinkedHashMap<>();
    private final LinkedHashMap<NetworksListener, Handler> networksListeners = new LinkedHashMap<>();

    private final LinkedHashMap<WifiStateListener, Handler> wifiStateListeners = new
            LinkedHashMap<>();
    private final LinkedHashMap<SignalLevelListener, Handler> signalLevelListeners = new
            LinkedHashMap<>();
    private final LinkedHashMap<ConnectionQualityListener, Handler> qualityListeners = new
            LinkedHashMap<>();
    /**
     * Created in onProvisionCallback; suspend and resume calls check it for null because it may
     * not exist yet.
     */
    private SmcController networkController;

    private NetworkService networkStore;
    private ConnectionManagerSM connectionManager;
    /**
     * Set at construction when the activated state read from ApplicationPrefs equals 3, and set by
     * onSuspendState; while true, onProvisionCallback skips all setup.
     */
    private boolean suspended = false;
    /**
     * Mode of the last connection started through startConnection or connect; releaseHandler
     * returns it.
     */
    private EnumConnectionMode currentMode = EnumConnectionMode.UNINITIALIZED;
    /**
     * Created in the constructor but only started by onProvisionCallback; connect and the
     * disconnect methods suspend it so it does not start its own attempts.
     */
    private AutoConnectProcessor connectionTimer;

    // the private constructor ensures only one instance of this class is created
    private ConnectionController(Context context) {
        // The named thread is started before any receiver is subscribed further down, so it is
        // already running when they can first call postEvent.
        super("SMCConnectionManager");
        super.start();
        setEventLoggingEnabled(false);
        this.context = context;
        // Built from the context's main looper, so listener callbacks without their own Handler
        // run on the UI thread.
        mainHandler = new Handler(this.context.getMainLooper());

        // SM: Connection manager state machine
        connectionManager = ConnectionManagerSM.getInstance(context);
        // Source of stored and active Wi-Fi networks and of the MDS network used across this
        // class.
        networkStore = NetworkService.getInstance(context);

        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        // An activated state of 3 starts the controller suspended, so a later provision callback
        // will not create the monitors or start auto-connect.
        if (appPrefs.getAppActivatedState() == 3) {
            suspended = true;
        }

        // Init auto connect policy
        connectionTimer = new AutoConnectProcessor(context, this);

        // Start listening for provision events
        provisionReceiver = new ProvisionReceiver();
        // From here on, provision results are delivered to onProvisionCallback.
        provisionReceiver.register(this);

        //Events
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new
                SpeedTestCompleteReceiver());

        // The speed-test receiver is subscribed just above; the other four receivers are
        // subscribed here.
        subscribeEvents();
    }

    /**
     * Returns a instance of ConnectionController.
     *
     * @param context application or activity context. ConnectionController will make sure that auto
     *                connect is handled at single place.
     * @return instance of ConnectionController.
     */

    public static ConnectionController getInstance(Context context) {
        // Creation is lazy, so the context given on the first call is the one kept for the life of
        // the instance, and contexts passed on later calls are ignored.
        if (sInstance == null) {
            sInstance = new ConnectionController(context);
        }

        return sInstance;
    }

    /**
     * Returns a copy of the given network, or null if the network is null or of an unknown type.
     *
     * @param network network to copy
     */

    private Network cloneNetwork(Network network) {
        // Only WifiNetwork and MobileNetwork are cloned; a null network or any other subtype
        // yields null, which listeners then receive as the network.
        Network clonedNetwork = null;
        if (network != null) {
            if (network instanceof WifiNetwork) {
                clonedNetwork = ((WifiNetwork) network).clone();
            } else if (network instanceof MobileNetwork) {
                clonedNetwork = ((MobileNetwork) network).clone();
            }
        }
        return clonedNetwork;
    }

    /**
     * Returns the connection mode of the last initiated connection.
     *
     * @return
     */
    EnumConnectionMode releaseHandler() {
        // Returns UNINITIALIZED until startConnection or connect has set a mode.
        return currentMode;
    }

    /**
     * Broadcast OMNetworksProcessedEvent with reason code
     *
     * @param status
     */
    void broadcastNoConnectReason(int status) {
        // Broadcast OMNetworksProcessedEvent with the no connect reason
        Logger.i("SMCConnectionManager",
                new Object[]{String.format("NoConnectReasonConstant status %d", status)});
        // The event carries the auto-connect processor's current network list together with the
        // code; callers pass -1 just before starting a connection and when one is already in
        // progress.
        OMNetworksProcessedEvent networksProcessedEvent = new OMNetworksProcessedEvent
                (connectionTimer.getNetworkList(), status);
        EventCenter.getInstance().broadcast(networksProcessedEvent);
    }

    /**
     * broadcast SMCSpeedTestStats
     *
     * @param result result from speed test call
     */

    void notifySpeedTestStats(final SMCSpeedTestStats result) {
        // The lock is held only while the runnables are posted; each callback runs later on its
        // Handler, outside the lock.
        synchronized (qualityListeners) {
            for (final ConnectionQualityListener listener : qualityListeners.keySet()) {
                Handler handler = qualityListeners.get(listener);
                if (handler == null) {
                    handler = mainHandler;
                }

                // Posting rather than calling directly keeps listener code off the thread that
                // delivered the speed-test event.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConnectionQualityUpdate(result);
                    }
                });
            }
        }
    }

    /**
     * broadcast PingResult
     *
     * @param result ping result
     */
    void notifyPingResult(final PingResult result) {
        // Same delivery path as notifySpeedTestStats, but calls the PingResult overload of the
        // callback.
        synchronized (qualityListeners) {
            for (final ConnectionQualityListener listener : qualityListeners.keySet()) {
                Handler handler = qualityListeners.get(listener);
                if (handler == null) {
                    handler = mainHandler;
                }

                handler.post(new Runnable() {
                    public void run() {
                        listener.onConnectionQualityUpdate(result);
                    }
                });
            }

        }
    }

    /**
     * Connect to a network of type WIFI for specific tempNetwork connection mode
     *
     * @param connectionMode
     * @param network        network
     * @return true, if connection initiated.
     */
    synchronized boolean startConnection(EnumConnectionMode connectionMode, WiFiNetwork network) {
        // Do not connect while the active interface is in use
        if (!qoeHandler.checkActiveInterfaceFreeOrNot()) {
            // When the QoE handler reports the active interface busy, reason 3 is both stored on
            // the network and broadcast, false is returned, and currentMode is left unchanged.
            Logger.i("SMCConnectionManager", new Object[]{"Active interface in use, will not " +
                    "auto-connect now"});
            network.setNoConnectReason(3);
            broadcastNoConnectReason(3);
            return false;
        }
        // The mode is recorded before initiation, so releaseHandler reports it even if
        // initiateConnection returns false.
        currentMode = connectionMode;
        broadcastNoConnectReason(-1);
        Logger.i("SMCConnectionManager", new Object[]{String.format("InitiateConnection to network %s", network.getSSID())});
        return connectionManager.initiateConnection(connectionMode, network);
    }

    /**
     * Checks whether wifi is active or in the pre-connect phase
     *
     * @return true if in connected or connecting phase
     */

    boolean createHandler() {
        // True while Wi-Fi is active or the state machine is in its pre-connect phase; tryConnect
        // uses it to refuse overlapping attempts.
        return (connectionManager.isWifiActive() || connectionManager.isPreConnectPhase());
    }

    /**
     * try to connect to a wifi network of given connection tempNetwork
     *
     * @param connectionMode like auto,manual etc
     * @param network        network
     * @return false if already connected or in connecting phase
     */

    synchronized boolean tryConnect(EnumConnectionMode connectionMode, WiFiNetwork network) {
        // System is connected already.
        if (isWifiConnected()) {
            // The order of checks matters. Example: if Wi-Fi is already connected, reason 14 is
            // broadcast and false is returned before the connecting-phase check runs. Only when
            // both checks fail does startConnection run, and that adds the interface check.
            Logger.d("SMCConnectionManager", "Already connected, connection to this network can't " +
                    "be initiated");
            broadcastNoConnectReason(14);
            return false;
        } else if (createHandler()) {
            Logger.d("SMCConnectionManager", "In connecting phase, connection to this network can't " +
                    "be initiated");
            // A connection attempt is already under way, so -1 is broadcast and no second attempt
            // is started.
            broadcastNoConnectReason(-1);
            return false;
        }
        //Here comes only when we can actually initiate connection
        return startConnection(connectionMode, network);
    }

    /**
     * Delegates to the state machine, which holds the connected state.
     */
    boolean isWifiConnected() {
        return connectionManager.isWifiConnected();
    }


    //region ConnectionController Methods


    /**
     * Start connection attempt to wifi network.
     *
     * @param network the network to connect to.
     * @return true if connection initiated successfully, false otherwise.
     */
    @Override
    public synchronized boolean connect(WifiNetwork network) {

        // A null network is rejected before any state changes, so currentMode and the auto-connect
        // processor stay as they were.
        if (network == null) {
            Logger.e("SMCConnectionManager", "Cannot connect to null network!");
            return false;
        }

        Logger.i("SMCConnectionManager", new Object[]{"Connect called for " + network.toString()});

        // The stored network for this SSID and security is used, not the caller's object. The
        // caller's credential is copied onto it only when one is present, so otherwise the stored
        // credential stays in place.
        WiFiNetwork tempNetwork = networkStore.getNetwork(network.getSsid(),
                network.getSecurity());
        if (network.getCredential() != null)
            tempNetwork.setSMCCredential(network.getCredential());
        // Unlike tryConnect, this user path checks neither the existing connection nor the
        // interface, and it never touches qoeHandler, so it also works before provisioning.
        currentMode = EnumConnectionMode.USER_CONN;

        broadcastNoConnectReason(-1);

        /*
         * Suspending connection timer as user initiated a connection.
         */
        if (connectionTimer != null)
            connectionTimer.setSuspended(true);

        // The managed QoE flag is cleared on the network used for this user-initiated attempt
        // before it is passed to the state machine.
        tempNetwork.setManagedQoEFlag(false);

        return connectionManager.initiateConnection(EnumConnectionMode.USER_CONN, tempNetwork);
    }

    /**
     * delete stored key from stored credentials
     *
     * @param network network
     * @return true if successfully deleted.
     */
    @Override
    public synchronized boolean deleteNetworkKey(WifiNetwork network) {

        // Null input and an empty SSID or security string all return false before the store is
        // queried.
        if (network == null) {
            Logger.e("SMCConnectionManager", "Cannot delete null network!");
            return false;
        }

        Logger.i("SMCConnectionManager", new Object[]{String.format("Delete network key called for : " +
                "Ssid = %s , Security = %s", network.getSsid(), network.getSecurity())});

        if (StringUtils.isNullOrEmpty(network.getSsid()) || StringUtils.isNullOrEmpty(network
                .getSecurity()))
            return false;


        WiFiNetwork tempNetwork = networkStore.getNetwork(network.getSsid(),
                network.getSecurity());

        // The state machine removes the key of the stored network matching the SSID and security;
        // its result is logged and returned unchanged.
        boolean result = connectionManager.delete(tempNetwork, true);

        Logger.i("SMCConnectionManager", new Object[]{"Delete network key returned " + result});
        return result;
    }

    /**
     * Disconnect from the tempNetwork. The auto connect processor is suspended.
     *
     * @param network Network to disconnect.
     * @return true if disconnection from tempNetwork initiated successfully. false if network is
     * null.
     */
    @Override
    public synchronized boolean disconnect(WifiNetwork network) {
        // The network is only checked for null and logged; the state machine is asked to
        // disconnect with the DISABLE action, and auto-connect is always suspended first.
        if (network == null) {
            Logger.e("SMCConnectionManager", "Cannot disconnect from null network!");
            return false;
        }

        connectionTimer.setSuspended(true);

        Logger.i("SMCConnectionManager", new Object[]{"Disconnect called for " + network.toString()});
        connectionManager.disconnect(ConnectionManagerSM.Action.DISABLE, false, 1);
        return true;
    }


    /**
     * Disconnect from a tempNetwork.The skipSuspend flag is taken into account to reconnect incase
     * it's reconnection case
     *
     * @param network     Network to disconnect.
     * @param skipSuspend suspend the connection or do not
     * @param extras      extras code to help taking decisions
     * @return true if disconnect successfully, false otherwise.
     */
    public synchronized boolean disconnect(WifiNetwork network, boolean skipSuspend, Object
            extras) throws SMCException {
        // With skipSuspend true the auto-connect processor keeps running so a reconnection can
        // follow; the flag and the extras are also passed on to the state machine with the SUSPEND
        // action.
        if (network == null) {
            Logger.e("SMCConnectionManager", "Cannot disconnect from null network!");
            return false;
        }

        if (!skipSuspend) {
            connectionTimer.setSuspended(true);
        }

        Logger.i("SMCConnectionManager", new Object[]{"Disconnect called form internal " + network
                .toString()});

        connectionManager.disconnect(ConnectionManagerSM.Action.SUSPEND, skipSuspend, extras);
        return true;
    }

    /**
     * Disconnect from current active tempNetwork.
     *
     * @param skipSuspend
     * @param extras
     * @return
     */
    public synchronized boolean disconnect(boolean skipSuspend, Object extras) throws SMCException {
        // Same as the three-argument form, but with no network argument: the state machine
        // disconnects whatever it is connected to.
        Logger.i("SMCConnectionManager", new Object[]{"Disconnect called"});

        if (!skipSuspend) {
            connectionTimer.setSuspended(true);
        }

        connectionManager.disconnect(ConnectionManagerSM.Action.SUSPEND, skipSuspend, extras);
        return true;
    }

    /**
     * Set the auto connect enable/disable
     *
     * @param enable true to enable auto connect.
     */

    @Override
    public synchronized boolean enableAutoConnect(boolean enable) {
        // Writes the flag to user preferences and returns true whatever the write does;
        // isAutoConnectEnabled reads its answer from Config.
        Logger.i("SMCConnectionManager", new Object[]{String.format("Enable AutoConnect = %s", enable)});
        UserPreferences.getInstance(context).setAutoconnect(enable);
        return true;
    }

    /**
     * @return Currently active tempNetwork. null if there no active tempNetwork.
     */
    @Override
    public Network getActiveNetwork() {
        // Wi-Fi takes precedence: an active store network is wrapped first, and the MDS network is
        // checked only when no Wi-Fi network is active. If neither exists, currentNetwork keeps
        // its earlier value, which is then cloned and returned.
        WiFiNetwork wifiNetwork = networkStore.getActiveNetwork();
        if (wifiNetwork != null) {
            currentNetwork = new WifiNetwork(wifiNetwork);
        } else {
            // Check for MDS network
            MdsNetwork mobileNetwork = networkStore.getMdsNetwork();
            if (mobileNetwork != null) {
                currentNetwork = new MobileNetwork(mobileNetwork);
            }
        }
        return currentNetwork != null ? currentNetwork.clone() : null;
    }

    /**
     * Returns the current connection state.
     *
     * @return the {@link ConnectionState} object
     */
    @Override
    public synchronized ConnectionState getConnectionState() {

        // query the current active network information first
        refreshActiveNetwork();

        // refreshActiveNetwork has just run; it calls updateConnection with notification off, yet
        // connection listeners are still posted when the refreshed status is a connected or
        // disconnected code. The cached network is cloned before it is handed out.
        Network network = null;
        if (currentNetwork != null)
            network = currentNetwork.clone();

        ConnectionState connectionState = new ConnectionState(network
                , connectionStatus
                , connectionModeCode
                , connectionCode
                , connectionExtras);
        Logger.d("SMCConnectionManager", String.format("Current Connection state : ActiveNetwork = %s , " +
                        "ConnectionState = %s, ErrorCode = %s"
                , connectionState.getActiveNetwork() == null ? "" :
                        connectionState.getActiveNetwork()
                , connectionStatus, connectionCode));
        return connectionState;
    }


    /**
     * Returns a copy of the last known available networks.
     */
    @Override
    public synchronized NetworkSnapshot getNetworks() {
        // A clone is returned, so callers never hold the snapshot that handleAvailableNetworks
        // clears and refills.
        return networkListState.clone();
    }

    /**
     * True when the state machine finds a saved configuration for the given SSID and encryption.
     */
    public boolean hasSavedWifiConfigurations(String ssid, String encryption) {
        return connectionManager.findWifiConfiguration(ssid, encryption) != null;
    }

    @Override
    public boolean isAutoConnectEnabled() {
        return Config.getInstance(context).isAutoConnect();
    }

    /**
     * Runs for each local event posted by the receivers; events of any other type are ignored.
     */
    @Override
    protected void onEvent(Event event) {
        if (event instanceof ConnectionEvent) {
            handleConnectionEvent((ConnectionEvent) event);
        } else if (event instanceof AvailableNetworksEvent) {
            handleAvailableNetworks((AvailableNetworksEvent) event);
        } else if (event instanceof WifiStateChangedEvent) {
            handleWifiStateChanged((WifiStateChangedEvent) event);
        } else if (event instanceof RssiChangedEvent) {
            handleRssiChanged((RssiChangedEvent) event);
        }
    }

    //endregion

    /**
     * Subscribes for Provision Event
     */

    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent) {
        // Check provision status - if provision is completed, proceed with initialization..
        ProvisionManager.ProvisionOperationState provisionState =
                provisionEvent.getOperationState();
        // Setup runs only when the operation state is PROVISION_COMPLETED and the result is
        // SUCCESS at the same time; any other combination does nothing.
        ProvisionManager.ProvisionResult provisionResult = provisionEvent.getResult();
        if (provisionState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                && provisionResult == ProvisionManager.ProvisionResult.SUCCESS) {
            if (!suspended) {
                // Non-broadcast networks are saved only when the save_nb_networks resource flag is
                // set, and before any monitor is created.
                if (context.getResources().getBoolean(R.bool.save_nb_networks))
                    saveNonBroadcastNetworks();

                // Create the network monitor
                networkController = SmcController.getInstance(context, this);
                // Create the qoe handler
                qoeHandler = new EnvironmentMonitor(context, this);
                // Start the auto connect processor
                connectionTimer.start();
                // Register the qoe handler
                connectionManager.registerQoEHandler(qoeHandler);
                // Register the connection switch handler
                connectionManager.registerConnectionSwitchHandler(qoeHandler);

                // The QoE handler is registered before this refresh, so the first cached
                // connection state is built after monitoring is in place; refresh posts no status
                // callbacks.
                refreshActiveNetwork();
            }
        }
    }

    /**
     * Resume connection management after a suspend.
     */
    public void onResumeState() {
        // Clears the flag and resumes the state machine, the store and the monitor if it exists.
        // The QoE handler and the auto-connect processor are created and started only in
        // onProvisionCallback.
        suspended = false;
        connectionManager.onResumeState();
        networkStore.onResumeState();
        if (networkController != null)
            networkController.onResumeState();
    }

    /**
     * called when entire SMC is suspended. All connection related activity is terminated
     */
    public void onSuspendState() {
        // The flag makes repeated calls do nothing. Dropping qoeHandler after unregistering its
        // receivers means startConnection needs another successful provisioning before it can run.
        if (!suspended) {
            suspended = true;
            connectionTimer.stop();
            connectionManager.onSuspendState();
            networkStore.onSuspendState();
            if (networkController != null)
                networkController.onSuspendState();
            if (qoeHandler != null) {
                qoeHandler.unregisterReceivers();
                qoeHandler = null;
            }
        }
    }

    @Override
    public synchronized void registerConnectionListener(ConnectionListener listener) {
        // A null Handler means the callbacks of this listener are posted to the main looper.
        registerConnectionListener(listener, null);
    }

    public synchronized void registerConnectionListener(ConnectionListener listener, Handler handler) {
        if (listener != null) {
            synchronized (connectionListeners) {
                // A null listener is ignored; registering the same listener again only replaces
                // its Handler.
                connectionListeners.put(listener, handler);
            }
        }
    }

    @Override
    public void registerConnectionStatusListener(ConnectionStatusListener listener) {
        // All single-argument register methods delegate with a null Handler, so their callbacks
        // run on the main thread.
        registerConnectionStatusListener(listener, null);
    }

    public void registerConnectionStatusListener(ConnectionStatusListener listener, Handler handler) {
        if (listener != null) {
            synchronized (connectionStatusListeners) {
                // Same put-or-replace rule as the connection listeners, under this map's own lock.
                connectionStatusListeners.put(listener, handler);
            }
        }
    }

    @Override
    public void registerNetworksListener(NetworksListener listener) {
        registerNetworksListener(listener, null);
    }

    public void registerNetworksListener(NetworksListener listener, Handler handler) {
        if (listener != null) {
            synchronized (networksListeners) {
                // Listeners receive a clone of the snapshot after each scan update.
                networksListeners.put(listener, handler);
            }
        }
    }

    @Override
    public void registerSignalLevelListener(SignalLevelListener listener) {
        registerSignalLevelListener(listener, null);
    }

    public void registerSignalLevelListener(SignalLevelListener listener, Handler handler) {
        if (listener != null) {
            synchronized (signalLevelListeners) {
                // Listeners are posted the signal level that handleRssiChanged computes, not the
                // raw RSSI.
                signalLevelListeners.put(listener, handler);
            }
        }
    }

    @Override
    public void registerWifiStateListener(WifiStateListener listener) {
        registerWifiStateListener(listener, null);
    }

    public void registerWifiStateListener(WifiStateListener listener, Handler handler) {
        if (listener != null) {
            synchronized (wifiStateListeners) {
                // Listeners are posted the radio state from handleWifiStateChanged.
                wifiStateListeners.put(listener, handler);
            }
        }
    }

    @Override
    public void removeNetworksListener(NetworksListener listener) {
        if (listener != null) {
            synchronized (networksListeners) {
                // Removal takes the same map lock as the notify loop, so it cannot change the map
                // while callbacks are being posted; runnables already posted still run.
                networksListeners.remove(listener);
            }
        }
    }

    @Override
    public void removeSignalLevelListener(SignalLevelListener listener) {
        if (listener != null) {
            synchronized (signalLevelListeners) {
                signalLevelListeners.remove(listener);
            }
        }
    }

    @Override
    public void removeWifiStateListener(WifiStateListener listener) {
        if (listener != null) {
            synchronized (wifiStateListeners) {
                wifiStateListeners.remove(listener);
            }
        }
    }

    /**
     * The integer mode is converted back to an enum. A retry happens only when the state machine
     * allows it; otherwise false is returned and the reason is logged.
     */
    public synchronized boolean retryConnection(int connectionMode) {
        Logger.i("SMCConnectionManager",
                new Object[]{"called retryConnection, connectionMode=", connectionMode});
        if (connectionManager.canRetryConnection()) {
            return connectionManager.retryConnection(ConnectionCodes.codeToMode(connectionMode));
        }
        Logger.i("SMCConnectionManager",
                new Object[]{"Cannot retry connection. Retry connection will only work if network is in an Associated state or behind a Walled garden"});
        return false;
    }

    @Override
    public synchronized void startScanForNetworks() {
        // The scan result is not returned here: it comes back later as an
        // OMAvailableNetworksEvent, which handleAvailableNetworks turns into NetworksListener
        // callbacks.
        Logger.i("SMCConnectionManager", new Object[]{"Network scan initiated!"});
        // The returned network is discarded; only the call itself is made before the scan request.
        NetworkService.getInstance(context).getActiveNetwork();
        EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
    }

    /**
     * Returns true whenever switchNetwork returns without throwing.
     */
    public synchronized boolean switchNetwork(ConnectionManagerSM.Action action, Object extras) throws SMCException {
        Logger.i("SMCConnectionManager", new Object[]{"Switch from current network called"});
        connectionManager.switchNetwork(action, extras);
        return true;
    }

    public synchronized void testConnectivity() {
        // Delegates to the state machine, which reports results through its own events.
        connectionManager.testConnectivity();
    }

    @Override
    public synchronized void unregisterConnectionListener(ConnectionListener listener) {
        // A null listener is passed straight to remove, which simply finds no entry to remove.
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    @Override
    public synchronized boolean updateNetworkKey(WifiNetwork network) {
        // Null input or an empty SSID or security string returns false. Otherwise the caller's key
        // is set as the password of the matching stored network, and that network is sent for
        // update.
        if (network == null) {
            Logger.e("SMCConnectionManager", "Cannot update null network!");
            return false;
        }
        Logger.i("SMCConnectionManager", new Object[]{String.format("Update network key called for : " +
                "Ssid = %s , Security = %s", network.getSsid(), network.getSecurity())});
        if (!StringUtils.isNullOrEmpty(network.getSsid()) && !StringUtils.isNullOrEmpty(network
                .getSecurity())) {
            WiFiNetwork tempNetwork = networkStore.getNetwork(network.getSsid(),
                    network.getSecurity());
            tempNetwork.setPassword(network.getWifiKey());
            boolean result = connectionManager.updateNetworkKey(tempNetwork);
            Logger.i("SMCConnectionManager", new Object[]{"Update network returned " + result});
            return result;
        }
        return false;
    }

    /**
     * Wraps the progress event so it is handled on this thread; the accumulator passed to
     * ConnectionEvent is not kept there.
     */
    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            ConnectionEvent localEvent = new ConnectionEvent(event.getStatus(),
                    event.getNetwork(), event.getConnectionMode(), event.getStatusCode(),
                    event.getAccumulator(), event.getExtras());
            ConnectionController.this.postEvent(localEvent);
        }
    }

    /**
     * Handles the event where EventCenter delivers it, not on this thread, and acts only when the
     * status code is 1.
     */
    private class SpeedTestCompleteReceiver extends OMEventReceiver<OMSpeedTestCompleteEvent> {

        @Override
        public void onEvent(OMSpeedTestCompleteEvent event) {
            if (event != null && event.getStatusCode() == 1) {
                Network network = ConnectionController.this.getActiveNetwork();
                // Only a mobile active network is handed to the QoE handler, and only while that
                // handler exists.
                if (network != null && network instanceof MobileNetwork) {
                    if (qoeHandler != null)
                        qoeHandler.onSpeedTestComplete(event, (MobileNetwork) network);
                }

                Logger.i("SMCConnectionManager", new Object[]{"Received successful test completed posting Connection" +
                        " Quality Result"});
                // In LATENCY_ONLY mode the stats object is cast to PingResult, so that mode must
                // deliver a PingResult.
                if (event.getTestMode() == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY) {
                    notifyPingResult((PingResult) event.getSMCSpeedTestStats());
                } else {
                    notifySpeedTestStats(event.getSMCSpeedTestStats());
                }
            }
        }
    }

    private class AvailableNetworksReceiver extends OMEventReceiver<OMAvailableNetworksEvent> {
        @Override
        public void onEvent(OMAvailableNetworksEvent event) {
            // The posted event holds a clone of the list rather than the list of the original
            // event.
            NetworkCollection collection = event.getNetworkList().clone();
            AvailableNetworksEvent localEvent = new AvailableNetworksEvent
                    (event.getUpdateType(), collection);
            ConnectionController.this.postEvent(localEvent);
        }
    }

    private class WifiStateReceiver extends OMEventReceiver<OMWiFiStateChangeEvent> {
        @Override
        public void onEvent(OMWiFiStateChangeEvent event) {
            // The previous state is accepted but dropped; handlers only use the current state.
            WifiStateChangedEvent localEvent = new WifiStateChangedEvent
                    (event.getPreviousWiFiState(), event.getCurrentWiFiState());
            ConnectionController.this.postEvent(localEvent);
        }
    }

    private class RssiReceiver extends OMEventReceiver<OMWiFiRssiEvent> {
        @Override
        public void onEvent(OMWiFiRssiEvent event) {
            RssiChangedEvent localEvent = new RssiChangedEvent(event.getRssi());
            ConnectionController.this.postEvent(localEvent);
        }
    }

    private class ConnectionEvent extends Event {
        /**
         * The fields are final and set once in the constructor; the state machine's status,
         * network, mode, code and extras reach updateConnection unchanged.
         */
        final EnumConnectionStatus status;
        final Connection network;
        final EnumConnectionMode connectionMode;
        final int statusCode;
        final Object extras;

        ConnectionEvent(EnumConnectionStatus status, Connection network,
                        EnumConnectionMode connectionMode, int statusCode, CompositeAccumulator accumulator,
                        Object extras) {
            super("ConnectionEvent");
            this.status = status;
            this.network = network;
            this.connectionMode = connectionMode;
            this.statusCode = statusCode;
            this.extras = extras;
        }
    }

    private class AvailableNetworksEvent extends Event {
        /**
         * The update type is later turned into the error code passed to NetworksListener.
         */
        final OMAvailableNetworksEvent.EnumUpdateType updateType;
        final NetworkCollection networkList;

        AvailableNetworksEvent(OMAvailableNetworksEvent.EnumUpdateType updateType,
                               NetworkCollection networkList) {
            super("AvailableNetworksEvent");

            this.updateType = updateType;
            this.networkList = networkList;
        }
    }

    private class WifiStateChangedEvent extends Event {
        /**
         * The only state kept by this event is the new radio state.
         */
        final int currentWiFiState;

        WifiStateChangedEvent(int previousWiFiState, int currentWiFiState) {
            super("WiFiStateChangedEvent");
            this.currentWiFiState = currentWiFiState;
        }
    }

    private class RssiChangedEvent extends Event {
        /**
         * Raw RSSI; the signal level is derived from it in handleRssiChanged.
         */
        final int rssi;

        RssiChangedEvent(int rssi) {
            super("RssiChangedEvent");
            this.rssi = rssi;
        }
    }

    /**
     * Receive Event sent by any network change and connection related activity.
     * Notify the same to any listener
     *
     * @param event
     */
    private void handleConnectionEvent(ConnectionEvent event) {
        // Progress events always request status notification, unlike refreshActiveNetwork, which
        // passes false.
        updateConnection(event.network, event.status, event.connectionMode, event.statusCode,
                event.extras, true);
    }

    private void handleAvailableNetworks(AvailableNetworksEvent event) {

        // The snapshot is cleared before it is rebuilt, so nothing from an earlier scan is kept.
        networkListState.clear();
        ActiveNetworkInfo activeNetworkInfo = event.networkList.getActiveNetworkInfo();

        // This local variable shadows the field of the same name; the cached current network is
        // not changed by a scan.
        WifiNetwork currentNetwork = null;
        if (activeNetworkInfo != null) {
            WiFiNetwork idleNetwork = activeNetworkInfo.getNetwork();
            if (idleNetwork != null)
                currentNetwork = new WifiNetwork(idleNetwork);
        }
        networkListState.setActiveNetwork(currentNetwork);

        ArrayList<WiFiNetwork> coldNetworkList = event.networkList.getColdNetworks();

        ArrayList<WifiNetwork> networkList = new ArrayList<>();
        if (coldNetworkList != null) {

            // Null entries in the cold list are skipped, and the others are wrapped one by one.
            for (WiFiNetwork network : coldNetworkList) {
                if (network != null) {
                    networkList.add(new WifiNetwork(network));
                }
            }
        }
        networkListState.setNetworkList(networkList);

        // if SDK is > M check for location permission and return error if not available
        if (DeviceInfo.getAndroidSdkVersion() >= 23) {
            // Example: on SDK 23 or higher, location permission granted but no provider enabled
            // gives error code 2; without the permission, code 1 is set and providers are not
            // checked.
            if (!PermissionManager.getInstance(context).hasLocationPermission()) {
                networkListState.setErrorCode(1);// no location permission
            } else if (!LocationUtil.isAnyProviderEnabled(context)) {
                networkListState.setErrorCode(2);// no location provider enabled
            }
        }
        //notify listeners about the network state
        notifyNetworksAvailable(networkListState.clone(), ConnectionCodes.updateTypeToCode(event
                .updateType));
    }

    private void handleWifiStateChanged(WifiStateChangedEvent event) {
        // Stored before posting; each runnable reads the field when it runs, so a listener sees
        // the latest stored state at that moment.
        wifiRadioState = event.currentWiFiState;
        Logger.i("SMCConnectionManager", new Object[]{String.format("Wifi State Change update : " +
                "CurrentWifiState = %s", ConnectionCodes.wifiStateName(wifiRadioState))});

        synchronized (wifiStateListeners) {
            for (final WifiStateListener listener : wifiStateListeners.keySet()) {
                Handler handler = wifiStateListeners.get(listener);
                if (handler == null) {
                    handler = mainHandler;
                }
                handler.post(new Runnable() {
                    public void run() {
                        listener.onWiFiRadioStateChanged(wifiRadioState);
                    }
                });
            }
        }
    }

    private void handleRssiChanged(RssiChangedEvent event) {
        final int rssi = event.rssi;
        // Computed once and captured, so every listener gets the same level for this event.
        final int signalLevel = connectionManager.getSignalLevel(rssi);

        synchronized (signalLevelListeners) {

            for (final SignalLevelListener listener : signalLevelListeners.keySet()) {

                Handler handler = signalLevelListeners.get(listener);

                if (handler == null) {
                    handler = mainHandler;

                }
                handler.post(new Runnable() {
                    public void run() {
                        listener.onSignalLevelChanged(signalLevel);
                    }
                });

            }
        }


    }

    private synchronized void updateConnection(Connection network, EnumConnectionStatus status,
                                               EnumConnectionMode connectionMode, int statusCode,
                                               Object extras, boolean notifyConnection) {
        // A null network leaves all cached state as it was and posts nothing.
        if (network == null) {
            Logger.e("SMCConnectionManager", "Network is null!");

            return;
        }


        // Only MDS and Wi-Fi networks replace currentNetwork; another Connection type keeps the
        // earlier value, which is then reported.
        if (network instanceof MdsNetwork) {
            currentNetwork = new MobileNetwork((MdsNetwork) network);
        } else if (network instanceof WiFiNetwork) {
            currentNetwork = new WifiNetwork((WiFiNetwork) network);
            WifiNetwork activeNetwork = (WifiNetwork) currentNetwork;
            /*
             * On Android P and above the SSID and BSSID can only be read with
             * ACCESS_FINE_LOCATION. If the ssid is empty or unknown, read it from the
             * current connection info.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On Android P and later, an empty SSID or one equal to "<unknown ssid>" is filled
                // in from the live connection info, but only while fine-location permission is
                // granted.
                if (StringUtils.isNullOrEmpty(activeNetwork.getSsid())
                        || activeNetwork.getSsid().equals("<unknown ssid>")) {
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        ConnectionManagerSM sm = ConnectionManagerSM.getInstance(context);
                        WifiConnectionInfo connectionInfo =
                                sm.getWifiConnectionInfo();
                        if (connectionInfo != null) {
                            String bssid = connectionInfo.getBssid();
                            String ssid = connectionInfo.getSSID();
                            activeNetwork.setBssid(bssid);
                            activeNetwork.setSsid(WiFiNetwork.stripSsidQuotes(ssid));
                            //update the network obj as well so that the same needs to be maintained
                            // for other usage like assess networks.
                            ((WiFiNetwork) network).setSsid(WiFiNetwork.stripSsidQuotes(ssid));
                            ((WiFiNetwork) network).setBssid(bssid);
                            // Both the cached copy and the state machine's original object are
                            // updated first, and then the original is assessed with the corrected
                            // SSID and BSSID.
                            sm.assessNetwork((WiFiNetwork) network);
                        }
                    } else {
                        // Without the permission, an empty SSID is replaced with the unknown
                        // marker so listeners never get an empty SSID here.
                        activeNetwork.setSsid("<unknown ssid>");
                    }
                }
            }
        }

        // When statusToCode returns -1, connectionStatus and connectionCode keep their earlier
        // values and no status callback is posted; mode and extras are still updated.
        int statusCode2 = ConnectionCodes.statusToCode(status);

        connectionModeCode = ConnectionCodes.modeToCode(connectionMode);

        connectionExtras = extras;

        Network networkClone = cloneNetwork(currentNetwork);

        if (statusCode2 != -1) {
            connectionCode = ConnectionCodes.toStatusCode(statusCode2, statusCode, extras);
            connectionStatus = statusCode2;

            // For status 111 the clone sent to listeners, not the cached network, is marked with
            // the current time.
            if (connectionStatus == 111) {
                if (networkClone instanceof WifiNetwork)
                    ((WifiNetwork) networkClone).onTimeout(System.currentTimeMillis());
            }

            // Defaults to 0; the QoE action code is taken only from InheritSourceCodes extras.
            int qoeActionCode = 0;
            // get qoe action code
            if (connectionExtras != null && connectionExtras instanceof
                    InheritSourceCodes)
                qoeActionCode = (((InheritSourceCodes) connectionExtras)
                        .getQoeActionCode());

            // Notify status listeners only when requested by the caller
            if (notifyConnection) {
                notifyConnectionStatus(connectionStatus, connectionCode, networkClone,
                        connectionModeCode, qoeActionCode, connectionExtras);
            }
        }

        // This check is not gated by notifyConnection and can use an unchanged status when mapping
        // failed, so connection listeners may be posted during a silent refresh.
        if (ConnectionCodes.isConnectedCode(connectionStatus) || ConnectionCodes
                .isDisconnectedCode(connectionStatus)) {
            notifyConnection(ConnectionCodes.isConnectedCode(connectionStatus), networkClone);
        }

        // The network is cleared only after the listeners were posted, so the disconnect callback
        // still carries the clone.
        if (status == EnumConnectionStatus.DISCONNECTED) {
            currentNetwork = null;
        }
    }


    /**
     * Posts one runnable per listener in registration order; the captured values are final, so
     * later updates do not change what a posted callback receives.
     */
    private void notifyConnection(final boolean connected, final Network network) {
        Logger.i("SMCConnectionManager",
                new Object[]{String.format("Connection Available = %s, Network = %s",
                        connected, network == null ? "" : network.toString())});

        synchronized (connectionListeners) {
            for (final ConnectionListener listener : connectionListeners.keySet()) {
                Handler handler = connectionListeners.get(listener);

                if (handler == null) {
                    handler = mainHandler;
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnection(connected, network);
                    }
                });
            }
        }
    }

    /**
     * All values, including extras, are captured at post time, so a callback reports the state of
     * this update even if another has arrived.
     */
    private void notifyConnectionStatus(final int connectionState, final int statusCode,
                                        final Network network,
                                        final int connectionMode, final int qoeActionCode,
                                        final Object extras) {
        Logger.i("SMCConnectionManager",
                new Object[]{"Connection status update : ConnectionState = ",
                        connectionState, " ConnectionStatusCode = ", statusCode,
                        " CurrentNetwork = ", network == null ? "" : network.toString(),
                        " ConnectionMode = ", connectionMode});

        synchronized (connectionStatusListeners) {
            for (final ConnectionStatusListener listener : connectionStatusListeners.keySet()) {
                Handler handler = connectionStatusListeners.get(listener);

                if (handler == null) {
                    handler = mainHandler;
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnectionStatusChanged(connectionState, statusCode,
                                network, connectionMode, qoeActionCode, extras);
                    }
                });
            }
        }
    }

    /**
     * The speed-test receiver is subscribed in the constructor, so these four are the ones whose
     * events are handled through onEvent.
     */
    private void subscribeEvents() {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);
        eventCenter.subscribe(OMAvailableNetworksEvent.class, availableNetworksReceiver);
        eventCenter.subscribe(OMWiFiStateChangeEvent.class, wifiStateReceiver);
        eventCenter.subscribe(OMWiFiRssiEvent.class, rssiReceiver);
    }

    /**
     * Receives a clone made by the caller, so every listener of one update shares that single
     * snapshot.
     */
    private void notifyNetworksAvailable(final NetworkSnapshot list, final int errorCode) {
        synchronized (networksListeners) {
            for (final NetworksListener listener : networksListeners.keySet()) {
                Handler handler = networksListeners.get(listener);

                if (handler == null) {
                    handler = mainHandler;
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onNetworksAvailable(list, errorCode);
                    }
                });
            }
        }
    }

    /**
     * Reads the non-broadcast networks from the database; a null list saves nothing.
     */
    private void saveNonBroadcastNetworks() {
        // get the non-broadcast networks from the db
        WifiNetworkHelper nwHelper = WifiNetworkHelper.getInstance(context);

        List<WifiNetworkHelper.NetworkSummary> nbNetworks = nwHelper.getNonBroadcastNetworks();

        if (nbNetworks != null) {
            for (int i = 0; i < nbNetworks.size(); i++) {
                WifiNetworkHelper.NetworkSummary nw = nbNetworks.get(i);
                // Converts the stored security name to the encryption name that the store's lookup
                // takes, before the network is saved.
                String internalEncryptionName = WiFiNetwork.ipass2AndroidWifiEncryption(nw
                        .getSecurity());

                WiFiNetwork tempNetwork = networkStore.getNetwork(nw.getSSID(),
                        internalEncryptionName);

                connectionManager.saveNetwork(tempNetwork);

            }
        }
    }

    /**
     * This method fetches the device's current network information aka (active tempNetwork) and
     * updates the connection state
     */
    private void refreshActiveNetwork() {
        // If wifi is currently active, use the cached active network information.
        if (connectionManager.isWifiActive()) {

            // Wi-Fi takes precedence over MDS; state is updated with notification off, so status
            // listeners are not posted, though connection listeners still may be.
            ActiveNetworkInfo activeNetworkInfo = NetworkService.getInstance(context)
                    .getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.getNetwork() != null) {

                updateConnection(activeNetworkInfo.getNetwork(),
                        activeNetworkInfo.getNetwork().getConnectionStatus(),
                        activeNetworkInfo.getConnectionMode(),
                        activeNetworkInfo.getStatusCode(),
                        activeNetworkInfo.getExtras(),
                        false);
            }

        } else if (MdsUtil.isMdsConnected(context)) {
            // If we have an MDS connection, we will report this as the active network.
            MdsNetwork mdsNetwork = NetworkService.getInstance(context).getMdsNetwork();
            // An MDS network is reported as CONNECTED with mode UNINITIALIZED, status code -1 and
            // no extras; when neither Wi-Fi nor MDS is active, nothing changes.
            if (mdsNetwork != null) {
                updateConnection(mdsNetwork,
                        EnumConnectionStatus.CONNECTED,
                        EnumConnectionMode.UNINITIALIZED,
                        -1,
                        null,
                        false);
            }
        }

    }

}
