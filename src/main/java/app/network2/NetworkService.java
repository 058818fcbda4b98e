/*
 * Keeps the app's picture of nearby Wi-Fi networks. It turns raw scan results into a sorted
 * NetworkCollection of visible networks and an OMNetworkCollection of per-SSID and per-BSSID
 * entries, tracks the active and MDS connections, and rebroadcasts network availability and
 * connection progress on the EventCenter bus. Most bus receivers wrap their event in a private
 * Event subclass and post it to this EventHandlerThread; onEvent then dispatches it to a handler
 * that usually locks the instance while it changes the collections. Themis responses set ranking
 * statuses, and connection history decides blacklisting. A NetworkRefresher rebuilds every
 * collection from the last scan after provisioning, debug-mode, ACA or minimum-ranking changes.
 */
package app.network2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.conn.Connection;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WiFiManager;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.RecentConnectionRecord;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMAvailableNetworksEvent.EnumUpdateType;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMinThemisRankingChangedEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.network.NetworkLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.themis.AccessPointInfo;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton that also owns its own event thread; getInstance builds it once, and the
 * constructor starts the thread and subscribes every receiver through initialize().
 */
public final class NetworkService extends EventHandlerThread implements ProvisionReceiver.ProvisionCallback
{
	/**
	 * Used both as the thread name passed to the superclass and as the log tag.
	 */
	private static final String TAG = "OM.NetworkService";
	/**
	 * Created lazily and only inside the synchronized getInstance, so concurrent first callers
	 * still get one instance.
	 */
	private static NetworkService instance;

	/**
	 * Networks that pass isFilteredNetwork, together with the active network and any MDS network;
	 * its network list is replaced on every non-empty scan.
	 */
	private NetworkCollection networkCollection;
	/**
	 * Per-SSID OMNetwork entries plus the extra per-BSSID WiFiNetworks of each scan; the source
	 * for associated BSSIDs, frequencies and Themis ranking status.
	 */
	private OMNetworkCollection omNetworks;
	/**
	 * Networks that isFilteredNetwork rejected; getNetwork checks it so a filtered SSID is not
	 * reloaded and re-added on every lookup.
	 */
	private NetworkList filteredCollection;
	/**
	 * Only used to sort network lists before they are stored or broadcast.
	 */
	private NetworkSorter networkCache;

	private Context context;

	/**
	 * Seeded from ApplicationPrefs in the constructor and afterwards changed only by
	 * PreferenceReceiver; getNetwork reads it to choose FHIS or directory records.
	 */
	private boolean fhisDebugMode;
	private boolean dsDebugMode;

	private PreferenceReceiver preferenceReceiver;

	/**
	 * Null until the first RECEIVED_IP status; handleConnectionStatus assigns it immediately
	 * before addConnectionDetails, the only place it is read.
	 */
	private FrequencyProvider frequencyProvider;

	// indicates whether the current Wi-Fi radio is on/off
	private boolean wifiDisabled = false;

	// set if fhis debug mode was cleared
	private boolean fhisDebugCleared;

	/**
	 * Keeps track of whether service was initialized through a call to initialize().
	 * Check value to avoid double initialization
	 */
	private boolean initialized;

	/**
	 * Non-null only while Themis is running; onSuspendState sets it back to null, so every use
	 * checks for null first.
	 */
	private  ThemisHandler themisManager;
	private ThemisResponseReceiver themisResponseReceiver;
	private AcaStateReceiver acaReceiver;
	/**
	 * Receiver for Provision event
	 */
	private ProvisionReceiver provisionReceiver;

    /**
     * Indicates whether a preferred network appeared in the scan results.
     */
	private boolean hasPreferredNetwork;

	/**
	 * True when the stored app activated state is 3 at construction or after onSuspendState; while
	 * true, neither initialize nor onProvisionCallback creates a ThemisHandler.
	 */
	private boolean suspended = false;
	/**
	 * Stops a second ThemisHandler being created; onResumeState resets it so the next successful
	 * provision callback can start Themis again.
	 */
	private boolean themisStarted = false;
    private MinRankingReceiver minRankingReceiver;

	/**
	 * Returns the connection frequency for a network, with -1.0 meaning unknown;
	 * addConnectionDetails omits the frequency entry in that case.
	 */
	private interface FrequencyProvider
	{
		double getFrequency(WiFiNetwork network);
	}

	/**
	 * Ignores its argument and reports the frequency of the current Wi-Fi connection, or -1.0 when
	 * ConnectionManagerSM has no connection info.
	 */
	private class WifiFrequencyProvider implements FrequencyProvider
	{
		@Override
		public double getFrequency(WiFiNetwork network)
		{
			WifiConnectionInfo wifiInfo = ConnectionManagerSM.getInstance(context).getWifiConnectionInfo();
			return wifiInfo != null ? wifiInfo.getFrequency() : -1.0;
		}
	}

	/**
	 * Looks the frequency up by SSID and BSSID in the latest scan data held in omNetworks, instead
	 * of asking the platform.
	 */
	private class MdsFrequencyProvider implements FrequencyProvider
	{
		@Override
		public double getFrequency(WiFiNetwork network)
		{
			return getFrequencyValue(network.getSSID(), network.getBSSID());
		}
	}

	/**
	 * The collections and receivers are created before initialize() runs, because initialize
	 * starts the thread and subscribes these receiver objects, and events may then arrive at once.
	 */
	private NetworkService(Context context)
	{
		super(TAG);
		// disable event logging
		super.setEventLoggingEnabled(false);
		this.context = context;
		this.initialized = false;

		networkCollection = new NetworkCollection();
		networkCache = new NetworkSorter();
		filteredCollection = new NetworkList();
		omNetworks = new OMNetworkCollection();

		fhisDebugMode = ApplicationPrefs.getInstance(context).isFhisDebugModeON();
		dsDebugMode = ApplicationPrefs.getInstance(context).isDSDebugModeON();
		// create pref receiver
		preferenceReceiver = new PreferenceReceiver();
		//create aca receiver
		acaReceiver = new AcaStateReceiver();
		//create themisResponseReceiver
		themisResponseReceiver = new ThemisResponseReceiver();

        minRankingReceiver = new MinRankingReceiver();

		// 3 = deactivated app state
		if (ApplicationPrefs.getInstance(this.context).getAppActivatedState() == 3)
			suspended = true;
		// Runs last, after suspended has been read from the preferences, so a deactivated app
		// never creates a ThemisHandler here.
		initialize();
	}

	/**
	 * Only the context of the first call is kept; contexts passed on later calls are ignored.
	 */
	public static synchronized NetworkService getInstance(Context context)
	{
		if (instance == null)
			instance = new NetworkService(context);
		return instance;
	}

	/**
	 * Starts the event thread, starts Themis unless suspended, subscribes the permanent receivers
	 * and registers for provision callbacks; the initialized flag stops a second call from
	 * repeating any of this.
	 */
	private void initialize()
	{
		if (!initialized)
		{
			super.start();
			if (!themisStarted && !suspended)
			{
				themisManager = new ThemisHandler(context);
				subscribeThemisEvents();
				themisStarted = true;
			}
			registerEventSubscriptions();
			initialized = true;
			//Register for provision events
			provisionReceiver = new ProvisionReceiver();
			provisionReceiver.register(this);
		}
	}

