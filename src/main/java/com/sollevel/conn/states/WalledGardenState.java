/*
 * Handles a WiFi network held behind a walled garden and branches on the payload type. An
 * AuthRetryEvent whose network is known not to support authentication is passed on at once as a
 * PreAmIonEvent. Otherwise the state waits for a found Themis result that says the same before
 * doing so. Any other payload is treated as a CaptivePortalEvent: session and end-time data are
 * recorded, and connectivity and CONNECTED_WALLED status are broadcast. Networks without
 * authentication support also get a Handler-driven AmIOn check every 30 seconds, which posts a
 * WifiConnectedEvent on success.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.AuthRetryEvent;
import com.sollevel.conn.payload.CaptivePortalEvent;
import com.sollevel.conn.payload.ConnectionEvent;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * State for a network that is behind a walled garden.
 */
public class WalledGardenState extends BaseConnectionState
{

    /**
     * Created lazily by ensureAmIOnTester and never cleared, so its callback is registered once
     * and the tester is reused on later visits.
     */
    private TestAmIOn amIOnTester;

    public WalledGardenState(ConnectionManagerSM connectionManager)
    {
        super("WalledGardenState", connectionManager);
    }

    private class ThemisStatusCallbackReceiver extends OMEventReceiver<OMFindThemisStatusResultEvent>
    {
        public void onEvent(OMFindThemisStatusResultEvent themisEvent)
        {
            handleThemisStatus(themisEvent.getNetwork(), themisEvent.isThemisStatusFound());
        }
    }

    private ThemisStatusCallbackReceiver themisStatusReceiver = null;

    private void handleThemisStatus(WiFiNetwork libNetwork, boolean themisFound)
    {
        // A result without a found status is ignored, and the state keeps waiting.
        if (themisFound)
        {
            handleNonIpassNetwork(libNetwork);
        }
    }

    private void handleNonIpassNetwork(WiFiNetwork libNetwork)
    {
        if (!libNetwork.supportsAuthentication())
        {
            ConnectionLog.i("WalledGardenState", "Moving to AmIon state as Themis says network non ipass");
            // Guarded because postPreAmIon casts the payload to AuthRetryEvent.
            if (super.getPayload() instanceof AuthRetryEvent)
            {
                postPreAmIon();
            }
        }
    }

