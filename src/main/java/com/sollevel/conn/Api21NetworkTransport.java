/*
 * Requests a Wi-Fi or cellular network from ConnectivityManager and follows it through
 * NetworkCallback events; NetworkTransportHelper uses it from Lollipop up to below Marshmallow.
 * requestNetwork registers this object as the callback, and onAvailable records the granted
 * network and broadcasts OMTransportAvailableEvent. After that, bindProcessToNetwork can route the
 * process through the network. onLost broadcasts OMTransportLostEvent, unregisters the request and
 * clears the network, capabilities and process binding, which are the state these calls share.
 */
package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.event.EventCenter;
import com.sollevel.conn.NetworkTransportHelper.NetworkTransport;
import com.sollevel.conn.NetworkTransportHelper.NetworkTransportStatusCode;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.JsonLog;

@SuppressLint("NewApi")
public class Api21NetworkTransport extends ConnectivityManager.NetworkCallback implements NetworkTransport {

	private ConnectivityManager connectivityManager;
	/* track which network we've requested */
	private EnumTransportNetwork requestedNetwork = EnumTransportNetwork.NONE;
	private Network transportNetwork;

	private NetworkCapabilities networkCapabilities;
	/* holder for active transport network */
	private NetworkWrapper activeTransport;
	/* network bound flag */
	private Boolean bound = false;

	private static String logTag = "OM.NetworkTransportManager_API21";

	Api21NetworkTransport(ConnectivityManager cm) {
		connectivityManager = cm;
		transportNetwork = null;
	}

	/**
	 * Maps the transport enum to a NetworkCapabilities transport constant; any other value is
	 * logged and falls back to 0.
	 */
	private int toTransportType(EnumTransportNetwork networkType) {
		switch (networkType) {
		case TRANSPORT_NETWORK_WIFI:
			return NetworkCapabilities.TRANSPORT_WIFI;
		case TRANSPORT_NETWORK_CELLULAR:
			return NetworkCapabilities.TRANSPORT_CELLULAR;
		default:
		  JsonLog.ConnectionLog.e(logTag, "unsupported type:", networkType);
		}

		return 0;
	}

	@Override
	public boolean bindProcessToNetwork() {
		// Makes the current transport network the process default and keeps the result in bound,
		// which requestNetwork reads to skip a repeat request.
		return (bound = ConnectivityManager.setProcessDefaultNetwork(transportNetwork));
	}

	@Override
	public boolean evaluate(boolean status) {

		String method = "evaluateNetwork";

		JsonLog.ConnectionLog.d(logTag, method);

		boolean ok = true;

		if (null != connectivityManager) {
			if (null != activeTransport) {
				connectivityManager.reportBadNetwork(activeTransport.getNetwork());
			} else {
			  JsonLog.ConnectionLog.e(logTag, "no active transport network");
			}
		} else {
		  JsonLog.ConnectionLog.e(logTag, "failed to get", "connectivity", "service");
			ok = false;
		}

		return ok;
	}

	@Override
	public NetworkCapabilities getNetworkCapabilities() {
		return networkCapabilities;
	}

	@Override
	public Network getTransportNetwork() {
		return transportNetwork;
	}

	/**
	 * callback from connectivity manager
	 *
	 * @param network the network that became available
	 */
	@Override
	public void onAvailable(Network network) {
		if (null != network) {
		  JsonLog.ConnectionLog.i(logTag, "onAvailable,", "Network:", network.toString());

			super.onAvailable(network);

			// The wrapper is kept for evaluate, and the raw network for getTransportNetwork and
			// bindProcessToNetwork.
			activeTransport = new NetworkWrapper(network);
			transportNetwork = network;

			EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(activeTransport));
		} else {
		  JsonLog.ConnectionLog.e(logTag, "invalid active transport network");
		}
	}

	@Override
	public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
		super.onCapabilitiesChanged(network, networkCapabilities);

		// Cached for getNetworkCapabilities until onLost clears it.
		this.networkCapabilities = networkCapabilities;
	}

	@Override
	public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
	  JsonLog.ConnectionLog.v(logTag, "onLinkPropertiesChanged,", "Network:", network.toString(),
				"LinkProperties:", linkProperties.toString());

		super.onLinkPropertiesChanged(network, linkProperties);
	}

	@Override
	public void onLosing(Network network, int maxMsToLive) {
	  JsonLog.ConnectionLog.i(logTag, "onLosing,", "Network:",
				network.toString(), "maxMsToLive:", maxMsToLive);

		super.onLosing(network, maxMsToLive);
	}

	@Override
	public void onLost(Network network) {
		if (null != network) {
		  JsonLog.ConnectionLog.i(logTag, "onLost,", "Network:", network.toString());

			super.onLost(network);

			EventCenter.getInstance().broadcast(new OMTransportLostEvent(new NetworkWrapper(network)));

			// Unregisters this callback so no more events arrive for the lost request; passing
			// null below then removes the process binding.
			releaseNetwork();

			bound = false;
			transportNetwork = null;
			networkCapabilities = null;
			ConnectivityManager.setProcessDefaultNetwork(null);
			activeTransport = null;
		} else {
		  JsonLog.ConnectionLog.e(logTag, "invalid active transport network");
		}
	}

	/**
	 *  release requested network.
	 *
	 * @return false if the connectivity service is missing, true otherwise
	 */
	public boolean releaseNetwork() {

		String method = "releaseNetwork";

		JsonLog.ConnectionLog.d(logTag, method);

		boolean ok = true;

		if (null != connectivityManager) {
			// Unregisters only when a request is outstanding, so a call before any request, or a
			// second call, does nothing and still returns true.
			if (requestedNetwork != EnumTransportNetwork.NONE) {
			  // remove entry for the requested network.
				connectivityManager.unregisterNetworkCallback(this);
				requestedNetwork = EnumTransportNetwork.NONE;
				transportNetwork = null;
			}
		} else {
		  JsonLog.ConnectionLog.e(logTag, "failed to get", "connectivity", "service");
			ok = false;
		}

		return ok;
	}

	@Override
	public NetworkTransportStatusCode requestNetwork(EnumTransportNetwork networkType) {
		/* check bound state and bail */
		if (bound && (requestedNetwork == networkType)) {
			return NetworkTransportStatusCode.AVAILABLE;
		}

		// When not yet bound, even a request for the same type replaces the earlier one, and any
		// exception from building or registering is reported as NOT_REQUESTED.
		try {
			if (null != connectivityManager)  {
				NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
				networkRequestBuilder.addTransportType(toTransportType(networkType));
				networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

				NetworkRequest networkRequest = networkRequestBuilder.build();

				if (null != networkRequest) {
				  JsonLog.ConnectionLog.i(logTag, "requestNetwork:", networkType);

					// The earlier request is released first, as the same callback object may be
					// registered only once.
					releaseNetwork();
					connectivityManager.requestNetwork(networkRequest, this);

					// Recorded after registration, so once bindProcessToNetwork succeeds a
					// matching call returns AVAILABLE at once.
					requestedNetwork = networkType;

					return NetworkTransportStatusCode.REQUESTED;
				} else {
				  JsonLog.ConnectionLog.e("not a valid network request");
					return NetworkTransportStatusCode.NOT_REQUESTED;
				}
			} else {
			  JsonLog.ConnectionLog.e(logTag, "failed to get", "connectivity", "service");
				return NetworkTransportStatusCode.NOT_REQUESTED;
			}
		} catch (Exception e) {
      JsonLog.ConnectionLog.e(logTag, e.getMessage());
			return NetworkTransportStatusCode.NOT_REQUESTED;
		}
	}
}