	/**
	 * Maps an RSSI in dBm to a bucket from 0 to numLevels - 1 through Android's WifiManager;
	 * updateNetworkList asks for 4 levels, so the UI level is 0 to 3.
	 */
	public int calculateSignalLevel(int rssi, int numLevels)
	{
		return WifiManager.calculateSignalLevel(rssi, numLevels);
	}


    /**
     * These four receivers are live only while Themis runs, so preference, ACA, Themis response
     * and minimum-ranking events are not seen while suspended; unsubscribeThemisEvents removes the
     * same four objects.
     */
    private void subscribeThemisEvents()
    {
        EventCenter bus = EventCenter.getInstance();
        // register for preference change events
        bus.subscribe(OMPreferenceCheckedEvent.class, preferenceReceiver);
        //subscribe for AcaStateChange
        bus.subscribe(OMAcaStateChangeEvent.class, acaReceiver);
        bus.subscribe(OMThemisFindAPResponseEvent.class, themisResponseReceiver);
        bus.subscribe(OMMinThemisRankingChangedEvent.class, minRankingReceiver);
    }

	private void unsubscribeThemisEvents()
	{
		EventCenter bus = EventCenter.getInstance();
		// unregister from preference change events
		bus.unsubscribe(preferenceReceiver);
		//unsubscribe from AcaStateChange
		bus.unsubscribe(acaReceiver);
		bus.unsubscribe(themisResponseReceiver);
        bus.unsubscribe(minRankingReceiver);
	}

	/**
	 * Each receiver here is a fresh instance with no stored reference, so these subscriptions stay
	 * for the life of the process and are never removed.
	 */
	private void registerEventSubscriptions()
	{
		EventCenter center = EventCenter.getInstance();

		center.subscribe(OMWiFiScanResultEvent.class, new ScanResultReceiver());
		center.subscribe(OMConnectionEvent.class, new ConnectionEventReceiver());
		center.subscribe(OMPreferredNetworkEvent.class, new PreferredNetworkReceiver());
		center.subscribe(OMRecentConnectionHistoryEvent.class, new RecentHistoryReceiver());
		center.subscribe(OMWiFiRssiEvent.class, new RssiReceiver());
		center.subscribe(OMWiFiStateChangeEvent.class, new WifiStateReceiver());
		center.subscribe(OMWiFiNetworkExclusiveChangeEvent.class, new ExclusiveChangeReceiver());

		NetworkLog.i(TAG, "registered for events - success");
	}

	public List<String> getAssociatedBSSIDs(String ssid)
	{
		return omNetworks.getAssociatedBSSIDs(ssid);
	}

	/**
	 * Returns a clone of the stored network, creating and loading one on a miss. Example: an SSID
	 * not in the collection gets a placeholder, a FHIS or directory record is loaded, and the
	 * placeholder is then stored either in the visible collection or in filteredCollection. If the
	 * SSID is already in filteredCollection, nothing is loaded or stored and a clone of the bare
	 * placeholder is returned.
	 */
	public WiFiNetwork getNetwork(String ssid, String security)
	{
		synchronized (this)
		{
			WiFiNetwork network = networkCollection.getNetwork(ssid, security);
			if (network == null)
			{
				NetworkLog.i(TAG, "Creating ", ssid);
				// The placeholder has an empty BSSID, empty third field, zero signal and zero
				// frequency until a scan fills them in.
				network = new WiFiNetwork(ssid, "", "", 0, 0.0, security);
				// filtered networks should remain in their own collection
				if (filteredCollection.getNetwork(ssid, security) == null)
				{
					if (fhisDebugMode)
					{
						loadFhisRecord(network);
					}    // FHIS debug mode
					else
					{
						// One-shot: the first lookup miss after FHIS debug mode was switched off
						// clears the IpassNwListStore cache, then the flag is reset so later
						// misses skip this.
						if (fhisDebugCleared)
						{
							NetworkLog.i(TAG, "Clearing networks cache - Fhis debug mode event OFF");
							IpassNwListStore.getInstance(context).clearCache();
							fhisDebugCleared = false;
						}
						loadDirectoryRecord(network);
					}

					// A network that is rejected here never enters networkCollection, so scans and
					// broadcasts will not list it until filteredCollection is cleared and it is
					// looked up again.
					if (!isFilteredNetwork(network))
					{
						networkCollection.addNetwork(network);
					}
					else
					{
						filteredCollection.add(network);
						NetworkLog.i(TAG, "***Filtered network:", network.ssid);
					}
					// possibly set by other thread
					WiFiNetwork currentNetwork = networkCollection.getNetwork(ssid, security);
					// Re-reads the collection so that, if an entry for this SSID and security is
					// found there, the clone below is taken from that stored entry rather than
					// from the local placeholder.
					if (currentNetwork != null)
					{
						network = currentNetwork;
					}
				}
			}
			// clone here
			return network.clone();
		}
	}

	/**
	 * Passes the suspended flag into the record load, and sets the CM policy whose do-not-show
	 * setting isFilteredNetwork later checks.
	 */
	private void loadDirectoryRecord(WiFiNetwork network)
	{
		if (network != null)
		{
			NetworkLog.i(TAG, "loadDirectoryRecord for Network=", network.ssid);
			network.loadDirectoryRecord(context, suspended);
			network.setCmPolicy(Config.getInstance(context).getCMPolicy(network.ssid));
		}
	}

	/**
	 * Used only for networks that isBlackListed reports, right before their ranking status is set
	 * to 100.
	 */
	private void loadPersonalDirectoryRecord(WiFiNetwork network)
	{
        if (network != null)
        {
            NetworkLog.i(TAG, "loadPersonalDirectoryRecord for Network=", network.ssid);
            network.loadPersonalDirectoryRecord(context);
        }
	}

	private void loadFhisRecord(WiFiNetwork network)
	{
		if (network != null)
		{
			NetworkLog.i(TAG, "loadFhisRecord for Network=", network.ssid);
			network.initFhisNetworkFields(context);
		}
	}

	public OMNetwork getOMNetwork(String ssid)
	{
		return omNetworks.getOMNetwork(ssid);
	}

	/**
	 * Callers and broadcasts get a clone, so changes they make do not reach the stored collection.
	 */
	public NetworkCollection getNetworkCollection()
	{
		return networkCollection.clone();
	}

	/**
	 * Use with caution!!! Suitable for accessing the collection to iterate over all connections and
	 * perform one time operations.
	 */
	public NetworkCollection getNetworkCollectionOriginal()
	{
		// Returns the live collection without taking the instance lock, so it can change while the
		// caller is using it.
		return networkCollection;
	}

	public MdsNetwork getMdsNetwork()
	{
		return networkCollection.getMdsNetwork();
	}