    private class AmIOnCallback implements TestAmIOn.TestAmIOnCallback
    {

        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS internetStatus, int id)
        {
            if (internetStatus == TestAmIOn.INTERNET_STATUS.CONNECTED)
            {
                ConnectionLog.i("WalledGardenState", "AmIOn is true, sending connected event");
                // The handler is null after onExit, so a result arriving then is dropped instead
                // of posting a connected event.
                if (periodicHandler != null)
                {
                    periodicHandler.sendEmptyMessage(PeriodicAmIOnHandler.EVENT_INTERNET_GAINED);
                }
            }
            else
            {
                // A negative result schedules another check only for captive-portal payloads; for
                // an AuthRetryEvent payload nothing follows.
                if (!(WalledGardenState.super.getPayload() instanceof AuthRetryEvent))
                {

                    ConnectionLog.i("WalledGardenState", "AmIOn is false, will check after 30 seconds");
                    if (periodicHandler != null)
                    {
                        periodicHandler.sendEmptyMessageDelayed(PeriodicAmIOnHandler.EVENT_PERIODIC_AMION, 30 * 1000L);
                    }
                }
            }
        }
    }

    private PeriodicAmIOnHandler periodicHandler;

    /**
     * Static and holding the state through a WeakReference, so queued messages do not keep the
     * state reachable; once it has been collected, messages are ignored.
     */
    private static class PeriodicAmIOnHandler extends Handler
    {
        static final int EVENT_PERIODIC_AMION = 1;
        static final int EVENT_INTERNET_GAINED = 2;

        private final WeakReference<WalledGardenState> walledGarden;

        private PeriodicAmIOnHandler(WalledGardenState walledGarden)
        {
            this.walledGarden = new WeakReference<WalledGardenState>(walledGarden);
        }

        public void handleMessage(Message msg)
        {
            WalledGardenState garden = walledGarden.get();

            if (garden != null)
            {
                if (msg == null)
                {
                    ConnectionLog.e("WalledGardenState", "Message is null!");
                    return;
                }

                switch (msg.what)
                {
                    case EVENT_PERIODIC_AMION:
                        if (garden.amIOnTester == null)
                        {
                            ConnectionLog.e("WalledGardenState", "mTestAmIOn is null!");
                            return;
                        }

                        // While the device dozes, no test runs. logNetworkProperties is called
                        // instead and nothing reschedules the check, so the periodic loop stops
                        // here.
                        if (!garden.isDeviceDozing())
                        {
                            ConnectionLog.i("WalledGardenState", "testing AmIOn start...");
                            // The result arrives in AmIOnCallback, which either sends
                            // EVENT_INTERNET_GAINED or queues this message again 30 seconds later.
                            garden.amIOnTester.testConnection(garden.appContext, 109);
                        }
                        else
                        {
                            garden.logNetworkProperties();
                        }
                        break;
                    case EVENT_INTERNET_GAINED:
                        garden.postWifiConnected();
                        break;
                }
            }
        }

    }

    private void ensureAmIOnTester()
    {
        if (amIOnTester == null)
        {
            amIOnTester = new TestAmIOn();
            amIOnTester.registerCallback(new AmIOnCallback());
        }
    }

    private void postWifiConnected()
    {
        ConnectionEvent cp = (ConnectionEvent) super.getPayload();
        EnumConnectionMode mode = cp.getConnectionMode();
        WiFiNetwork eligibleNetwork = (WiFiNetwork) cp.getNetwork();

        // The id starts at 14407, and the EAP test comes first. An EAP network for which
        // isIpassIdentifiedNetwork is true gets 21050 even without authentication support.
        // Otherwise, a network without authentication support gets 23000 in any mode but OS_CONN
        // and UNINITIALIZED. For example, such a network in THEMIS_PROBE mode gives 23000, and in
        // OS_CONN mode it keeps 14407.
        int id = 14407;
        EnumAuthenticationMethod authType = eligibleNetwork.getAccessType();
        boolean isEapNetwork = eligibleNetwork.supportsEap();
        if (isEapNetwork && eligibleNetwork.isIpassIdentifiedNetwork())
        {
            id = 21050;
        }
        else if (!eligibleNetwork.supportsAuthentication() && cp.getConnectionMode() != EnumConnectionMode.OS_CONN &&
                cp.getConnectionMode() != EnumConnectionMode.UNINITIALIZED)
        {
            id = 23000;
        }

        StateMachineEvent e = new WifiConnectedEvent(
                id,
                mode,
                authType,
                eligibleNetwork,
                EnumConnectSuccessReason.WALLED_GARDEN,
                null);
        e.setAccumulator(accumulator);
        super.postEvent(e);
    }

    private void postPreAmIon()
    {
        // Precondition: the payload is an AuthRetryEvent, which both callers check first.
        AuthRetryEvent cp = (AuthRetryEvent) super.getPayload();
        PreAmIonEvent amionEvent = new PreAmIonEvent(cp.getConnectionMode(), (WiFiNetwork) cp.getNetwork());
        amionEvent.setAccumulator(super.getAccumulator());
        super.postEvent(amionEvent);
    }

    /**
     * Starts periodic checking for internet access.
     */
    private void startPeriodicAmIOn()
    {
        ensureAmIOnTester();

        ConnectionLog.i("WalledGardenState", "initiated periodic AmIOn check..");

        // Start regular testing to see if we get connected
        if (periodicHandler == null)
        {
            periodicHandler = new PeriodicAmIOnHandler(this);
        }
        // The first check runs 30 seconds after it is started, not immediately.
        periodicHandler.sendEmptyMessageDelayed(PeriodicAmIOnHandler.EVENT_PERIODIC_AMION, 30 * 1000L);
    }

    /**
     * Posts a network access suspended event for the current payload.
     */
    void logNetworkProperties()
    {
        EnumConnectionMode connectionMode = null;
        WiFiNetwork network = null;
        List<AmIOnEntry> amIOn = null;

        ConnectionEvent connectionPayload;
        boolean shouldPost = true;

        ConnectionLog.i("WalledGardenState", "posting network suspended event");

        // Only AuthRetryEvent and CaptivePortalEvent payloads supply AmIOn entries; for any other
        // payload nothing is posted.
        if (super.getPayload() instanceof AuthRetryEvent)
        {
            AuthRetryEvent authRetryEvent = (AuthRetryEvent) super.getPayload();
            amIOn = authRetryEvent.getAmIOnEntries();
            connectionPayload = authRetryEvent;
            connectionMode = connectionPayload.getConnectionMode();
            network = (WiFiNetwork) connectionPayload.getNetwork();
        }
        else if (super.getPayload() instanceof CaptivePortalEvent)
        {
            CaptivePortalEvent captiveEvent = (CaptivePortalEvent) super.getPayload();
            amIOn = captiveEvent.getAmIOnEntries();
            connectionPayload = captiveEvent;
            connectionMode = connectionPayload.getConnectionMode();
            network = (WiFiNetwork) connectionPayload.getNetwork();
        }
        else
        {
            shouldPost = false;
        }
        if (shouldPost)
        {
            StateMachineEvent event = new NetworkAccessSuspendedEvent(amIOn, connectionMode, network);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }
    }

    public void onEnter()
    {
        super.onEnter();
        
        if (super.getPayload() instanceof AuthRetryEvent)
        {
            AuthRetryEvent authRetryEvent = (AuthRetryEvent) super.getPayload();
            WiFiNetwork libNetwork = (WiFiNetwork) authRetryEvent.getNetwork();

            // Waits for Themis when the status is unknown or the network supports authentication;
            // only a known no-authentication status goes straight to PreAmIon. No periodic check
            // is started on this path.
            if (!libNetwork.isThemisStatusKnown() || libNetwork.supportsAuthentication())
            {
                themisStatusReceiver = new ThemisStatusCallbackReceiver();
                EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisStatusReceiver);
                ensureAmIOnTester();
                return;
            }
            else
            {
                postPreAmIon();
                return;
            }
        }
        else
        {

            // Any payload that is not an AuthRetryEvent must be a CaptivePortalEvent for this cast
            // to succeed.
            CaptivePortalEvent cpEvent = (CaptivePortalEvent) super.getPayload();
            // On connectivity loss, only the disconnect end time is recorded. No session data is
            // added and no periodic check starts, but the broadcasts below still happen.
            if (cpEvent.internetConnectivityLost())
            {
                ConnectionLog.i("WalledGardenState", "entering WalledGardenState because internet connectivity is lost");
                ConnectionAccumulatorHelper.getInstance(appContext).setDisconnectEndTime();
            }
            else
            {

                // The session id leaf goes into this state's accumulator and, when present, into
                // its connectionFlow child.
                final LeafAccumulator session = new LeafAccumulator("baseSessionId", connectionManager.getCurrentSessionId());
                super.addLeafAccumulator(session);

                final CompositeAccumulator sessionAccumulator = super.getAccumulator().getAccumulator("connectionFlow");
                if (sessionAccumulator != null)
                {
                    sessionAccumulator.addLeafAccumulator(session);
                }

                WiFiNetwork libNetwork = (WiFiNetwork) cpEvent.getNetwork();
                // For networks where isIpassIdentifiedNetwork is false, the accumulator also gets
                // a connection status and end times in both formatted and millisecond form.
                if (!libNetwork.isIpassIdentifiedNetwork())
                {
                    setConnectionStatus(0, 19113);
                    super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", 
                            TimeUtils.getCurrentTime()));
                    super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", 
                            Long.toString(System.currentTimeMillis())));
                }

                if (!libNetwork.supportsAuthentication())
                {
                    ConnectionLog.i("WalledGardenState", "starting periodic AmIOn check for walled network: ", libNetwork.ssid);
                    startPeriodicAmIOn();
                }
            }
            // Both captive-portal paths broadcast a DISCONNECTED wifi connectivity event and a
            // CONNECTED_WALLED status whose flags carry the captive-portal and connectivity-lost
            // values.
            ConnectivityFlags flags = buildCaptivePortalCapability(cpEvent.isBehindCaptivePortal());
            flags.setInternetConnectivityLost(cpEvent.internetConnectivityLost());
            EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.DISCONNECTED, "wifi"));
            super.broadcastConnectionEvent(EnumConnectionStatus.CONNECTED_WALLED,
                    (WiFiNetwork) cpEvent.getNetwork(), 0, flags);
        }
    }

    /**
     * Unsubscribes from Themis status events
     * when exiting this state.
     */
    public void onExit()
    {
        super.onExit();
        if (periodicHandler != null)
        {
            // Drops any queued check or internet-gained message, and the null handler makes late
            // AmIOn callbacks do nothing.
            periodicHandler.removeCallbacksAndMessages(null);
            periodicHandler = null;
        }
        if (themisStatusReceiver != null)
        {
            // The receiver exists only when onEnter took the wait-for-Themis path, so only then is
            // there anything to unsubscribe.
            EventCenter.getInstance().unsubscribe(themisStatusReceiver);
            themisStatusReceiver = null;
        }
    }
}
