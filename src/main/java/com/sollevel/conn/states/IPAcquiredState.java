/*
 * Handles a Wi-Fi network that has just obtained an address over DHCP, then hands off to an
 * internet check. onEnter records the DHCP details in the accumulator and broadcasts RECEIVED_IP.
 * If the Themis status is unknown it asks for it, and it bumps the base session id unless the
 * login is an X8021 automatic one. It then writes the session id into the log and runs the entry
 * action fixed in the constructor. Below SDK 21 that action posts a PreAmIonEvent with an AmIOn
 * list; from 21 up it posts a WifiTransportRequestEvent. The payload must be a DhcpEvent carrying
 * a WiFiNetwork; a null payload ends onEnter after a log line.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.payload.DhcpEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.DhcpData;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppResources;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;

import java.util.ArrayList;

/**
 * This state is responsible for sending the <code>PreAmIonEvent</code> event or
 * <code>WifiTransportRequest</code> event depending on the Android version.
 * For Android versions below SDK 21 we will send out <code>PreAmIonEvent</code> and for Android versions >= 21
 * we will send out <code>WifiTransportRequestEvent</code>
 */
public class IPAcquiredState extends BaseConnectionState {
    /**
     * Set once in the constructor, so every entry of this state runs the same action.
     */
    private StateEntryAction entryAction;

    public IPAcquiredState(ConnectionManagerSM sm) {
        super("IPAcquiredState", sm);
        // For example, SDK 19 gives AmIOnEntryAction and SDK 23 gives WifiTransportEntryAction.
        entryAction = (DeviceInfo.getAndroidSdkVersion() < 21) ?
                new AmIOnEntryAction() :
                new WifiTransportEntryAction();
    }

    /**
     * Adds two top-level leaves (clientIPAddress and dhcpAcquiredMillis) and a DHCPInfo composite.
     * The client IP appears twice: as clientIPAddress at the top level and as NIC inside DHCPInfo.
     */
    private void recordDhcpInfo(DhcpEvent de) {
        CompositeAccumulator compAccumulator;

        String clientIP = de.getClientIP();
        DhcpData dhcpData = de.getDhcp();

        String dns1 = dhcpData.getDns1();
        String dns2 = dhcpData.getDns2();
        String dhcpServer = dhcpData.getServerAddress();
        String gateway = dhcpData.getGateway();

        LeafAccumulator leafAccumulator = new LeafAccumulator("clientIPAddress", clientIP);
        super.addLeafAccumulator(leafAccumulator);

        String timestampStr = Long.toString(System.currentTimeMillis());
        leafAccumulator = new LeafAccumulator("dhcpAcquiredMillis", timestampStr);
        super.addLeafAccumulator(leafAccumulator);

        compAccumulator = new CompositeAccumulator("DHCPInfo");
        leafAccumulator = new LeafAccumulator("NIC", clientIP);
        compAccumulator.addLeafAccumulator(leafAccumulator);

        leafAccumulator = new LeafAccumulator("DNS1", dns1);
        compAccumulator.addLeafAccumulator(leafAccumulator);

        leafAccumulator = new LeafAccumulator("DNS2", dns2);
        compAccumulator.addLeafAccumulator(leafAccumulator);

        leafAccumulator = new LeafAccumulator("DHCP", dhcpServer);
        compAccumulator.addLeafAccumulator(leafAccumulator);

        leafAccumulator = new LeafAccumulator("Gateway", gateway);
        compAccumulator.addLeafAccumulator(leafAccumulator);

        super.addAccumulator(compAccumulator);
    }


    private void postAmIOnEvent(EnumConnectionMode connectMode, WiFiNetwork network) {

        PreAmIonEvent ae = new PreAmIonEvent(connectMode, network);
        // A null list from the configuration falls back to the one-entry default.
        ArrayList<AmIOnEntry> amIOnConfig = Config.getInstance(appContext).getAmIOnList();

        // if configuration is null then fall back to the default AmIOn entry
        if (amIOnConfig == null) {
            ConnectionLog.error(ownerName, "no AmIOn entry configured, getting default config");
            amIOnConfig = getDefaultAmIOnList();
        }

        // getDefaultAmIOnList never returns null, so after the fallback this branch is always
        // taken.
        if (amIOnConfig != null) {
            ae.setAmIOnConfig(amIOnConfig);
        }

        // The event carries this state's accumulator, so the internet check keeps logging to the
        // same record.
        ae.setAccumulator(super.getAccumulator());
        super.postEvent(ae);
    }