	/**
	 * Runs on this service's own thread; each private event type goes to one handler, and any
	 * other Event type is ignored.
	 */
	@Override
	protected void onEvent(Event event)
	{
		if (event instanceof ScanCompleteEvent)
		{
			onScanComplete((ScanCompleteEvent) event);
		}
		else if (event instanceof RadioStateEvent)
		{
			onWifiRadioState((RadioStateEvent) event);
		}
		else if (event instanceof RssiEvent)
		{
			onRssiChanged((RssiEvent) event);
		}
		else if (event instanceof ConnectionEvent)
		{
			onConnectionProgress((ConnectionEvent) event);
		}
		else if (event instanceof FhisDebugModeEvent)
		{
			onFhisDebugModeChanged((FhisDebugModeEvent) event);
		}
		else if (event instanceof ThemisScanListEvent)
		{
			onThemisScanListResponse((ThemisScanListEvent) event);
		}
		else if (event instanceof DsDebugModeEvent)
		{
			onDsDebugModeChanged((DsDebugModeEvent) event);
		}
	}

	/**
	 * The check is made here, when the event is handled, so a scan that finishes after Wi-Fi was
	 * turned off cannot refill the lists that onWifiRadioState emptied.
	 */
	private void onScanComplete(ScanCompleteEvent event)
	{
		synchronized (this)
		{
			// wifi state may have changed from the time the scan was initiated
			if (!wifiDisabled)
				updateNetworkList(event.getScannedNetworks());
		}
	}

	/**
	 * Listeners receive a clone of the collection, so the service can keep changing its own copy
	 * after the broadcast.
	 */
	private void broadcastAvailableNetworks(EnumUpdateType type)
	{
		OMAvailableNetworksEvent event = new OMAvailableNetworksEvent(getNetworkCollection(), type);
		EventCenter.getInstance().broadcast(event);
	}

	/**
	 * Rebuilds networkCollection and omNetworks from one scan, reusing existing WiFiNetwork
	 * objects so their loaded records persist, then always broadcasts ScanCompleted. A null or
	 * empty scan instead trims the lists through createHandler.
	 */
	private void updateNetworkList(List<ScanResult> scannedNetworks)
	{
		NetworkLog.d(TAG, "updating network list - start");

		NetworkLog.incrementCounter();

		// Both a null list and an empty list take the else branch.
		if (scannedNetworks != null && scannedNetworks.size() != 0)
		{
			HashMap<String, WiFiNetwork> newNetworks = new HashMap<String, WiFiNetwork>();
			HashMap<String, WiFiNetwork> currentNetworks = new HashMap<String, WiFiNetwork>();
			ArrayList<OMNetwork> newOMNetworks = new ArrayList<OMNetwork>();
			ArrayList<OMNetwork> currentOMNetworks = new ArrayList<OMNetwork>();
			ArrayList<String> networkNameList = new ArrayList<String>();
			List<WiFiNetwork> currentWiFiNetworks = new ArrayList<WiFiNetwork>();

			// this snapshot operation handles the situation when the network collection is updated by the NetworkRefresher
			// during the course of this method
			NetworkCollection networks = networkCollection.snapshot();

			// The first result seen for an SSID becomes that network's primary entry, with its
			// BSSID, signal and frequency; later results with the same SSID are added only as
			// access points. Example: results A/bssid1 at -50, A/bssid2 at -70 and B/bssid3 at -60
			// give two networks, with A keeping bssid1 as primary and bssid2 as an extra access
			// point. networkNameList is keyed on SSID alone, so a second result with the same SSID
			// but a different security is also treated as an extra access point.
			for (ScanResult scanResult : scannedNetworks)
			{
				// if ssid is empty don't do anything.
				if (!StringUtils.isNullOrEmpty(scanResult.SSID))
				{
					// A fresh object per result; it is only kept if it is the first for its SSID
					// or has no earlier per-BSSID entry in omNetworks.
					WiFiNetwork network = new WiFiNetwork();
					network.updateFromScanResult(scanResult);

					// if network name list is empty or does not contain current network's SSID name, we need to perform
					// additional operations otherwise the ScanResult is recorded but not otherwise included
					if (!networkNameList.contains(scanResult.SSID))
					{
						networkNameList.add(scanResult.SSID);

						// The lookup uses the snapshot, so entries added to the live collection
						// during this loop are not seen here.
						WiFiNetwork currentNetwork = networks.getNetwork(network.ssid, network.security);
						// this is a new network
						if (currentNetwork == null)
						{
							newNetworks.put(network.getSSID(), network);
							network.addAccessPoint(network.bssid, network.signalLevel, network.frequency);
							newOMNetworks.add(new OMNetwork(network));
							// Once set, this flag stays true; nothing in this code ever clears it.
							hasPreferredNetwork = hasPreferredNetwork || network.isPreferred();
							currentNetwork = network;
						}
						else
						{
							// update values so they are available for subsequent queries
							currentNetwork.setSignal(scanResult.level);
							// The existing object is reused so its loaded directory data is kept,
							// while its primary BSSID, signal and frequency are replaced by this
							// result's values.
							currentNetwork.setFrequency(scanResult.frequency);
							currentNetwork.setBssid(scanResult.BSSID);
							currentNetwork.addAccessPoint(currentNetwork.bssid, currentNetwork.signalLevel,
									currentNetwork.frequency);
							currentNetworks.put(currentNetwork.getSSID(), currentNetwork);
							currentOMNetworks.add(new OMNetwork(currentNetwork));
							hasPreferredNetwork = hasPreferredNetwork || currentNetwork.isPreferred();
						}

						// Four buckets, so the UI level is 0 to 3 for this network's current
						// primary signal.
						currentNetwork.setUISignalLevel(calculateSignalLevel(currentNetwork.signalLevel, 4));
					}
					else
					{
						// add access point
						WiFiNetwork dummyNetwork = (newNetworks.containsKey(network.getSSID())
								? newNetworks.get(network.getSSID())
								: currentNetworks.get(network.getSSID()));
						// The primary network for this SSID from this scan gets the extra BSSID as
						// an access point; it is null only if the first result for the SSID was
						// not stored in either map.
						if (dummyNetwork != null)
							dummyNetwork.addAccessPoint(network.bssid, network.signalLevel, network.frequency);

						// This reads omNetworks before it is cleared below, so the per-BSSID
						// object from the previous scan is reused when it exists, with its signal
						// and frequency updated.
						WiFiNetwork currentNetwork = omNetworks.getWiFiNetwork(network.ssid, network.bssid);
						if (currentNetwork != null)
						{
							currentNetwork.setSignal(scanResult.level);
							currentNetwork.setFrequency(scanResult.frequency);
						}
						else
							currentNetwork = network;
						currentWiFiNetworks.add(currentNetwork);
					}
				}
			}

			// Existing networks come first, then new ones; the sorter is applied to the merged
			// list before it replaces the collection's networks.
			ArrayList<WiFiNetwork> allNetworks = new ArrayList<WiFiNetwork>();
			allNetworks.addAll(currentNetworks.values());
			allNetworks.addAll(newNetworks.values());

			networkCache.sort(allNetworks);
			// Networks missing from this scan are dropped here, because the list is cleared and
			// refilled only from this scan's results.
			networkCollection.clearNetworks();
			networkCollection.addNetworks(allNetworks);

			// add new and existing networks

			omNetworks.clear();
			omNetworks.addOMNetworks(currentOMNetworks);
			omNetworks.addOMNetworks(newOMNetworks);

			omNetworks.addWifiNetworks(currentWiFiNetworks);

			NetworkLog.i(TAG, "Received", networkCollection.toString());

			// Themis post-processing runs only while a ThemisHandler exists, so no Themis requests
			// are made while suspended.
			if (themisManager != null)
				themisManager.postProcessNetworks(omNetworks.getAllOMNetworks());
		}
		else
		{
			// The availability broadcast after this branch also runs for empty scans, so listeners
			// see the trimmed list.
			NetworkLog.v(TAG, "received empty scan list");
			createHandler();
		}

		// publish event so lists encompassing all the networks can refresh
		broadcastAvailableNetworks(EnumUpdateType.ScanCompleted);
	}

