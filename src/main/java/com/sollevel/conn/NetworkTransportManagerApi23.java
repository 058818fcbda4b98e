/*
 * Requests a cellular or Wi-Fi network from ConnectivityManager, follows it through the callbacks
 * this object receives as the registered NetworkCallback, and publishes its life cycle on the
 * EventCenter. A caller starts with requestNetwork, which registers this object. onAvailable then
 * stores the network and broadcasts an available event, after which bindProcessToNetwork can route
 * the process over it. onCapabilitiesChanged broadcasts a validated event once the network gains
 * internet validation. onLost broadcasts a lost event, unregisters, unbinds and clears the stored
 * state, so another requestNetwork call is needed to get a network again.
 */
package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.events.OMInternetValidatedEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import app.event.EventCenter;

@SuppressLint("NewApi")
/**
 * Network transport based on {@link ConnectivityManager} network callbacks and
 * {@link ConnectivityManager#bindProcessToNetwork}, which need API level 23 or later.
 *
 */
public class NetworkTransportManagerApi23 extends ConnectivityManager.NetworkCallback implements NetworkTransportHelper.NetworkTransport
{
    private static String TAG = "OM.NetworkTransportManager_API23";

    private ConnectivityManager connectivityManager;
    /**
     * NONE means no callback is registered; releaseNetwork unregisters only when this holds
     * another value, and requestNetwork sets it right after registering.
     */
    private EnumTransportNetwork requestedType = EnumTransportNetwork.NONE;
    /**
     * Wraps the network from the latest onAvailable and is null before that and after onLost;
     * evaluate reports connectivity only for this network.
     */
    private NetworkWrapper activeTransport;
    /**
     * Result of the last bind call, reset in onLost; together with requestedType it lets
     * requestNetwork answer AVAILABLE without making a new request.
     */
    private Boolean bound = false;

    private Network network;
    private NetworkCapabilities capabilities;


    NetworkTransportManagerApi23(ConnectivityManager cm)
    {
        connectivityManager = cm;
        network = null;
    }

    /**
     * Maps the two supported transport kinds to NetworkCapabilities constants; any other value is
     * logged and falls back to cellular, so a request is still built.
     */
    private int toTransportType(EnumTransportNetwork type) {
        switch (type) {
            case TRANSPORT_NETWORK_CELLULAR: return NetworkCapabilities.TRANSPORT_CELLULAR;
            case TRANSPORT_NETWORK_WIFI: return NetworkCapabilities.TRANSPORT_WIFI;
        }
        ConnectionLog.e(TAG, "unsupported type:", type);
        return NetworkCapabilities.TRANSPORT_CELLULAR;
    }

    public boolean bindProcessToNetwork()
    {
        // Stores and returns the bind result; while network is null this passes null, which under
        // the platform API clears any process binding.
        return bound = connectivityManager.bindProcessToNetwork(network);
    }

    /**
     *
     * evaluate the network
     */
    public boolean evaluate(boolean good)
    {
        ConnectionLog.d(TAG, "evaluateNetwork");
        if (connectivityManager == null) {
            ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE,  "service");
            return false;
        }
        else if (activeTransport != null) {
            Network n = activeTransport.getNetwork();
            ConnectionLog.i(TAG, new Object[]{String.format("reportNetworkConnectivity on network %d as %b", n.hashCode(), good)});
            // Hands the caller's verdict on whether the network works to the platform, keyed by
            // the network held in activeTransport.
            connectivityManager.reportNetworkConnectivity(n, good);
            return true;
        }
        else
        {
            ConnectionLog.e(TAG, "no active transport network");
        }
        return true;
    }

    public NetworkCapabilities getNetworkCapabilities()
    {
        return capabilities;
    }

    /**
     *
     * get the transport network
     */
    public Network getTransportNetwork()
    {
        return network;
    }


    /**
     *
     * implementation of NetworkCallback
     */
    @Override
    public void onAvailable(Network network)
    {

        if(network != null)
        {
            ConnectionLog.i(TAG, new Object[]{"onAvailable,", "Network:", network.toString()});
            super.onAvailable(network);
            // The wrapper is kept for evaluate and sent with the event, while the raw network is
            // kept for binding and capability matching.
            activeTransport =  new NetworkWrapper(network);
            this.network = network;
            EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(activeTransport));
        }
        else
        {
            ConnectionLog.e(TAG, "invalid active transport network");
        }

    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities)
    {
        super.onCapabilitiesChanged(network,capabilities);
        // Capabilities are stored for whichever network reported them, before the match check, so
        // getNetworkCapabilities gives the most recent report.
        this.capabilities = capabilities;
        if (this.network.equals(network))
        {
            // The event carries the requested transport type rather than the network, and it is
            // broadcast again on each later capability change while validation holds.
            if (this.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            {
                EventCenter.getInstance().broadcast(new OMInternetValidatedEvent(requestedType));
            }
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
    {
        ConnectionLog.v(TAG,"onLinkPropertiesChanged,", "Network:", network.toString(), "LinkProperties:", linkProperties.toString());
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive)
    {
        ConnectionLog.i(TAG, new Object[]{"onLosing,", "Network:", network.toString(), "maxMsToLive:", maxMsToLive});
        super.onLosing(network, maxMsToLive);
    }

    @Override
    public void onLost(Network network)
    {
        if(network != null)
        {
            ConnectionLog.i(TAG, new Object[]{"onLost,", "Network:", network.toString()});
            super.onLost(network);
            EventCenter.getInstance().broadcast(new OMTransportLostEvent(new NetworkWrapper(network)));
            // Unregisters this callback and resets requestedType to NONE, so no further callbacks
            // arrive until requestNetwork registers it again.
            releaseNetwork();
            bound = false;
            this.network = null;
            capabilities = null;
            // Passing null clears the process binding, so traffic no longer goes over the lost
            // network.
            connectivityManager.bindProcessToNetwork(null);
            activeTransport = null;
        }
        else
        {
            ConnectionLog.e(TAG, "invalid active transport network");
        }
    }

    public boolean releaseNetwork()
    {
        ConnectionLog.d(TAG, "releaseNetwork");
        if (connectivityManager == null)
        {
            ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            return false;
        }
        if (requestedType != EnumTransportNetwork.NONE) {
            connectivityManager.unregisterNetworkCallback(this);
            requestedType = EnumTransportNetwork.NONE;
            network = null;
        }
        return true;
    }

    public NetworkTransportHelper.NetworkTransportStatusCode requestNetwork(EnumTransportNetwork type) {
        // A repeat request for the type that is already bound is answered without calling
        // ConnectivityManager.
        if (bound && requestedType == type)
            return NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE;

        try {
            if (connectivityManager != null) {

                NetworkRequest.Builder b = new NetworkRequest.Builder();
                b.addTransportType(toTransportType(type));
                b.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
                NetworkRequest r = b.build();
                if (r != null) {
                    ConnectionLog.i(TAG, new Object[]{"requestNetwork:", type});
                    // Any earlier registration of this callback is dropped first. requestedType is
                    // set only after requestNetwork returns, so an exception there leaves it at
                    // NONE and yields NOT_REQUESTED.
                    releaseNetwork();
                    connectivityManager.requestNetwork(r, this);
                    requestedType = type;
                    return NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED;
                } else {
                    ConnectionLog.e("not a valid network request");
                    return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
                }
            } else {
                ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
                return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
            }
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
            return NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
        }
    }
}
