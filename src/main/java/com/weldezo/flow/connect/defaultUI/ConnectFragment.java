/*
 * Shows the current Wi-Fi connection and a list of networks, and hands scanning and connecting to
 * the injected SmartConnectManager. onResume gives the manager this fragment as its callbacks and
 * sets its connection listeners, and onPause removes them. In between, the manager calls the
 * update* and should* methods to refresh the views. A tap on a list row asks the manager to
 * connect or to prompt for a key, and a long press opens a key dialog. Dialog answers come back
 * through the NetworkListener methods, and the optional NetworkChangeListener is told about
 * network changes.
 */
package com.weldezo.flow.connect.defaultUI;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mazuma.wifi.R;
import app.resources.ViewIds;
import app.core.dialog.DialogHelper;
import app.core.dialog.NetworkListener;
import app.ui.wifi.WifiIconPresenter;
import app.core.domain.RuntimePermissionHelper;
import app.wifi.smartconnect.NetworkItem;
import app.wifi.smartconnect.SmartConnectManager;
import app.wifi.smartconnect.SmartConnectManager.ConnectionUi;
import app.wifi.smartconnect.SmartConnectManager.NetworkIpassInterface;

import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.List;

import javax.inject.Inject;

public class ConnectFragment extends RxFragment implements
		NetworkListener, ConnectionUi, NetworkIpassInterface {

	private static final String TAG = ConnectFragment.class.getSimpleName();
	/**
	 * Optional host callback set through setListener; every use checks it for null.
	 */
	private NetworkChangeListener listener;

	@Inject
	NetworkListAdapter<NetworkItem> lvAdapter;
	@Inject
	WifiIconPresenter uiHelper;
	@Inject
	SmartConnectManager connectionManager;

	@Inject
	RuntimePermissionHelper runtimePermissions;

	private TextView currentWifiDuration;
	private TextView currentWifiName;
	private ListView networksListView;
	private ImageView currentWifiSignal;
	private RelativeLayout homeLayout;
	private RelativeLayout currentWifiLayout;

	@Inject
	DialogHelper dialogHelper;

	/**
	 * The adapter is refilled even before the view exists, but it is attached only once
	 * networksListView has been found.
	 */
	private void updateNetworkList() {
		List<NetworkItem> networks = connectionManager.getUpdatedNetworksList();
		lvAdapter.init(getActivity(), networks);
		if (networksListView != null)
			networksListView.setAdapter(lvAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The two helpers are set up only when both were injected, so injection has to happen
		// before onCreate.
		if (runtimePermissions != null && dialogHelper != null) {
			runtimePermissions.init(getActivity());
			dialogHelper.init(getActivity(), this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_home, container, false);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: the connection listeners set there are removed on every pause.
		connectionManager.removeConnectionListeners();
	}



	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes homeLayout along with the result, and is skipped when the helper was never
		// injected.
		if (runtimePermissions != null)
			runtimePermissions.onRequestPermissionsResult(requestCode,
					permissions, grantResults, homeLayout);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "OnResume");

		// prepareNetworks runs before setConnectionListeners, with this fragment filling all three
		// parameters.
		connectionManager.prepareNetworks(this, this, this);

		connectionManager.setConnectionListeners();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		homeLayout = (RelativeLayout) view
				.findViewById(ViewIds.fragmentHome_rl_parent);
		currentWifiLayout = (RelativeLayout) view
				.findViewById(ViewIds.currentWifi_rl_parent);
		currentWifiName = (TextView) view
				.findViewById(ViewIds.currentWifi_name);
		currentWifiDuration = (TextView) view
				.findViewById(ViewIds.currentWifi_duration);
		currentWifiSignal = (ImageView) view
				.findViewById(ViewIds.currentWifi_signal);
		networksListView = (ListView) view
				.findViewById(ViewIds.fragmentHome_lv_networks);

		// The update*Ui callbacks use the view fields assigned above without null checks, so they
		// must not arrive before this method has run.
		networksListView.setOnItemClickListener(new WifiItemClickListener());
		networksListView.setOnItemLongClickListener(new WifiLongClickListener());

		if( (runtimePermissions != null)) {
			runtimePermissions.checkPermissions();
		}
	}

	@Override
	public void onWifiKeyInputRequired(String ssid, boolean wrongKey) {
		dialogHelper.createWifiKeyDialog(ssid, wrongKey);
	}

	public void setListener(NetworkChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void shouldDeleteNetworkKey(NetworkItem networkItem) {
		connectionManager.deleteNetworkKey(networkItem);

	}

	@Override
	public void shouldDisconnect() {
		connectionManager.disconnect();
	}

	@Override
	public void shouldUpdateMobileConnectionState() {
		// Does nothing once the fragment is detached; otherwise the manager handles mobile events
		// and the current Wi-Fi panel is hidden.
		if (getActivity() != null && isAdded()) {
			connectionManager.handleMobileEvents();
			currentWifiLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void shouldUpdateNetworkKeyAndConnect(String key) {

		connectionManager.updateNetworkKeyAndConnect(key);

	}



	@Override
	public void shouldUpdateNetworkList() {
		updateNetworkList();
	}

	@Override
	public void shouldUpdateWifiConnectionState() {
		// Uses the same detachment guard, and refreshes the status before the Wi-Fi events are
		// handled.
		if (getActivity() != null && isAdded()) {
			connectionManager.updateStatus();
			connectionManager.handleWifiEvents();

		}

	}

	@Override
	public void updateConnectionNameUi(String network) {
		currentWifiName.setText(network);
	}

	@Override
	public void updateConnectionSignalStrengthUi(int strength) {
		uiHelper.setSignalStrength(currentWifiSignal, strength, false);
	}

	@Override
	public void updateConnectionStateUi(String status) {
		String statusMessage = "network status: " + status;
		currentWifiDuration.setText(status);
	}

	@Override
	public void updateConnectionStateUi(boolean connected, String networkName,
										String duration, int signalStrength, boolean ipassNetwork,
										boolean highlighted) {

		// The host hears about an iPass network whether or not it is connected.
		if (ipassNetwork) {
			if (listener != null) listener.onNewNetworkConnected();
		}

		if (connected) {
			// ipassNetwork, not highlighted, picks the panel colour. For example, connected=true
			// with ipassNetwork=true shows the panel in the selected colour and then fills in the
			// duration, name and signal. connected=false only hides the panel.
			updateConnectionStateUi(true, ipassNetwork);
			updateConnectionStateUi(duration);
			updateConnectionNameUi(networkName);
			updateConnectionSignalStrengthUi(signalStrength);
		} else {
			updateConnectionStateUi(false, ipassNetwork);
		}

	}

	@Override
	public void updateConnectionStateUi(boolean connected, boolean highlighted) {

		currentWifiLayout.setVisibility(connected ? View.VISIBLE : View.GONE);

		// Both branches resolve a colour resource id from the icon presenter's colour provider.
		currentWifiLayout.setBackgroundColor(highlighted ? getResources()
				.getColor(uiHelper.getBasicColorsProvider().getWifiSelectedColor())
				: getResources().getColor(
				uiHelper.getBasicColorsProvider().getWifiBackgroundColor()));

	}

	@Override
	public void updateHotspotUI(boolean isIpassNetwork, int signalStrength,
			boolean isConfidenceMessageEnabled) {

		// The hotspot image sits inside the current-Wi-Fi panel and is looked up on every call.
		ImageView hotspotImg = (ImageView) currentWifiLayout.findViewById(ViewIds.img_hotspot);
		if (isIpassNetwork) {
			hotspotImg.setVisibility(View.VISIBLE);
			uiHelper.fillConfidence(hotspotImg, signalStrength, isConfidenceMessageEnabled, false);
		} else {
			// INVISIBLE keeps the image's space, so the panel layout does not shift.
			hotspotImg.setVisibility(View.INVISIBLE);

		}

	}

	private class WifiItemClickListener implements AdapterView.OnItemClickListener {


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {


			if (lvAdapter != null) {

				// The tapped row's item goes to the manager, and the host is notified as soon as
				// this request returns.
				connectionManager.connectOrRequestKeyInput(lvAdapter.getItem(position));


				if (listener != null) {
					listener.onNetworkChanged();
				}

			}
		}

	}

	private class WifiLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {
			if (lvAdapter != null) {
				// The network comes from the manager by position rather than from the adapter, so
				// the manager's list order must match the adapter's rows.
				NetworkItem item = new NetworkItem(connectionManager.getSpecificNetwork(position));
				dialogHelper.createConfigWifiKeyDialog(item);
			}

			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	}

	/**
	 * Host callbacks: onNewNetworkConnected fires on iPass state updates, and onNetworkChanged
	 * fires after a list tap.
	 */
	public interface NetworkChangeListener {
		void onNewNetworkConnected();

		void onNetworkChanged();
	}

}