	/**
	 * Removes all networks from the network collection except the current network
	 */
	private void createHandler()
	{
		// On API 23 and above an empty scan keeps only the active network in all three
		// collections; on older versions everything is cleared, including the active network.
		if (DeviceInfo.getAndroidSdkVersion() >= 23)
		{
			// keep only the active network on API level 23 and above
			WiFiNetwork activeNetwork = this.getActiveNetwork();
			networkCollection.keepOnlyNetwork(activeNetwork);
			omNetworks.keepOnlyOMNetwork(activeNetwork);
			filteredCollection.clearExcept(activeNetwork);
		}
		else
		{
			// older devices clear all networks
			releaseHandler();
		}
	}

    /**
     * The refresher locks the same monitor again; Java monitors are reentrant, so the nested lock
     * is allowed.
     */
    private void onFhisDebugModeChanged(FhisDebugModeEvent event)
    {
        synchronized (this)
        {
            new NetworkRefresher().refreshAllNetworks();
        }
    }

    /**
     * Handled like the FHIS change: a full rebuild, so every network reloads its records under the
     * new mode.
     */
    private void onDsDebugModeChanged(DsDebugModeEvent event)
    {
        synchronized (this)
        {
            new NetworkRefresher().refreshAllNetworks();
        }
    }

	/**
	 * Clear all local collections, including the active network
	 */
	private void releaseHandler()
	{
		// Clears the active network as well as the scanned and filtered lists, unlike
		// createHandler on newer API levels.
		networkCollection.clearActiveNetwork();
		networkCollection.clearNetworks();
		omNetworks.clear();
		filteredCollection.clear();
	}

	/**
	 * Carries a scan list from the bus thread to the service thread; the list reference is passed
	 * on as received.
	 */
	private class ScanCompleteEvent extends Event
	{
		private final List<ScanResult> scannedNetworks;

		public ScanCompleteEvent(List<ScanResult> scannedNetworks)
		{
			super("ScanCompleteEvent");
			this.scannedNetworks = scannedNetworks;
		}

		public List<ScanResult> getScannedNetworks()
		{
			return scannedNetworks;
		}
	}

	private class RssiEvent extends Event
	{
		private final int rssi;

		public RssiEvent(int rssi)
		{
			super("WiFiRssiChangeEvent");
			this.rssi = rssi;
		}

		public int getRssi()
		{
			return rssi;
		}
	}

	/**
	 * Holds one of the WifiManager WIFI_STATE_* values; only WIFI_STATE_DISABLED is acted on.
	 */
	private class RadioStateEvent extends Event
	{
		private final int radioState;

		public RadioStateEvent(int radioState)
		{
			super("WiFiRadioEvent");
			this.radioState = radioState;
		}

		public int getRadioState()
		{
			return radioState;
		}
	}

	/**
	 * A copy of an OMConnectionEvent's data for the service thread; the outer class reads its
	 * private fields directly, which Java allows for inner classes.
	 */
	private class ConnectionEvent extends Event
	{

		private final EnumConnectionStatus status;
		private final Connection network;
		private final EnumConnectionMode connectionMode;
		private final int statusCode;
		private final CompositeAccumulator accumulator;
		private final String currentSessionId;
		private final String baseSessionId;
		private final Object extras;

		public ConnectionEvent(EnumConnectionStatus status, Connection network, EnumConnectionMode connectionMode, int statusCode,
							   CompositeAccumulator accumulator, String currentSessionId, String baseSessionId, Object extras)
		{
			super("ConnectionEvent");
			this.status = status;
			this.network = network;
			this.connectionMode = connectionMode;
			this.statusCode = statusCode;
			this.accumulator = accumulator;
			this.currentSessionId = currentSessionId;
			this.baseSessionId = baseSessionId;
			this.extras = extras;
		}
	}

	/**
	 * Marker event with no data; the new mode is already stored in fhisDebugMode before it is
	 * posted.
	 */
	private class FhisDebugModeEvent extends Event
	{
		public FhisDebugModeEvent()
		{
			super("FhisDebugModeChangeEvent");
		}
	}

	private class DsDebugModeEvent extends Event
	{
		public DsDebugModeEvent()
		{
			super("DSDebugModeChangeEvent");
		}
	}

	/**
	 * Only wraps and posts the list, so the scan is processed on the service thread rather than
	 * the bus thread.
	 */
	private class ScanResultReceiver extends OMEventReceiver<OMWiFiScanResultEvent>
	{
		@Override
		public void onEvent(OMWiFiScanResultEvent event)
		{
			List<ScanResult> networkScanList = event.getNetworkScanList();
			ScanCompleteEvent scanCompleteEvent = new ScanCompleteEvent(networkScanList);
			postEvent(scanCompleteEvent);
		}
	}

	/**
	 * Returns true for null, for networks whose CM policy says do-not-show, and for 802.1X records
	 * that either do not come from the directory or are exclusive. Example: a directory 802.1X
	 * network that is not exclusive stays visible, and marking it exclusive hides it.
	 */
	private boolean isFilteredNetwork(WiFiNetwork network)
	{
		if (network == null)
		{
			return true;
		}
		else if (network.getCmPolicy() != null && network.getCmPolicy().getDoNoShow())
		{
			return true;
		}
        else if (network.nwRecord != null && network.nwRecord.is8021X() && (network.nwRecord.getSource() != IpassNwRecord.Source.DIRECTORY || network.isExclusive()))
        {
            // 802.1x records that are not from the directory, or exclusive ones, are not shown
            NetworkLog.d(TAG, String.format("Filtered network: %s(%s-%s)", network.ssid, network.security, network.bssid));
            return true;
        }

		return false;
	}

	/**
	 * Copies every field into a ConnectionEvent so that onConnectionProgress runs on the service
	 * thread.
	 */
	private class ConnectionEventReceiver extends OMEventReceiver<OMConnectionEvent>
	{
		@Override
		public void onEvent(OMConnectionEvent event)
		{
			ConnectionEvent connectionEvent = new ConnectionEvent(event.getStatus(), event.getNetwork(),
					event.getConnectionMode(), event.getStatusCode(), event.getAccumulator(), event.getCurrentSessionId(),
					event.getBaseSessionId(), event.getExtras());
			postEvent(connectionEvent);
		}
	}

