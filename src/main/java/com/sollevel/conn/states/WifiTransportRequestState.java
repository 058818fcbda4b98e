/*
 * Forces the connection onto the Wi-Fi transport before checking internet access. On entry with a
 * ConnectRequestPayload, it subscribes to transport available and lost events, notifies a
 * connection switch and asks NetworkTransportHelper for the Wi-Fi transport. If the transport is
 * available at once, a PreAmIonEvent internet check is posted immediately; otherwise the
 * available-event receiver posts it later. The transportAvailable flag is shared between onEnter
 * and both receivers, so one check is posted per availability, and a loss re-arms it. onExit
 * unsubscribes both receivers.
 */
package com.sollevel.conn.states;

import android.net.Network;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.NetworkWrapper;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.Config;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppResources;
import com.sollevel.util.Constants;

import app.event.EventCenter;

import java.util.ArrayList;

/**
 * State that requests the Wi-Fi transport network,
 * to force using Wi-Fi for connecting to a specific AP.
 */
public class WifiTransportRequestState extends BaseConnectionState
{
    /**
     * Set in onEnter and used by the available receiver as the network in its broadcast.
     */
    private WiFiNetwork currentNetwork;
    private NetworkTransportHelper transportHelper;
    private TransportAvailableReceiver availableReceiver;
    private TransportLostReceiver lostReceiver;
    /**
     * True once an internet check has been posted for the current availability; set false on entry
     * and on transport loss.
     */
    private boolean transportAvailable;

    public WifiTransportRequestState(ConnectionManagerSM connectionManager) {
        super("WifiTransportRequestState", connectionManager);
    }

    /**
     * Builds a one-entry list from the configured AmIOn URL, the app's expected response and the
     * app name.
     */
    private ArrayList<AmIOnEntry> defaultAmIOnList()
    {
        ArrayList<AmIOnEntry> amIonList = new ArrayList<AmIOnEntry>();
        AmIOnEntry defEntry = new AmIOnEntry(Config.getInstance(appContext).getAmIOnUrl(), AppResources.getAmIOnResponse(), Constants.appName);
        amIonList.add(defEntry);
        return amIonList;
    }

    private void postInternetCheck() {
        // The payload is read again at post time; a payload of another type here would throw
        // ClassCastException.
        ConnectRequestPayload payload = (ConnectRequestPayload) getPayload();
        if (payload == null) {
            JsonLog.ConnectionLog.error(ownerName, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
        PreAmIonEvent preAmIonEvt = new PreAmIonEvent(payload.getConnectionMode(), wifiNetwork);
        ArrayList <AmIOnEntry> amIonList = Config.getInstance(appContext).getAmIOnList();

        if (amIonList == null) {
            // There is no AmIOn list in config, use default AmIOn entry
            JsonLog.ConnectionLog.error(ownerName, "no AmIOn entry configured, getting default config");
            // The fallback list is used when the config has none, so the event always gets an
            // AmIOn list.
            amIonList = defaultAmIOnList();
        }

        if (amIonList != null) {
            preAmIonEvt.setAmIOnConfig(amIonList);
        }

        preAmIonEvt.setAccumulator(super.getAccumulator());
        super.postEvent(preAmIonEvt);
    }

    /**
     * New receiver instances are created on each entry and kept in fields, so unsubscribe can pass
     * the same objects.
     */
    private void subscribeTransportEvents()
    {
        availableReceiver = new TransportAvailableReceiver();
        lostReceiver = new TransportLostReceiver();
        EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, availableReceiver);
        EventCenter.getInstance().subscribe(OMTransportLostEvent.class, lostReceiver);
    }

    private void unsubscribeTransportEvents()
    {
        EventCenter.getInstance().unsubscribe(availableReceiver);
        EventCenter.getInstance().unsubscribe(lostReceiver);
        availableReceiver = null;
        lostReceiver = null;
    }

    private class TransportAvailableReceiver extends OMEventReceiver<OMTransportAvailableEvent>
    {
        @Override
        public void onEvent(final OMTransportAvailableEvent event)
        {
            // Ignored once a check has been posted; for example, when onEnter got AVAILABLE and
            // set the flag, a later available event posts no second check.
            if (event != null && !transportAvailable) {
                NetworkWrapper activeTransport = event.getTransportNetwork();
                if (activeTransport != null) {
                    Network network = activeTransport.getNetwork();
                    JsonLog.ConnectionLog.info(ownerName, "onAvailable:", network);
                    broadcastConnectionEvent(EnumConnectionStatus.WIFI_TRANSPORT_AVAILABLE, currentNetwork);
                    // Also reached from onEnter when the transport is already available, and
                    // transportAvailable is set on that path too.
                    postInternetCheck();
                    transportAvailable = true;
                } else {
                    JsonLog.ConnectionLog.error(ownerName, "invalid active transport");
                }
            }
        }
    }

    private class TransportLostReceiver extends OMEventReceiver<OMTransportLostEvent>
    {
        @Override
        public void onEvent(final OMTransportLostEvent event)
        {
            if (event != null) {
                // The flag is cleared even if the event has no transport, so the next available
                // event posts a fresh check.
                transportAvailable = false;
                NetworkWrapper activeTransport = event.getTransportNetwork();
                if (activeTransport != null) {
                    Network network = activeTransport.getNetwork();
                    JsonLog.ConnectionLog.info(ownerName, "onLost:", network);
                }
            }
        }
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Reset on every entry so a value left over from an earlier visit cannot suppress this
        // visit's check.
        transportAvailable = false;
        ConnectRequestPayload payload = (ConnectRequestPayload) getPayload();
        if (payload == null) {
            JsonLog.ConnectionLog.error(ownerName, "received null payload in WifiTransportRequestState");
            return;
        }
        // Subscribing before the network request means an availability event that follows the
        // request already has a receiver.
        subscribeTransportEvents();
        currentNetwork = (WiFiNetwork) payload.getNetwork();
        connectionManager.notifyConnectionSwitch();
        transportHelper = getNetworkTransportHelper();
        // With no helper, no request is made and the state relies only on the subscribed events.
        if (transportHelper != null) {
            NetworkTransportHelper.NetworkTransportStatusCode statusCode = transportHelper.requestNetwork(EnumTransportNetwork.TRANSPORT_NETWORK_WIFI);
            if (statusCode == NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE) {
                postInternetCheck();
                transportAvailable = true;
            } else {
                // Not available yet; the available receiver posts the internet check when the
                // transport appears.
                JsonLog.ConnectionLog.info(ownerName, "Request network transport to Wi-Fi");
            }
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        // Removes both receivers so that events arriving after leaving the state no longer post
        // checks.
        unsubscribeTransportEvents();
    }

}
