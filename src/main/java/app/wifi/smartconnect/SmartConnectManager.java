/*
 * Connects the smart connect SDK's connection manager to the app's screens. init starts the SDK
 * and fetches its manager. prepareNetworks then stores the UI and listener callbacks and paints
 * the current state, and setConnectionListeners registers inner listeners. Each status event is
 * recorded in lastStatusCode, lastNetwork and lastConnectionMode, and the UI is only told that an
 * update is due; updateStatus, handleWifiEvents and handleMobileEvents later redraw from those
 * stored fields. connectOrRequestKeyInput remembers the picked network in currentNetwork, which
 * key updates, connect and disconnect then act on.
 */
package app.wifi.smartconnect;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.network.NetworkConnectionManager;
import com.fendatro.smartconnect.network.ConnectionController;
import com.fendatro.smartconnect.network.ConnectionState;
import com.fendatro.smartconnect.network.MobileNetwork;
import com.fendatro.smartconnect.network.Network;
import com.fendatro.smartconnect.network.NetworkSnapshot;
import com.fendatro.smartconnect.network.WifiNetwork;

import app.localization.LocalizedStrings;
import app.localization.Localization;
import app.resources.StringRes;
import app.wifikey.WifiKeyListener;
import app.wifi.util.ConnectionCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SmartConnectManager {

	private final static String TAG = "a";
	/**
	 * Shared source of the localized status strings passed to the UI.
	 */
	private final static LocalizedStrings statusText = Localization.getInstance();
	private final Context context;

	/**
	 * Set by prepareNetworks; the update methods and listeners call it, so it must be set before
	 * any SDK event arrives.
	 */
	private ConnectionUi ui;
	private NetworkListListener networkListListener;
	private WifiKeyListener wifiKeyListener;

	//Listeners
	private NetworksListener networksListener;
	private WifiStateListener wifiStateListener;
	private SignalLevelListener signalLevelListener;

	/**
	 * The Wi-Fi network the UI reflects; it is set in prepareNetworks, in updateConnectionStatus
	 * and on each Wi-Fi status event.
	 */
	private WifiNetwork activeWifiNetwork = null;
	/**
	 * Null when getSMCConnManager caught an SDK error; prepareNetworks, removeConnectionListeners
	 * and connectOrRequestKeyInput check for that, but the other methods do not.
	 */
	private NetworkConnectionManager smcConnManager;
	/**
	 * The network the user picked last, which is the target of connect, disconnect and
	 * applyNetworkKey.
	 */
	private WifiNetwork currentNetwork;
	/**
	 * Written by ConnectionStatusListener on every event and replayed by updateStatus and the
	 * handle methods; before the first event these are 0 and null.
	 */
	private int lastStatusCode;
	private int lastConnectionMode;
	private Network lastNetwork;

	@Inject
	public SmartConnectManager(Context context) {
		this.context = context;
	}

	/**
	 * Must run before any other method, since they all go through smcConnManager. An SDK error
	 * becomes a RuntimeException with a fixed message; a null manager from getSMCConnManager does
	 * not throw here.
	 */
	public void init(String appId) {
		try {
			SolleVel.initialize(appId, context);
			smcConnManager = getSMCConnManager();
		} catch (SMCException e) {
			throw new RuntimeException("Could not initialise smart connect sdk.");
		}
	}

	private List<NetworkItem> toNetworkItems(List<WifiNetwork> networkList) {
		List<NetworkItem> list = new ArrayList<>();

		for (WifiNetwork wifiNetwork : networkList) {
			NetworkItem item = new NetworkItem(wifiNetwork);
			list.add(item);
		}

		return list;
	}

	/**
	 * Only CONNECTED and DISCONNECTED change the connection name; every code, including these two,
	 * is logged.
	 */
	private void updateMobileStatus(int statusCode, MobileNetwork mNetwork) {
		switch (statusCode) {
			case ConnectionCodes.CONNECTED: // connected
				ui.updateConnectionNameUi("Mobile");
				break;
			case ConnectionCodes.DISCONNECTED: // offline
				ui.updateConnectionNameUi(statusText.offline());
				break;
		}
		Log.i(TAG, "Received Mobile Connection Status:" + mNetwork.getNetworkType() + "->" + ConnectionCodes.codeToStatus(statusCode));
	}

	/**
	 * Any network that is not a WifiNetwork, null included, resets the UI to offline with no service
	 * provider shown. For a WifiNetwork, the hotspot UI is updated before the per-code handling, and
	 * the generic status text is set after it.
	 */
	private void updateConnectionStatus(int statusCode, Network network, int connectionMode) {
		if (network instanceof WifiNetwork) {
			activeWifiNetwork = (WifiNetwork) network;
			// Worked out once and passed to both the hotspot UI and each connection-row update
			// below.
			final boolean isIPassNetwork = activeWifiNetwork != null ? activeWifiNetwork.isIpassNetwork() : false;
			ui.updateHotspotUI(isIPassNetwork, activeWifiNetwork.getConfidence(), true);
			switch (statusCode) {
				case ConnectionCodes.CONNECTED: // connected
						if (activeWifiNetwork != null) {
							String ssid = activeWifiNetwork.getSsid();
							// An empty SSID or one containing "unknown" is replaced by the
							// system's current SSID from getCurrentSsid.
							if (TextUtils.isEmpty(ssid) || ssid.contains("unknown")) {
								ssid = getCurrentSsid();
							}
							ui.updateConnectionStateUi(true, ssid
									, statusText.connected()
									, activeWifiNetwork.getUiSignalLevel()
									, true
									, isIPassNetwork);
						}
						break;
				case ConnectionCodes.DISCONNECTED: // offline
					// The UI goes offline and the list is refreshed only when the event code
					// matches the network's own current status, so a DISCONNECTED event for a
					// network whose status has moved on changes nothing here.
					if (statusCode == activeWifiNetwork.getConnectionStatus()) {
						ui.updateConnectionStateUi(false, false);
						//Update View, when connection goes to Offline state.
						networkListListener.shouldUpdateNetworkList();
					}
					break;
				default:
					// When the event code differs from the network's own status, the network's
					// status picks the text; for example, an IP_ACQUIRING event on a network whose
					// status is DISCONNECTING shows the disconnecting text. Any code other than
					// ASSOC, IP_ACQUIRING or DISCONNECTING gives an empty string, and passing
					// false keeps the add-internet label, which CONNECTED removes.
					if (activeWifiNetwork != null) {
						// 101 and 103 show as connecting, 123 as disconnecting
						String statusString = statusCode == activeWifiNetwork.getConnectionStatus() ?
								statusCode == ConnectionCodes.ASSOC
										|| statusCode == ConnectionCodes.IP_ACQUIRING ?
										statusText.connecting() : (statusCode != ConnectionCodes.DISCONNECTING ?
										"" : statusText.disconnecting())
								: activeWifiNetwork.getConnectionStatus() == ConnectionCodes.ASSOC
										|| activeWifiNetwork.getConnectionStatus() == ConnectionCodes.IP_ACQUIRING ?
										statusText.connecting() : (activeWifiNetwork.getConnectionStatus() != ConnectionCodes.DISCONNECTING ?
										"" : statusText.disconnecting());

						String ssid = activeWifiNetwork.getSsid();
						int signalLevel = activeWifiNetwork.getUiSignalLevel();
						ui.updateConnectionStateUi(true, ssid, statusString, signalLevel, false, isIPassNetwork);
					}
			}
			ui.updateConnectionStateUi(ConnectionCodes.codeToStatus(statusCode));
		} else {
			ui.updateConnectionStateUi(false, false);
		}
	}

	/**
	 * KEY_REQUIRED sets the key-required status and asks for a key with the invalid flag false.
	 * INVALID_KEY asks again with the flag true and leaves the status text alone. Other codes are
	 * only logged.
	 */
	private void updateWifiStatus(int statusCode, WifiNetwork wifiNetwork) {
		switch (statusCode) {
			case ConnectionCodes.KEY_REQUIRED: // wifi key required
				Log.i(TAG, "WIFI Key required");
				ui.updateConnectionStateUi(statusText.wifi_key_required());
				wifiKeyListener.onWifiKeyInputRequired(wifiNetwork.getSsid(), false);
				break;
			case ConnectionCodes.INVALID_KEY: // wifi key invalid
				Log.i(TAG, "WIFI Key invalid");
				wifiKeyListener.onWifiKeyInputRequired(wifiNetwork.getSsid(), true);
				break;
		}
		Log.i(TAG, "Received WiFi Connection Status:" + wifiNetwork.getSsid() + "->" + ConnectionCodes.codeToStatus(statusCode));
	}

	/**
	 * Every entry in the snapshot is cast to WifiNetwork, so a non-wifi entry would throw
	 * ClassCastException.
	 */
	private void logScannedNetworks(NetworkSnapshot snapshot) {
		StringBuilder networks = new StringBuilder();
		for (Network network : snapshot.getNetworkList()) {
			WifiNetwork wifiNetwork = (WifiNetwork) network;
			networks.append(wifiNetwork.getSsid());
			networks.append(": Confidence :");
			networks.append(wifiNetwork.getConfidence());
			networks.append("; AccessType: ");
			networks.append(wifiNetwork.getAccessType());
			networks.append("\r\n");
		}
		Log.i(TAG, "Scanned Networks :" + networks.toString());
	}

	/**
	 * Needs currentNetwork set by an earlier connectOrRequestKeyInput; the key is stored on that
	 * network object before it is handed to the SDK.
	 */
	private void applyNetworkKey(String passkey) {
		currentNetwork.setWifiKey(passkey);
		smcConnManager.updateNetworkKey(currentNetwork);
	}

	/**
	 * Reads the SSID from the system only when the supplicant state maps to CONNECTED or
	 * OBTAINING_IPADDR. With Wi-Fi off, no WifiManager, no connection info or any other state, it
	 * returns the default network name. For example, "\"Cafe\"" from the system becomes Cafe.
	 */
	private String getCurrentSsid() {

		String ssid;
		final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (null != wifi && wifi.isWifiEnabled()) {
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			if (wifiInfo != null) {
				NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
				if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
					ssid = wifiInfo.getSSID();
					ssid = ssid.replace("\"", ""); 	//the system API puts double quotes around Wifi names.
					if (ssid.contains("unknown")) {
						ssid = context.getString(StringRes.default_network_name);
					}
					return ssid;
				}
			}
		}
		ssid = context.getString(StringRes.default_network_name);
		return ssid;
	}

	/**
	 * Connects to currentNetwork. SDK errors are only logged, so the caller gets no failure
	 * signal.
	 */
	public void connect() {
		try {
			smcConnManager.connect(currentNetwork);
		} catch (SMCException e) {
			Log.i(TAG, e.getMessage());
		}
	}

	/**
	 * A network that needs authentication and is not an iPass network prompts for a key with the
	 * invalid flag false instead of connecting. Any other network connects at once, and nothing
	 * happens when the SDK manager is null.
	 */
	public void connectOrRequestKeyInput(NetworkItem networkItem) {
		currentNetwork = networkItem.getNetwork();

		if (currentNetwork.requiresAuthentication() && !currentNetwork.isIpassNetwork()) {
			wifiKeyListener.onWifiKeyInputRequired(currentNetwork.getSsid(),false);
		} else {
			Log.i(TAG, "User Initiated connection on " + currentNetwork.getSsid());
			try {
				if (smcConnManager != null) {
					smcConnManager.connect(currentNetwork);
				}
			} catch (SMCException e) {
				Log.i(TAG, e.getMessage());
			}
		}
	}

	public void deleteNetworkKey(NetworkItem item) {
		smcConnManager.deleteNetworkKey(item.getNetwork());
	}

	/**
	 * Acts on the last user-picked network, which need not be the active one; errors only print a
	 * stack trace.
	 */
	public void disconnect() {
		try {
			smcConnManager.disconnect(currentNetwork);
		} catch (SMCException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null, after printing the stack trace, when the SDK reports an error.
	 */
	public NetworkConnectionManager getSMCConnManager() {
		NetworkConnectionManager manager = null;

		try {
			manager = SolleVel.getConnectionManager();
		} catch (SMCException e) {
			e.printStackTrace();
		}

		return manager;
	}

	/**
	 * The position indexes a freshly fetched SDK snapshot, not a list returned earlier, so a scan
	 * between the two calls can shift it. An SDK error returns null; an index out of range throws
	 * IndexOutOfBoundsException, which is not caught here.
	 */
	public WifiNetwork getSpecificNetwork(int position) {
		WifiNetwork result = null;
		try {
			result = (WifiNetwork) smcConnManager.getNetworks().getNetworkList().get(position);
		} catch (SMCException e) {
			String logText = "Error while trying to get specific network by position in the list. Position is: " + position + "; " + e.toString();
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Each call fetches a new snapshot, logs it and wraps its entries in the same order; an SDK
	 * error gives an immutable empty list.
	 */
	public List<NetworkItem> getUpdatedNetworksList() {
		try {
			NetworkSnapshot snapshot = smcConnManager.getNetworks();
			logScannedNetworks(snapshot);
			List<NetworkItem> itemList = toNetworkItems(snapshot.getNetworkList());
			return itemList;
		} catch (SMCException e1) {
			String logText = "Error while updating the networks" + e1.toString();
			return Collections.emptyList();
		}
	}

	/**
	 * Replays the last recorded status. The cast holds only when the last event carried a
	 * MobileNetwork, the one case in which ConnectionStatusListener calls
	 * shouldUpdateMobileConnectionState.
	 */
	public void handleMobileEvents() {
		updateMobileStatus(lastStatusCode, (MobileNetwork) lastNetwork);
	}

	/**
	 * Same as above, but assumes the last network was a WifiNetwork.
	 */
	public void handleWifiEvents() {
		updateWifiStatus(lastStatusCode, (WifiNetwork) lastNetwork);
	}

	/**
	 * The callbacks are stored first because updateConnectionStatus below and later SDK events
	 * call them.
	 */
	public void prepareNetworks(ConnectionUi ui, NetworkListListener networkListListener, WifiKeyListener wifiKeyListener) {
		this.ui = ui;
		this.networkListListener = networkListListener;
		this.wifiKeyListener = wifiKeyListener;

		if (smcConnManager != null) {
			Log.i(TAG, "Registered Connection Listener and all other listeners");
			Network network = smcConnManager.getActiveNetwork();

			// An absent or non-Wi-Fi active network clears activeWifiNetwork.
			if (network == null || !(network instanceof WifiNetwork)) {
				activeWifiNetwork = null;
			} else {
				activeWifiNetwork = (WifiNetwork) smcConnManager.getActiveNetwork();
			}

			// Painting uses the connection state's own active network, and updateConnectionStatus
			// overwrites activeWifiNetwork when that network is Wi-Fi.
			ConnectionState connectionState = smcConnManager.getConnectionState();
			updateConnectionStatus(connectionState.getConnectionStatusCode(),
					connectionState.getActiveNetwork(), connectionState.getConnectionMode());

			networkListListener.shouldUpdateNetworkList();
		}
	}

	/**
	 * Removes only the listeners held in fields; the null checks cover a call before
	 * setConnectionListeners, and any exception is only logged.
	 */
	public void removeConnectionListeners() {
		if (smcConnManager != null) {
			Log.i(TAG, "Un Registered Connection Listener");
			try {
				if (networksListener != null) smcConnManager.removeNetworksListener(networksListener);
				if (wifiStateListener != null) smcConnManager.removeWifiStateListener(wifiStateListener);
				if (signalLevelListener != null) smcConnManager.removeSignalLevelListener(signalLevelListener);
			} catch (Exception e) {
				Log.i(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Requires init to have set smcConnManager; each call creates new listener objects and
	 * replaces the stored ones.
	 */
	public void setConnectionListeners() {
		ConnectionStatusListener connectionStatusListener = new ConnectionStatusListener();
		networksListener = new NetworksListener();
		wifiStateListener = new WifiStateListener();
		signalLevelListener = new SignalLevelListener();

		//Register Connection Listeners
		smcConnManager.registerConnectionStatusListener(connectionStatusListener);
		smcConnManager.registerNetworksListener(networksListener);
		smcConnManager.registerWifiStateListener(wifiStateListener);
		smcConnManager.registerSignalLevelListener(signalLevelListener);
	}

	/**
	 * A null or empty passkey does nothing; otherwise the key is applied to currentNetwork and a
	 * connect follows.
	 */
	public void updateNetworkKeyAndConnect(String passkey) {
		if (!TextUtils.isEmpty(passkey)) {
			applyNetworkKey(passkey);
			connect();
		}
	}

	/**
	 * Redraws from the last recorded event; before any event the null network takes the offline
	 * branch of updateConnectionStatus.
	 */
	public void updateStatus() {
		updateConnectionStatus(lastStatusCode, lastNetwork, lastConnectionMode);
	}

	/**
	 * Asked to refresh the network list: after prepareNetworks, on new scan results, and when a
	 * matching DISCONNECTED status arrives.
	 */
	public interface NetworkListListener {
		void shouldUpdateNetworkList();
	}

	/**
	 * A network list screen: it is asked to refresh the list and to prompt for Wi-Fi keys.
	 */
	public interface NetworkIpassInterface extends NetworkListListener, WifiKeyListener {
	}

	/**
	 * Screen-side callbacks; the three updateConnectionStateUi overloads set only the status text,
	 * the offline state, or the full connection row.
	 */
	public interface ConnectionUi {
		void updateConnectionStateUi(String status);

		void updateConnectionStateUi(boolean isOnline, boolean isSpAvailable);

		void updateConnectionStateUi(boolean isOnline, String ssid, String
				connectionStatus, int signalImageLevel, boolean removeAddInternetLabel, boolean isIPassNetwork);

		void updateConnectionSignalStrengthUi(int uiSignalLevel);

		void shouldUpdateWifiConnectionState();

		void shouldUpdateMobileConnectionState();

		void updateConnectionNameUi(String name);

		void updateHotspotUI(boolean isIpassNetwork, int confidence, boolean show);
	}


	/**
	 * Records the event's status, network and mode before anything else, so any replay method
	 * called afterwards sees this event. A Wi-Fi event also becomes activeWifiNetwork and signals
	 * a Wi-Fi update, a mobile event signals a mobile update, and any other network is only
	 * logged.
	 */
	private class ConnectionStatusListener implements ConnectionController.ConnectionStatusListener {
		@Override
		public void onConnectionStatusChanged(int statusCode, int errorCode, Network network, int connectionMode, int retryAfter, Object extra) {
			lastStatusCode = statusCode;
			lastNetwork = network;
			lastConnectionMode = connectionMode;
			StringBuilder logText = new StringBuilder();
			if (lastNetwork instanceof WifiNetwork) {
				WifiNetwork wifiNetwork = (WifiNetwork) lastNetwork;
				// The context checks only decide whether detail text is added to the log line.
				if (context != null) {
					logText.append(wifiNetwork.getSsid());
					logText.append(" : ");
					logText.append(ConnectionCodes.codeToStatus(wifiNetwork.getConnectionStatus()));
				}
				activeWifiNetwork = wifiNetwork;
				ui.shouldUpdateWifiConnectionState();
			} else if (lastNetwork instanceof MobileNetwork) {
				MobileNetwork mobileNetwork = (MobileNetwork) lastNetwork;
				logText.append(mobileNetwork.getNetworkTypeStr());
				logText.append(" : ");
				logText.append(mobileNetwork.getCellId());
				ui.shouldUpdateMobileConnectionState();
			}

			if (context != null) {
				logText.append(" -> ");
				logText.append("ConnectionStatusCode:");
				logText.append(statusCode);
				logText.append(" : ");
				logText.append(ConnectionCodes.codeToStatus(statusCode));
				logText.append("; Error:");
				logText.append(ConnectionCodes.getErrorString(errorCode));
				logText.append("; ");
				logText.append(ConnectionCodes.getConnectionModeString(lastConnectionMode));
			}
			Log.i(TAG, "ConnectionStatusChanged:" + logText.toString());
		}
	}

	/**
	 * Passes the SDK's signal strength straight to the UI.
	 */
	private class SignalLevelListener implements ConnectionController.SignalLevelListener {
		@Override
		public void onSignalLevelChanged(int signalStrength) {
			ui.updateConnectionSignalStrengthUi(signalStrength);
		}
	}

	/**
	 * Radio state changes are only logged.
	 */
	private class WifiStateListener implements ConnectionController.WifiStateListener {
		@Override
		public void onWiFiRadioStateChanged(int wifiState) {
			Log.i(TAG, "WiFiRadioStateChanged : " + wifiState);
		}
	}

	/**
	 * The snapshot and scan count are ignored; the list is only told to refresh.
	 */
	private class NetworksListener implements ConnectionController.NetworksListener {
		@Override
		public void onNetworksAvailable(NetworkSnapshot snapshot, int scanCount) {
			//  update the list of networks.
			networkListListener.shouldUpdateNetworkList();
		}
	}
}