	/**
	 * Wi-Fi and MDS connections update different state. Progress and availability are broadcast
	 * for every non-null event, including Connection types that are neither.
	 */
	private void onConnectionProgress(ConnectionEvent event)
	{
		if (event == null)
		{
			NetworkLog.e(TAG, "encountered null connection progress event argument");
			return;
		}
		synchronized (this)
		{
            Connection connection = event.network;

            if (connection instanceof WiFiNetwork)
            {
                handleConnectionStatus(event);
                // A CONNECTED_WALLED status makes the Themis handler process the current OM
                // networks again.
                if (event.status == EnumConnectionStatus.CONNECTED_WALLED && themisManager != null)
                    themisManager.postProcessNetworks(omNetworks.getAllOMNetworks());
            }
            else if (connection instanceof MdsNetwork)
            {
                if (event.status == EnumConnectionStatus.DISCONNECTED)
                {
                    networkCollection.clearMdsNetwork();
                    NetworkLog.i(TAG, "DISCONNECTED - removed MDS network");
                }
                else
                {
                    // The MDS network is recorded only while a ThemisHandler exists; without one a
                    // CONNECTED MDS event changes nothing here.
                    if (event.status == EnumConnectionStatus.CONNECTED && themisManager != null)
                    {
                        MdsNetwork mdsNetwork = (MdsNetwork) connection;
                        networkCollection.setMdsNetwork(mdsNetwork);
                        NetworkLog.i(TAG, "CONNECTED - added MDS network");
                        themisManager.postProcessNetworks(omNetworks.getAllOMNetworks());
                    }
                }
            }

            // Progress goes out on the main thread, while the availability broadcast uses the
            // plain broadcast call.
            broadcastConnectionProgress(event);
            broadcastAvailableNetworks(EnumUpdateType.ConnectionStatusUpdate);
        }
	}

	/**
	 * The active network is set for every status first, so DISCONNECTED briefly sets it and then
	 * clears it.
	 */
	private void handleConnectionStatus(ConnectionEvent event)
	{
		WiFiNetwork network = (WiFiNetwork) event.network;
		EnumConnectionStatus status = event.status;
		CompositeAccumulator accumulator = event.accumulator;
		NetworkLog.d(TAG, String.format("Network=%s Status=%s", network.ssid, status.toString()));
		networkCollection.setActiveNetwork(event.connectionMode, (WiFiNetwork) event.network, status,
				event.statusCode, event.extras);
		if (status == EnumConnectionStatus.DISCONNECTED)
		{
			networkCollection.clearActiveNetwork();
		}
		else if (status == EnumConnectionStatus.RECEIVED_IP)
		{
			// Android versions below 5.0 have no api for frequency detection, so MDS is used instead
			frequencyProvider = (DeviceInfo.getAndroidSdkVersion() < 21) ? new MdsFrequencyProvider() : new WifiFrequencyProvider();
			addConnectionDetails(network, accumulator);
			// An MDS network left over from an earlier connection is dropped once a Wi-Fi
			// connection gets an IP and MDS is no longer connected.
			if (!MdsUtil.isMdsConnected(context))
			{
				networkCollection.clearMdsNetwork();
			}
		}
	}

	/**
	 * Adds a link-speed entry and, when known, a frequency entry to the accumulator. With no
	 * connection info the link-speed value is just "Mbps". A frequency of 2412.0 is stored as
	 * "2412.0MHz"; -1.0 adds nothing.
	 */
	private void addConnectionDetails(WiFiNetwork network, CompositeAccumulator accumulator)
	{
		WifiConnectionInfo wifiInfo = ConnectionManagerSM.getInstance(context).getWifiConnectionInfo();
		String linkSpeed = wifiInfo != null ? String.valueOf(wifiInfo.getLinkSpeed()) : "";
		accumulator.addLeafAccumulator(new LeafAccumulator("linkSpeed", linkSpeed + "Mbps"));
		double frequency = frequencyProvider.getFrequency(network);
		if (frequency != -1.0)
		{
			accumulator.addLeafAccumulator(new LeafAccumulator("frequency", String.valueOf(frequency + "MHz")));
		}
	}

	/**
	 * Repackages the event field by field into a public OMConnectionProgressEvent.
	 */
	private void broadcastConnectionProgress(ConnectionEvent event)
	{
		OMConnectionProgressEvent progressEvent = new OMConnectionProgressEvent(event.status, event.network,
				event.connectionMode, event.statusCode, event.accumulator, event.currentSessionId, event.baseSessionId, event.extras);
		EventCenter.getInstance().broadcastOnMainThread(progressEvent);
	}

	/**
	 * Runs on the bus thread without the instance lock and looks the network up by SSID only; the
	 * stored network, not a clone, receives OnLoginSuccess.
	 */
	private class RecentHistoryReceiver extends OMEventReceiver<OMRecentConnectionHistoryEvent>
	{
		@Override
		public void onEvent(OMRecentConnectionHistoryEvent event)
		{
			if (event == null)
				return;
			NetworkLog.i(TAG, "received recent history event");
			WiFiNetwork network = networkCollection.getNetwork(event.getConnectionRecord().getSsid());
			if (network != null)
			{
				int statusCode = event.getConnectionRecord().getConnectionStatusCode();
				// successful login status codes
				if (statusCode == 18050 || statusCode == 17050
						|| statusCode == 22000
						|| statusCode == 26050
						|| statusCode == 27050
						|| statusCode == 27051
						|| statusCode == 27056)
					network.OnLoginSuccess();
			}
		}
	}

	private class RssiReceiver extends OMEventReceiver<OMWiFiRssiEvent>
	{
		@Override
		public void onEvent(OMWiFiRssiEvent event)
		{
			RssiEvent rssiEvent = new RssiEvent(event.getRssi());
			postEvent(rssiEvent);
		}
	}

	private class WifiStateReceiver extends OMEventReceiver<OMWiFiStateChangeEvent>
	{
		@Override
		public void onEvent(OMWiFiStateChangeEvent event)
		{
			RadioStateEvent radioEvent = new RadioStateEvent(event.getCurrentWiFiState());
			postEvent(radioEvent);
		}
	}

	/**
	 * Only WIFI_STATE_DISABLED clears the lists; every other state, including enabling, just
	 * clears wifiDisabled, and the next scan refills the lists.
	 */
	private void onWifiRadioState(RadioStateEvent event)
	{
		int radioState = event.getRadioState();
		NetworkLog.i(TAG, String.format("Wi-Fi status changed: %s",
				WiFiManager.getHumanReadableWifiState(radioState)));
		if (radioState == WifiManager.WIFI_STATE_DISABLED)
		{
			NetworkLog.i(TAG, "WIFI disabled - removing all networks from list");
			releaseHandler();
			wifiDisabled = true;
			// inform selectors that there are no more networks, so selection list is cleared
			broadcastAvailableNetworks(EnumUpdateType.ScanCompleted);
		}
		else
		{
			wifiDisabled = false;
		}
	}

	/**
	 * Applies the new RSSI to the active network's rank, on the service thread.
	 */
	private void onRssiChanged(RssiEvent event)
	{
		networkCollection.setActiveNetworkRank(event.getRssi());
	}

