/*
 * Asks Android for a wifi or cellular network and tells one listener when it becomes available.
 * The single shared instance registers itself as the network callback. requestNetwork records the
 * listener and type and registers a request, and onAvailable passes the first available network to
 * the listener. onLost or releaseNetwork clears the network and listener and unregisters. Each
 * request replaces the previous one, so only one transport request is active at a time.
 */
package com.sollevel.themis;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.util.Logger;

/**
 * TransportNetworkManager uses API 21 and above Network class and ConnectivityManager class to
 * - request the transport network: wifi or cellular
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TransportNetworkManager extends ConnectivityManager.NetworkCallback {
    private EnumTransportNetwork transportType;
    private NetworkAvailableCallback networkListener;
    /**
     * True once the listener has been notified for the current request. It blocks repeat
     * notifications and lets requestNetwork answer AVAILABLE at once.
     */
    private Boolean networkAvailable;
    private ConnectivityManager connectivityManager;
    private Network transportNetwork;

    // Singleton instance
    private static TransportNetworkManager instance;
    private final Context context;

    private TransportNetworkManager(Context context) {
        this.transportType = EnumTransportNetwork.NONE;
        this.networkAvailable = false;
        this.context = context;

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Types other than wifi and cellular are logged and mapped to 0.
     */
    private int toTransportType(EnumTransportNetwork type) {
        switch (type) {
            case TRANSPORT_NETWORK_WIFI:
                return NetworkCapabilities.TRANSPORT_WIFI;
            case TRANSPORT_NETWORK_CELLULAR:
                return NetworkCapabilities.TRANSPORT_CELLULAR;
            default:
                Logger.e("OM.ThemisNetworkTransportHelper", "unsupported type:", type);
                return 0;
        }
    }

    /**
     * The first call's context is kept; contexts passed to later calls are ignored.
     */
    public static TransportNetworkManager getInstance(Context context) {
        if (instance == null)
            instance = new TransportNetworkManager(context);
        return instance;
    }

    public Network getTransportNetwork() {
        return transportNetwork;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // Ignored when no listener is set, for example after releaseNetwork, or when a network was
        // already delivered, so the listener hears about at most one network per request.
        if (network != null && networkListener != null && !networkAvailable) {
            networkAvailable = true;
            transportNetwork = network;
            networkListener.OnNetworkAvailable(network);
        }
    }

    @Override
    public void onLost(Network network) {
        // Losing any non-null network releases the request and drops the listener, so the caller
        // must call requestNetwork again to be notified.
        if (network != null) {
            Logger.i("OM.ThemisNetworkTransportHelper", "onLost,", "Network:", network.toString());
            super.onLost(network);
            releaseNetwork();
        } else {
            Logger.e("OM.ThemisNetworkTransportHelper", "invalid active transport network");
        }
    }

    /**
     * Also called by onLost. Unregistering happens only while a type is set, so calling this twice
     * doesn't unregister twice. Returns false only when no ConnectivityManager was obtained.
     */
    public boolean releaseNetwork() {
        Logger.d("OM.ThemisNetworkTransportHelper", "releaseNetwork");
        boolean rc = true;
        networkAvailable = false;
        transportNetwork = null;
        networkListener = null;
        if (connectivityManager != null) {
            if (transportType != EnumTransportNetwork.NONE) {
                connectivityManager.unregisterNetworkCallback(this);
                transportType = EnumTransportNetwork.NONE;
            }
        } else {
            rc = false;
            Logger.e("OM.ThemisNetworkTransportHelper", "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }
        return rc;
    }

    public NetworkTransportHelper.NetworkTransportStatusCode requestNetwork(EnumTransportNetwork type, NetworkAvailableCallback listener) {
        // The listener is replaced before the early return below. On that path the new listener is
        // not called, and the AVAILABLE result is its only signal; getTransportNetwork then gives
        // the network.
        this.networkListener = listener;

        // return right away if already notified but avoid duplicated notification later
        if (networkAvailable && transportType == type) {
            return NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE;
        }

        try {
            if (connectivityManager != null) {
                NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
                networkRequestBuilder.addTransportType(toTransportType(type));
                // Asks for a network that is not restricted to privileged use.
                networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
                NetworkRequest request = networkRequestBuilder.build();
                if (request != null) {
                    Logger.i("OM.ThemisNetworkTransportHelper", "requestNetwork:", type);
                    if (transportType != EnumTransportNetwork.NONE) {
                        // A callback may only be registered once; drop the earlier request first.
                        connectivityManager.unregisterNetworkCallback(this);
                        transportType = EnumTransportNetwork.NONE;
                        networkAvailable = false;
                        transportNetwork = null;
                    }
                    connectivityManager.requestNetwork(request, this);
                    // Set only after the request is registered, so a failed request leaves the
                    // type NONE.
                    transportType = type;
                    return NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED;
                } else {
                    Logger.e("not a valid network request");
                    return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
                }
            } else {
                Logger.e("OM.ThemisNetworkTransportHelper", "failed to get", Context.CONNECTIVITY_SERVICE, "service");
                return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
            }
        } catch (Exception e) {
            // Exceptions thrown while building or registering the request are logged and reported
            // as NOT_REQUESTED.
            Logger.e("OM.ThemisNetworkTransportHelper", e.getMessage());
            return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
        }
    }

}