    /**
     * Builds a single entry from the configured AmIOn URL, the expected success response from app
     * resources, and the app name.
     */
    private ArrayList<AmIOnEntry> getDefaultAmIOnList() {
        ArrayList<AmIOnEntry> genericAmIOn = new ArrayList<>();
        genericAmIOn.add(new AmIOnEntry(
                Config.getInstance(appContext).getAmIOnUrl(),    // url
                AppResources.getAmIOnResponse(),                // success response
                Constants.appName                               // app name
                ));
        return genericAmIOn;
    }

    private void requestWifiTransport() {
        ConnectionLog.info(ownerName, "request traffic over Wi-Fi network");

        DhcpEvent de = (DhcpEvent) getPayload();

        // Re-reads the payload. If it is null, an error is logged and no transport request is
        // posted.
        if (de == null) {
            ConnectionLog.error(ownerName, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) de.getNetwork();
        EnumConnectionMode connectMode = de.getConnectionMode();

        StateMachineEvent event = new WifiTransportRequestEvent(connectMode, network);
        event.setAccumulator(getAccumulator());
        super.postEvent(event);
    }

    private void runAmIOnCheck() {
        DhcpEvent de = (DhcpEvent) getPayload();

        // If the payload is null, an error is logged and no AmIOn event is posted.
        if (de == null) {
            ConnectionLog.error(ownerName, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) de.getNetwork();
        EnumConnectionMode mode = de.getConnectionMode();

        postAmIOnEvent(mode, network);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        DhcpEvent de = (DhcpEvent) getPayload();

        if (de == null) {
            ConnectionLog.error(ownerName, "received null payload in IPAcquiredState");
            return;
        }
        recordDhcpInfo(de);
        WiFiNetwork network = (WiFiNetwork) de.getNetwork();
        // Besides broadcasting, the base dispatch sets the network's own connection status to
        // RECEIVED_IP.
        broadcastConnectionEvent(EnumConnectionStatus.RECEIVED_IP, network);

        // Request the Themis status if it is not known yet
        if (!network.isThemisStatusKnown()) {
            ConnectionLog.info(ownerName, "Themis status not known! Checking..");
            // The request is only broadcast; entry goes on at once without waiting for an answer.
            EventCenter.getInstance().broadcast(new OMFindThemisStatusEvent(network));
        }

        /*
         * Increment BaseSessionID unless the network is X8021 and the connect mode is
         * neither OS_CONN nor UNINITIALIZED
         */
        EnumConnectionMode connectMode = de.getConnectionMode();
        ConnectionLog.info(ownerName, "Incrementing BaseSessionID for ", connectMode);

        // With no current auth record the method stays Unknown, which is never X8021, so the base
        // session id is incremented.
        EnumAuthenticationMethod authMethod = EnumAuthenticationMethod.Unknown;
        if (network.getCurrentAuthRecord() != null) {
            authMethod = network.getCurrentAuthRecord().getAuthMethod();
        }

        // X8021 with OS_CONN or UNINITIALIZED gives false, so the id is incremented; X8021 with
        // any other mode gives true, and the increment is skipped.
        boolean authadvanceOrAutologin = (authMethod == EnumAuthenticationMethod.X8021
                && connectMode != EnumConnectionMode.OS_CONN && connectMode != EnumConnectionMode.UNINITIALIZED);

        // we should not increment in case its done through Auth Advance or autologin
        if (!authadvanceOrAutologin) {
            // increment BaseSessionId for next login
            connectionManager.incrementBaseSessionId(network.getCurrentAuthRecord());
        }

        // Add/update sessionId in the log upload data
        CompositeAccumulator connFlowAccumulator = super.getAccumulator().getAccumulator("connectionFlow");
        ConnectionAccumulatorHelper helper = ConnectionAccumulatorHelper.getInstance(appContext);
        // Runs after the increment step, so it logs whatever getCurrentSessionId returns once that
        // step is done.
        helper.addSessionId(getAccumulator(), connFlowAccumulator, connectionManager.getCurrentSessionId());

        // execute entryAction
        this.entryAction.onEnter();
    }

    /**
     * Holds the SDK-dependent last step of onEnter, which runs after the DHCP logging and
     * session-id work.
     */
    private interface StateEntryAction {
        public void onEnter();
    }

    private class AmIOnEntryAction implements StateEntryAction {
        @Override public void onEnter() {
            // Pre-21 path: posts the AmIOn internet check for the payload's network and connection
            // mode.
            runAmIOnCheck();
        }
    }

    private class WifiTransportEntryAction implements StateEntryAction {
        @Override public void onEnter() {
            // SDK 21+ path: asks for traffic to go over the Wi-Fi network before any internet
            // check.
            requestWifiTransport();
        }
    }
}