	/**
	 * Runs on the bus thread and sets the mode fields before posting. A FHIS change posts an event
	 * even when the value is unchanged, while a DS event with an unchanged value is dropped.
	 * Turning FHIS off also arms the one-shot cache clear in getNetwork.
	 */
	private class PreferenceReceiver extends OMEventReceiver<OMPreferenceCheckedEvent>
	{
		@Override
		public void onEvent(OMPreferenceCheckedEvent event)
		{
			Event evt = null;
			if (event.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.FHIS_DEBUG_MODE))
			{
				fhisDebugMode = event.isEnabled();
				if (!fhisDebugMode)
					fhisDebugCleared = true;
				evt = new FhisDebugModeEvent();
			}
			else if (event.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.DS_DEBUG_MODE))
			{
				boolean bEnabled = event.isEnabled();
				if(dsDebugMode == bEnabled)
					return;
				dsDebugMode = bEnabled;
				evt = new DsDebugModeEvent();

			}
			if(evt != null)
				postEvent(evt);
		}
	}

	/**
	 * Updates the exclusive flag on the stored network. Turning exclusive off empties
	 * filteredCollection so that hidden networks are checked again, and an active scan is
	 * requested in either case.
	 */
	private class ExclusiveChangeReceiver extends OMEventReceiver<OMWiFiNetworkExclusiveChangeEvent>
	{
		@Override
		public void onEvent(OMWiFiNetworkExclusiveChangeEvent event)
		{
			// when exclusive is turned off, the networks that have been filtered
			// should be shown if now available, so a new scan is requested

			if (event != null)
			{
				String ssid = event.getSsid();
				boolean exclusiveOn = event.isExclusiveOn();
				NetworkLog.d(TAG, "exclusive ssid: ", ssid, ", isExclusiveOn: ", exclusiveOn);
				// Case-insensitive lookup, unlike the case-sensitive ssid and security lookups
				// used elsewhere.
				WiFiNetwork network = networkCollection.getNetworkCaseInsensitive(ssid);
				if (network != null)
				{
					network.setExclusive(exclusiveOn);
				}
				if (!exclusiveOn)
				{
					filteredCollection.clear();
				}

				EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
			}
		}
	}

    /**
     * The refresh runs directly on the bus thread; NetworkRefresher takes the service lock itself.
     */
    private class MinRankingReceiver extends OMEventReceiver<OMMinThemisRankingChangedEvent>
    {
        @Override
        public void onEvent(OMMinThemisRankingChangedEvent event)
        {
            NetworkLog.i(TAG, "received minimum ranking changed event, updating networks.");
            new NetworkRefresher().refreshAllNetworks();
        }
    }

	/**
	 * Changes the stored network in place; it does not broadcast, so listeners see the new value
	 * on the next availability broadcast.
	 */
	private class PreferredNetworkReceiver extends OMEventReceiver<OMPreferredNetworkEvent>
	{
		@Override
		public void onEvent(OMPreferredNetworkEvent event)
		{
			if (event == null)
				return;
			String ssid = event.getSsid();
			boolean isPreferred = event.isPreferred();
			NetworkLog.d(TAG, "ssid:", ssid, ", isPreferred:", isPreferred);
			WiFiNetwork currentNetwork = networkCollection.getNetworkCaseInsensitive(ssid);
			if (currentNetwork != null)
			{
				// update preferred field
				currentNetwork.setPreferred(isPreferred);
			}
		}
	}

	/**
	 * Only the three listed ACA states clear the IpassNwListStore cache and rebuild all networks;
	 * other states are ignored.
	 */
	private class AcaStateReceiver extends OMEventReceiver<OMAcaStateChangeEvent>
	{
		@Override
		public void onEvent(OMAcaStateChangeEvent event)
		{
			if (event != null)
			{
				OMAcaStateChangeEvent.AcaStateType acaStateType = event.getAcaState();
				if(acaStateType == OMAcaStateChangeEvent.AcaStateType.aca_success ||
					acaStateType == OMAcaStateChangeEvent.AcaStateType.reverted_to_manual_assigned ||
					acaStateType == OMAcaStateChangeEvent.AcaStateType.aca_reissue_success)
				{
					// Needs to clear the IpassNwListStore cache
					NetworkLog.i(TAG, "received OMAcaStateChangeEvent AcaStateType = ", acaStateType, " , update networks");
					IpassNwListStore.getInstance(context).clearCache();
					new NetworkRefresher().refreshAllNetworks();
				}

			}
		}
	}

	/**
	 * Wraps the response so that ranking updates run on the service thread.
	 */
	private class ThemisResponseReceiver extends OMEventReceiver<OMThemisFindAPResponseEvent>
	{
		@Override
		public void onEvent(OMThemisFindAPResponseEvent event)
		{
			if (event != null)
			{
				NetworkLog.i(TAG, "OMThemisFindAPResponseEvent received ");
				ThemisScanListEvent scanListEvent = new ThemisScanListEvent(event.getNetworkRequestList(),
						event.getScanListResponse(), event.getResponseCode());
				postEvent(scanListEvent);
			}
		}
	}

	/**
	 * The empty defaults are overwritten by the constructor, so the lists hold whatever the Themis
	 * event returned, which may be null.
	 */
	private class ThemisScanListEvent extends Event
	{
		ArrayList<AccessPointInfo> networkRequestList = new ArrayList<AccessPointInfo>();
		ArrayList<ThemisAPResponse> scanListResponse = new ArrayList<ThemisAPResponse>();
		int responseCode = -1;

		public ThemisScanListEvent(ArrayList<AccessPointInfo> networkRequestList, ArrayList<ThemisAPResponse> scanListResponse, int responseCode)
		{
			super("ThemisScanListResponseEvent");
			this.networkRequestList = networkRequestList;
			this.scanListResponse = scanListResponse;
			this.responseCode = responseCode;
		}

		public ArrayList<AccessPointInfo> getNetworkRequestList()
		{
			return networkRequestList;
		}

		public int getResponseCode()
		{
			return responseCode;
		}

		public ArrayList<ThemisAPResponse> getScanListResponse()
		{
			return scanListResponse;
		}
	}

	/**
	 * Returns the first response whose prefix equals the SSID, ignoring case. A null list or null
	 * prefix throws inside the try, which is logged and yields null.
	 */
	private ThemisAPResponse findThemisResponse(ArrayList<ThemisAPResponse> scanListResponse, String net)
	{
        try
        {
            for (ThemisAPResponse apInfo : scanListResponse)
            {
                if (apInfo != null && apInfo.prefix.compareToIgnoreCase(net) == 0)
                    return apInfo;
            }
        }
        catch (Exception e)
        {
            NetworkLog.e(TAG, "Exception:", e.getMessage());
        }
		return null;
	}

	/**
	 * Handles only networks that were in the request. Their status is 100 when they have an empty
	 * Themis response and 50 otherwise, and a blacklisted network then has 100 set on the network
	 * object itself after its personal directory record is loaded.
	 */
	public void updateNetworksFromThemisFailedResponse(ArrayList<AccessPointInfo> networkRequestList)
	{
		NetworkLog.i(TAG, "set networks on failed themis response");
        try
        {
            List<WiFiNetwork> networks = networkCollection.getAllNetworks();
            for (WiFiNetwork network : networks)
            {
                if (network != null && containsThemisRequest(networkRequestList, network.ssid))
                {
                    // The record is loaded only if missing, so an already loaded directory record
                    // is not reloaded here.
                    if(!network.isDirectoryInformationLoaded())
                        loadDirectoryRecord(network);
                    if (network.hasEmptyThemisNetworksResponse())
                    {
                        setThemisRankingStatus(network.ssid, 100);
                    }
                    else
                    {
                        setThemisRankingStatus(network.ssid, 50);
                    }

                    NetworkLog.i(TAG, "updateNetworksFromThemisFailedResponse : Setting themis ranking status = ", network.getThemisRankingStatus());

                    if (isBlackListed(context, network))
                    {
                        loadPersonalDirectoryRecord(network);
                        network.setThemisRankingStatus(100);
                    }
                }
            }
        }
        catch (Exception e)
        {
            NetworkLog.e(TAG, "Exception:", e.getMessage());
        }

	}


	/**
	 * Case-insensitive SSID match; a null list or null entry SSID is logged and treated as not
	 * found.
	 */
	private boolean containsThemisRequest(ArrayList<AccessPointInfo> networkRequestList, String network)
	{
        try
        {
            for (AccessPointInfo apInfo : networkRequestList)
            {
                if (apInfo != null && apInfo.ssid.compareToIgnoreCase(network) == 0)
                    return true;
            }
        }
        catch (Exception e)
        {
            NetworkLog.e(TAG, "Exception:", e.getMessage());
        }

        return false;
	}

	/**
	 * The success path needs both response code 200 and at least one network; any other case,
	 * including 200 with no networks, goes through the failed-response path. The re-sort and
	 * AssessmentUpdate broadcast happen only when the collection is not empty.
	 */
	private void onThemisScanListResponse(ThemisScanListEvent event)
	{
		if (event == null)
			return;

		if (event.getResponseCode() == 200 && networkCollection.networkCount() > 0)
		{
			NetworkLog.d(TAG, "onThemisScanListResponse for networks Success");
			recharacterizeNetworks(context, event.getScanListResponse());
		}
		else
		{
			updateNetworksFromThemisFailedResponse(event.getNetworkRequestList());
		}
		if (networkCollection.networkCount() > 0)
		{
			networkCache.sort(networkCollection.getAllNetworks());
			broadcastAvailableNetworks(EnumUpdateType.AssessmentUpdate);
		}
	}

	/**
	 * Applies each network's matching Themis response; networks with no match are left as they
	 * are.
	 */
	private void recharacterizeNetworks(Context context, ArrayList<ThemisAPResponse> scanListResponse)
	{
		NetworkLog.i(TAG, "recharacterize networks on themis response");

        try
        {
            List<WiFiNetwork> networks = networkCollection.getAllNetworks();
            for (WiFiNetwork network : networks)
            {
                // If Themis is suspended while this loop runs, the remaining networks are skipped.
                if (themisManager == null)
                    break;
                if (network != null)
                {
                    ThemisAPResponse themisAPResponse = findThemisResponse(scanListResponse, network.ssid);
                    if (themisAPResponse != null)
                    {
                        // Temporarily blacklisted networks, and those with no directory record
                        // loaded, get their directory record reloaded before the cache update.
                        if (network.isTempBlacklisted() || !network.isDirectoryInformationLoaded())
                        {
                            loadDirectoryRecord(network);
                        }
                        themisManager.updateCache(network, themisAPResponse);
                        setThemisRankingStatus(network.ssid, 2); // Set ranking status so it knows que is complete
                        network.setThemisMinSignalLevel(themisAPResponse.maxSegmentSize);
                        network.setThemisNetworksResponse(context, themisAPResponse);
                        setThemisRankingStatus(network.ssid, 50); // Themis response is got and status is set here, as 50

                        NetworkLog.i(TAG, "updateNetworksFromThemisSuccesResponse : Setting themis ranking status = ", network.getThemisRankingStatus());

                        if (isBlackListed(this.context, network))
                        {
                            loadPersonalDirectoryRecord(network);
                            network.setThemisRankingStatus(100);// Set ranking status to somethng not 2, if it is Do Not Connect, so it knows that up part of the que is complete
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            NetworkLog.e(TAG, "Exception:", e.getMessage());
        }
	}

	/**
	 * Rebuilds every collection from the platform's cached scan results, without starting a new
	 * scan, under the service lock.
	 */
	private class NetworkRefresher
	{
		void refreshAllNetworks()
		{
			NetworkLog.i(TAG, "updating networks after profile/DB update");
			synchronized (NetworkService.this)
			{
				// All three lists are emptied first so each network is recreated with current
				// records; an empty cached scan then goes through createHandler inside
				// updateNetworkList.
				networkCollection.clearNetworks();
				filteredCollection.clear();
				omNetworks.clear();

				// will populate network collection and under the hood OM networks as well

				WifiUtil wifiUtil = WifiUtil.getsInstance(context);
				List<ScanResult> scanResults = wifiUtil.getScanResult();
				// This call already broadcasts ScanCompleted, so listeners get that and then the
				// ProvisionCompleted broadcast below.
				updateNetworkList(scanResults);
				// refresh active network information, if one connected (preserve scanned information)
				ActiveNetworkInfo activeNetworkInfo = networkCollection.getActiveNetworkInfo();
				if (activeNetworkInfo != null)
					updateActiveNetwork(activeNetworkInfo);
				broadcastAvailableNetworks(EnumUpdateType.ProvisionCompleted);
			}
			NetworkLog.i(TAG, "networks updated after profile/DB update");
		}

		/**
		 * Looks for the active SSID first in the rebuilt collection by SSID, then in
		 * filteredCollection by SSID and security, and falls back to the old object. The previous
		 * connection status is copied across so the rebuild does not change it.
		 */
		private void updateActiveNetwork(ActiveNetworkInfo activeNetworkInfo)
		{
			WiFiNetwork currentNetwork = activeNetworkInfo.getNetwork();
			WiFiNetwork updatedNetwork = networkCollection.getNetwork(currentNetwork.ssid);
			if (updatedNetwork == null)
			{
				NetworkLog.i(TAG, "network not found in scanned collection, looking in filtered list");
				// due to this update, maybe the current network is now filtered or (un)managed
				updatedNetwork = filteredCollection.getNetwork(currentNetwork.ssid, currentNetwork.security);
			}
			if (updatedNetwork == null)
			{
				NetworkLog.e(TAG, "network not found in filtered collection, will use older active network");
				updatedNetwork = currentNetwork;
			}

			// keep active connection status
			updatedNetwork.setConnectionStatus(currentNetwork.getConnectionStatus());
			// update active network to contain updated information
			activeNetworkInfo.setNetwork(updatedNetwork);

			NetworkLog.i(TAG, "updated active network information with new configuration");
		}
	}

	/**
	 * GIS and DS networks share one history query and one set of status codes, FHIS2 uses another,
	 * and every other access type returns false. The first matching history record returns true.
	 */
	public boolean isBlackListed(Context context, WiFiNetwork currentNetwork)
	{
		List<String> bssids = getAssociatedBSSIDs(currentNetwork.ssid);
		EnumAuthenticationMethod authMethod = currentNetwork.getAccessType();
		if ((authMethod == EnumAuthenticationMethod.GIS) ||
			(currentNetwork.getAccessType() == EnumAuthenticationMethod.DS))
		{
			List<RecentConnectionRecord> records = RecentConnectionHelper.getInstance(context).getClientHistory(
					currentNetwork.getSSID(), bssids, 1, false);
			for (RecentConnectionRecord record : records)
			{
				int statusCode = record.getConnectionStatusCode();

				// any of the following status codes in the history blacklists the network
				if (statusCode == 17103
						|| statusCode == 17105
						|| statusCode == 17300
						|| statusCode == 18100)
				{
					return true;
				}

			}
			return false;
		}
		else if (currentNetwork.getAccessType() == EnumAuthenticationMethod.FHIS2)
		{
			List<RecentConnectionRecord> records = RecentConnectionHelper.getInstance(context).getClientHistory(
					currentNetwork.getSSID(), bssids, 8, false);
			for (RecentConnectionRecord record : records)
			{
				int statusCode = record.getConnectionStatusCode();

				// any of the following status codes in the history blacklists the network
				if (statusCode == 27100 ||
					statusCode == 27101 ||
					statusCode == 27012 ||
					statusCode == 27013 ||
					statusCode == 27014)
				{
					return true;
				}
			}
			return false;
		}
		else
			return false;
	}

	/**
	 * Returns the stored active network object, not a clone, and may change its SSID and BSSID in
	 * place on API 28 and above.
	 */
	public WiFiNetwork getActiveNetwork()
	{
		ActiveNetworkInfo info = networkCollection.getActiveNetworkInfo();
		if (info != null)
        {
            WiFiNetwork network = info.getNetwork();

            // on Android P, SSIDs will be unknown unless it has the ACCESS_FINE_LOCATION permission;
            // refresh the connection information and re-assess the SSID to get the real SSID
            if (android.os.Build.VERSION.SDK_INT >= 28 && network != null &&
                (StringUtils.isNullOrEmpty(network.getSSID()) || network.getSSID().equals("<unknown ssid>")))
            {
                // With fine location permission, the real SSID and BSSID are read from the
                // connection info and the network is assessed again; without it, the SSID is set
                // to the platform's unknown-SSID placeholder.
                if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    ConnectionManagerSM connectionManagerSM = ConnectionManagerSM.getInstance(context);
                    WifiConnectionInfo wifiInfo = connectionManagerSM.getWifiConnectionInfo();
                    if (wifiInfo != null)
                    {
                        String bssid = wifiInfo.getBssid();
                        String ssid = wifiInfo.getSSID();
                        network.setBssid(bssid);
                        // Android reports connected SSIDs wrapped in double quotes, so they are
                        // removed before storing.
                        network.setSsid(WiFiNetwork.stripSsidQuotes(ssid));
                        // get the network record
                        connectionManagerSM.assessNetwork(network);
                    }
                }
                else
                {
                    // set to Unknown SSID
                    network.setSsid("<unknown ssid>");
                }
            }
            return info.getNetwork();
        }
		return null;

	}

	public ActiveNetworkInfo getActiveNetworkInfo()
	{
		return networkCollection.getActiveNetworkInfo();
	}

	public double getFrequencyValue(String ssid, String bSsid)
	{
		return omNetworks.getFrequencyValue(ssid, bSsid);
	}


	/**
	 * Acts only on a completed and successful provision: it rebuilds the networks, then starts
	 * Themis if it is not running and not suspended. This is where Themis restarts after
	 * onResumeState.
	 */
	@Override
	public void onProvisionCallback(OMProvisionEvent event)
	{
		ProvisionManager.ProvisionOperationState state = event.getOperationState();
		ProvisionManager.ProvisionResult result = event.getResult();
		//enter if provision is complete
		if (state == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
				&& result == ProvisionManager.ProvisionResult.SUCCESS)
		{
			NetworkLog.i(TAG, "provision completed event received, will update network collection");
			NetworkRefresher refresher = new NetworkRefresher();
			refresher.refreshAllNetworks();
			if (!themisStarted && !suspended)
			{
				themisManager = new ThemisHandler(context);
				subscribeThemisEvents();
				themisStarted = true;
			}
		}
	}

	/**
	 * Does nothing while suspended, because no ThemisHandler exists then.
	 */
	public void deleteAllCachedData()
	{
		if (themisManager != null)
		{
			NetworkLog.i(TAG, "Deleting Themis cached data");
			themisManager.deleteAllCachedData();
		}
	}

	/**
	 * If network is not available in the collection of all Networks check whether the current active network is the requested one,
	 * and create a copy for returning.
	 *
	 * @param ssid
	 * @param security
	 * @return A network if found, null otherwise
	 */
	public WiFiNetwork fetchNetwork(String ssid, String security)
	{
		// Unlike getNetwork, this never creates or stores a network; it returns a clone or null,
		// and any exception, such as a null argument, is logged and gives null.
		synchronized (this)
		{
			WiFiNetwork wiFiNetwork = null;
			try
			{
				// try fetching from all networks
				wiFiNetwork = networkCollection.getNetwork(ssid, security);
				if (wiFiNetwork == null)
				{
					// then try the active network
					WiFiNetwork activeNetwork = getActiveNetwork();
					// The active-network fallback needs an exact, case-sensitive match on both
					// SSID and security.
					if (activeNetwork != null && ssid.compareTo(activeNetwork.ssid) == 0 &&
						security.compareTo(activeNetwork.security) == 0)
						wiFiNetwork = activeNetwork.clone();
				}
				else
				{
					wiFiNetwork = wiFiNetwork.clone();
				}
			}
			catch (Exception e)
			{
				NetworkLog.e(TAG, "error while fetching network: ", e.getMessage());
			}
			return wiFiNetwork;
		}
	}

	/**
	 * Only clears the flags; it does not create a ThemisHandler or resubscribe the Themis
	 * receivers, which is left to the next successful provision callback.
	 */
	public synchronized void onResumeState()
	{
		themisStarted = false;
		suspended = false;
		NetworkLog.d(TAG, "Resumed NetworkService");
	}

	/**
	 * Shuts down and drops the ThemisHandler and removes the four Themis receivers; the suspended
	 * flag is also passed into later directory-record loads.
	 */
	public synchronized void onSuspendState()
	{
		if (themisManager != null)
		{
			themisManager.uninitialize();
			themisManager = null;
		}
		unsubscribeThemisEvents();
		suspended = true;
		NetworkLog.d(TAG, "Suspend NetworkService");
	}

	/**
	 * Sets the status on the OM entry for this SSID in omNetworks, not on a WiFiNetwork object.
	 */
	public void setThemisRankingStatus(String ssid, int status)
	{
		omNetworks.setThemisRankingStatus(ssid, status);
	}

    /**
     * Does nothing while suspended, because no ThemisHandler exists then.
     */
    public void updateThemisResponseFromCache(WiFiNetwork network)
    {
        if (themisManager != null)
            themisManager.updateThemisResponseFromCache(network);
    }
}
