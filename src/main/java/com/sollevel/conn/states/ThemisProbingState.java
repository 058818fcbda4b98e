/*
 * Runs a Themis probe over the candidate networks in the ProbeEvent payload, one candidate at a
 * time. A candidate is probed only if NetworkService returns a network for its SSID with a
 * non-empty BSSID. Probing it starts a fresh ThemisProbeStateMachine thread, asks the WiFi state
 * machine to connect and broadcasts a STARTED OMThemisProbeEvent. ThemisProbeEvents from the event
 * center drive the rest: a continue status moves on to the next candidate, and any other status is
 * forwarded to the running probe thread. When the candidates run out, an AbortThemisProbeEvent is
 * posted and onExit keeps the probed network's configuration; otherwise onExit removes or disables
 * it.
 */
package com.sollevel.conn.states;

import accumulator.CompositeAccumulator;
import app.event.EventCenter;
import app.network2.NetworkService;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.payload.ProbeEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.probe.ProbeContext;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class ThemisProbingState extends BaseConnectionState
{
    private ConnectionManagerSM connectionManager2;

    private WiFiNetwork probingNetwork;

    private ThemisAPResponse themisResponse;

    /**
     * Null outside the state, which makes the receiver and startProbe treat the candidates as
     * exhausted.
     */
    private Iterator<ProbeContext> probeIterator;

    private EnumAuthenticationMethod authMethod;

    /**
     * Replaced for each candidate that is actually probed and attached to every OMThemisProbeEvent
     * broadcast for it.
     */
    CompositeAccumulator probingInfo;

    private ThemisProbeStateMachine probeThread;

    /**
     * Set true by onExit and false on enter; startProbe reads it under probeLock before it
     * launches a probe thread.
     */
    private boolean probeExited;

    private ThemisProbeReceiver themisReceiver = new ThemisProbeReceiver();

    private final Object probeLock = new Object();

    /**
     * When true, onExit removes or disables the probed network's configuration. It is cleared when
     * the candidates run out or by shouldDisconnect(false), and reset to true on both enter and
     * exit, so an override lasts one visit.
     */
    private boolean disconnectOnExit = true;

    public ThemisProbingState(ConnectionManagerSM connectionManager)
    {
        super("ThemisProbingState", connectionManager);
    }

    private class ThemisProbeReceiver extends OMEventReceiver<ThemisProbeEvent>
    {
        public void onEvent(ThemisProbeEvent event)
        {
            EnumConnectionStatus connStatus = event.getStatus();

            // THEMIS_CONTINUE_PROBING ends the current candidate. With none left, the probe is
            // aborted and the network configuration is kept on exit.
            if (connStatus == EnumConnectionStatus.THEMIS_CONTINUE_PROBING)
            {
                if (probeIterator != null && probeIterator.hasNext())
                {
                    probeNextCandidate(probeIterator.next());
                }
                else
                {
                    disconnectOnExit = false;
                    ThemisProbingState.super.postEvent(new AbortThemisProbeEvent());
                }
            }
            else
            {
                // LINK_CONNECTED is announced as ASSOCIATED and, like every other non-continue
                // status, is still forwarded to the probe thread below.
                if (connStatus == EnumConnectionStatus.LINK_CONNECTED)
                {
                    broadcastProbeEvent(OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED);
                }

                // Events are forwarded only while the probe thread is alive; otherwise they are
                // dropped.
                if (probeThread != null && probeThread.isAlive())
                {
                    probeThread.postThemisProbeEvent(event);
                }
            }
        }
    }

    private void startProbe(WiFiNetwork network, EnumAuthenticationMethod authType, ThemisAPResponse themisResponse)
    {
        // An invisible candidate is skipped without touching the stored network, accumulator or
        // thread. Example: with candidates A, B and C and only C visible, A and B recurse through
        // probeNextCandidate and C is probed. If none is visible, the abort is posted after C.
        if (isOpenNetworkVisible(network))
        {
            this.probingNetwork = network;
            this.authMethod = authType;
            this.themisResponse = themisResponse;

            probingInfo = new CompositeAccumulator("ThemisProbingInfo");
            ConnectionAccumulatorHelper.getInstance(appContext)
                    .setConnectionInfo(probingNetwork, EnumConnectionMode.THEMIS_PROBE,
                            appContext, probingInfo, connectionManager.getCurrentSessionId());

            // Shuts down the previous candidate's probe thread so the new one replaces it in
            // probeThread.
            if (probeThread != null)
            {
                probeThread.shutdown();
                probeThread = null;
            }

            // Checking probeExited and starting the thread under probeLock keeps this from
            // interleaving with onExit, which sets the flag and shuts the thread down under the
            // same lock.
            synchronized (probeLock)
            {
                if (!probeExited)
                {
                    probeThread = new ThemisProbeStateMachine(appContext,
                            probingNetwork, probingInfo, authType);
                    probeThread.start();
                    Credentials temp = new Credentials("", "dummy", "dummy", "dummy", false);
                    ConnectionLog.i("OM.ThemisProbingState", "Initiating connection for Themis probe on :", probingNetwork.getSSID());
                    connectionManager2.getWifiSM().connect(probingNetwork, temp);
                    broadcastProbeEvent(OMThemisProbeEvent.ProbeCompletionType.STARTED);
                }
            }
        }
        else
        {
            if (probeIterator != null && probeIterator.hasNext())
            {
                probeNextCandidate(probeIterator.next());
            }
            else
            {
                disconnectOnExit = false;
                super.postEvent(new AbortThemisProbeEvent());
            }
        }
    }

    private void broadcastProbeEvent(OMThemisProbeEvent.ProbeCompletionType type)
    {
        OMThemisProbeEvent probeEvent = new OMThemisProbeEvent(
                probingNetwork,
                authMethod,
                probingInfo);
        probeEvent.setThemisAPResponse(themisResponse);
        probeEvent.setCompletionType(type);
        EventCenter.getInstance().broadcast(probeEvent);
    }

    private void probeNextCandidate(ProbeContext pc)
    {
        startProbe(pc.getWiFiNetwork(), pc.getAuthMethod(), pc.getThemisAPResponse());
    }

    private boolean isOpenNetworkVisible(WiFiNetwork network)
    {
        NetworkService networkService = NetworkService.getInstance(appContext);

        // A null result, or one with a null or empty BSSID, counts as not visible.
        WiFiNetwork bestBSSID = networkService.getNetwork(network.getSSID(), "Open");
        if (bestBSSID != null && !StringUtils.isNullOrEmpty(bestBSSID.getBSSID()))
        {
            return true;
        }
        return false;
    }

    public boolean canProcessDisconnect()
    {
        // True only while a probe thread exists and reports that it started the disconnect itself.
        return probeThread != null &&
                probeThread.isDisconnectInitiatedByProbe();
    }

    public WiFiNetwork getProbingNetwork()
    {
        return probingNetwork;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        connectionManager2 = ConnectionManagerSM.getInstance(appContext);

        probeExited = false;

        disconnectOnExit = true;

        // Subscribed before the first candidate is probed, so the ThemisProbeEvents it produces
        // reach the receiver.
        EventCenter.getInstance().subscribe(ThemisProbeEvent.class, themisReceiver);

        // The payload must be a ProbeEvent. A null or empty candidate set starts no probe and
        // posts nothing.
        ProbeEvent pEvent = (ProbeEvent) super.getPayload();
        LinkedHashSet<ProbeContext> queue = pEvent.getProbeObjects();

        if (queue != null)
        {
            probeIterator = queue.iterator();
            if (probeIterator.hasNext())
            {
                probeNextCandidate(probeIterator.next());
            }
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();

        probeIterator = null;

        // Skipped when the candidates ran out or shouldDisconnect(false) was called.
        if (disconnectOnExit)
        {
            ConnectionManagerSM.getInstance(appContext).getWifiSM().removeNetworkConfigOrDisable(probingNetwork);
        }

        disconnectOnExit = true;

        EventCenter.getInstance().unsubscribe(themisReceiver);

        // A concurrent startProbe either sees probeExited and starts nothing, or has already
        // stored its thread, which is then shut down here.
        synchronized (probeLock)
        {
            probeExited = true;
            if (probeThread != null)
            {
                probeThread.shutdown();
                probeThread = null;
            }
        }
    }

    public void setAbortingThemisProbe()
    {
        if (this.probeThread != null && this.probeThread.isAlive())
        {
            this.probeThread.setAbortingThemisProbe();
        }
    }
    
    /**
     * Takes effect only until the next onEnter or onExit, which both reset the flag to true.
     */
    public void shouldDisconnect(boolean disconnect){
    	this.disconnectOnExit = disconnect;
    }
}
