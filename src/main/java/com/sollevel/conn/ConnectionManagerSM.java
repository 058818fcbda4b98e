/*
 * Runs the Wi-Fi connection lifecycle as a singleton event-driven state machine, from a connect
 * request through IP acquisition, internet checks, login and logout to disconnect. A connect
 * request goes to mHandler as PRECONNECT_REQUEST and is broadcast as OMPreConnectEvent; a later
 * OMProceedConnectEvent reaches connectNetwork, which either starts the connection or queues it in
 * pendingConnection while the active one is torn down. Link events from WifiStateMachine also pass
 * through mHandler and are translated into state machine events. onEvent dispatches each posted
 * event to a handle* method that adds credentials, config, timeouts or accumulator data, and the
 * transition table sets the next state. requestedMode, mConnectingNetwork, the active accumulator,
 * pendingConnection and the POI mark carry state between these steps. getInstance builds and
 * starts the machine, but Wi-Fi initialization waits for the first successful onProvisionCallback.
 */
package com.sollevel.conn;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.PingResult;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.ixvirio.DSRegistrar;
import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.cmpolicy.AutoRedirectPolicy;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.SessionLimitController;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.CancelConnectionEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.ConnectRequestEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.IPAcquiredEvent;
import com.sollevel.conn.events.LinkLocalEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.events.LogoutEvent;
import com.sollevel.conn.events.MdsConnectedEvent;
import com.sollevel.conn.events.MdsDisconnectedEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.payload.AmIOnCredentialsEvent;
import com.sollevel.conn.payload.AssociationFailEvent;
import com.sollevel.conn.payload.AuthRetryEvent;
import com.sollevel.conn.payload.AuthServiceUrlEvent;
import com.sollevel.conn.payload.CaptivePortalEvent;
import com.sollevel.conn.payload.ConnectionEvent;
import com.sollevel.conn.payload.CredentialsEvent;
import com.sollevel.conn.payload.DhcpEvent;
import com.sollevel.conn.payload.DisableNetworkEvent;
import com.sollevel.conn.payload.InflightAuthState;
import com.sollevel.conn.payload.LoginResultEvent;
import com.sollevel.conn.payload.PreAuthResultEvent;
import com.sollevel.conn.states.AmIOnFailedState;
import com.sollevel.conn.states.ConnectingState;
import com.sollevel.conn.states.ConnectionFailedState;
import com.sollevel.conn.states.FallbackConnectionState;
import com.sollevel.conn.states.HumanVerifyState;
import com.sollevel.conn.states.IPAcquiredState;
import com.sollevel.conn.states.IdleState;
import com.sollevel.conn.states.LinkLocalState;
import com.sollevel.conn.states.LoggingInState;
import com.sollevel.conn.states.LoggingOutState;
import com.sollevel.conn.states.LoginFailedState;
import com.sollevel.conn.states.LoginSuccessState;
import com.sollevel.conn.states.LogoutDoneState;
import com.sollevel.conn.states.MdsConnectedState;
import com.sollevel.conn.states.MdsDisconnectedState;
import com.sollevel.conn.states.NetworkRequestBlockedState;
import com.sollevel.conn.states.PreAmIonState;
import com.sollevel.conn.states.PreAuthState;
import com.sollevel.conn.states.QoECheckState;
import com.sollevel.conn.states.ServiceWaitState;
import com.sollevel.conn.states.TestAmIOnState;
import com.sollevel.conn.states.ThemisProbingState;
import com.sollevel.conn.states.WaitForThemisStatusState;
import com.sollevel.conn.states.WalledGardenState;
import com.sollevel.conn.states.WifiConnectedState;
import com.sollevel.conn.states.WifiDisconnectedState;
import com.sollevel.conn.states.WifiDisconnectingState;
import com.sollevel.conn.states.WifiTransportRequestState;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.LazySsidCache;
import com.sollevel.conn.util.NetLocationHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.DhcpData;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.link.NetworkPayload;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.ConnectionHistoryRecorder;
import com.sollevel.data.DsPrefs;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPreferences;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.EnumServiceCategory;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.OSUtil;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.update.ProvisionManager;
import com.sollevel.usage.UsageHelper;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;
import com.sollevel.util.TimeUtils;

import com.mazuma.wifi.R;
import accumulator.CompositeAccumulator;
import accumulator.DataAccumulatorManager;
import accumulator.LeafAccumulator;
import app.event.DefaultEvent;
import app.event.EventCenter;
import app.event.EventManager;
import app.network2.NetworkService;
import app.oaa.auth.OpenAccessAuthenticator;
import app.oaa.store.OaaJsonParser;
import app.oaa.store.OaaPrefs;
import app.oaa.store.OaaUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main Connection state machine that orchestrates the connection flow. This is a singleton that executes
 * in an independent thread context.
 *
 */
public class ConnectionManagerSM extends StateMachine implements
		WifiStateMachine.WifiNotificationListener, ProvisionReceiver.ProvisionCallback {
	/**
	 * Tags a switch or disconnect in the OMRecordConnectionEvent broadcast; connectNetwork uses
	 * DEMOTE to tear down the current connection for a queued one, and handleConnectionFailed
	 * records DEMOTE for qualifying GIS login failures.
	 */
	public enum Action { NONE,
						 PROMOTE,
						 DEMOTE,
						 SUSPEND,
						 DISABLE  }
	
	private static final String TAG = "OM.ConnectionManagerSM";
	/**
	 * Created lazily by the synchronized getInstance, so only one manager exists per process.
	 */
	private static ConnectionManagerSM instance;
	/**
	 * Set in the constructor when the activation state is 3 and toggled by
	 * onSuspendState/onResumeState; while true, initialize skips three receivers and
	 * onProvisionCallback skips creating the SSID cache and location helper.
	 */
	private boolean suspended = false;
	/**
	 * True from PRECONNECT_REQUEST until startConnection, cancelConnectionAttempt, onSuspendState
	 * or an ignore event clears it; IgnoreConnectReceiver uses it to decide whether a request is
	 * only dropped or an attempt must be cancelled.
	 */
	private boolean preConnectPhase = false;
	/**
	 * Holds at most one queued request: each queuePendingConnection call replaces the previous
	 * one, and initiatePendingConnection consumes and clears it.
	 */
	private PendingConnectionRequest pendingConnection = null;
	private boolean initialized = false;
	/**
	 * Replaced on every pre-connect request, with a network's SMC credential when it has one;
	 * getCredentials and saveNetwork read whichever provider was installed last.
	 */
	private CredentialsProvider connectionCredentialsHelper;
	/**
	 * Taken from sessionIdManager in initialize and replaced only by incrementBaseSessionId;
	 * incrementSessionId and retries leave it unchanged, so it ties retries to one base session.
	 */
	private String baseSessionId;
	private WifiStateMachine wifiStateMachine;
	/**
	 * Replaced from Config on each successful provision and attached to every LoginEvent in
	 * handleLogin.
	 */
	private ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
	private ConnectionSwitchListener connectionSwitchListener;
	private NetLocationHelper connectionSwitchMonitor;
	private LazySsidCache wifiReceiver;
	private ProvisionReceiver provisionReceiver;
	/**
	 * Read from Config on each successful provision; updateScanLock holds the Wi-Fi scan lock
	 * while it is true.
	 */
	private boolean forcedAutoConnectDir = false;
	/**
	 * These three ISEEL values are refreshed from Config on each successful provision and copied
	 * into every LoginEvent by handleLogin.
	 */
	private String iseelPublicKey = "";
	private String iseelKeyVersion = "";
	private String iseelAlgorithm = "";
	/**
	 * Set by handleTestAmIOn from the AuthServiceUrlEvent payload; handleLogin reads API entries
	 * from it for FLT1, FLT2, PRP1 and GC records, and handleLoginFailed passes it on to the
	 * failure payload.
	 */
	private AuthService inflightService;
	/**
	 * Mode reported by getConnectMode outside the idle and probing states; set by
	 * handleConnectRequest, forced to OS_CONN for an inherited link in handleWifiLinkEvent, and
	 * reset to UNINITIALIZED when a DisconnectDoneEvent for a Wi-Fi network is handled.
	 */
	private EnumConnectionMode requestedMode = EnumConnectionMode.UNINITIALIZED;
	/**
	 * Network of the attempt in progress, read by cancelConnectionAttempt and toString;
	 * getInstance seeds it with an empty WiFiNetwork so toString has a network to print before any
	 * attempt.
	 */
	private static WiFiNetwork mConnectingNetwork; // used to track connection process
	/**
	 * Guards creation and cancellation of poiTimer and poiResetTask, which the Timer thread and
	 * the handler thread both reach.
	 */
	private static final Object timerLock = new Object();
	private Timer poiTimer;
	private PoiResetTask poiResetTask;
	/**
	 * Set by handleLinkDisconnected when a strong auto-connected network is lost, consumed and
	 * cleared by handleIpAcquired, and cleared by PoiResetTask on the Timer thread one minute
	 * later.
	 */
	private PoiMark poiMark;
	/**
	 * Last location from LocationReceiver; cleared when a link starts connecting, when an
	 * inherited connection is detected and when a Wi-Fi DisconnectDoneEvent arrives, so it never
	 * outlives the attempt it was captured for.
	 */
	private Location location;
	private ConnectionAccumulatorHelper connectionAccumulatorHelper;
	/**
	 * Set by handleIpAcquired or restored from a pending request's defer flag, consumed once by
	 * broadcastPoiUpdateEvent and cleared by handleWifiDisconnected.
	 */
	private boolean pendingGeofence;

	/**
	 * All seven receivers are subscribed in initialize, except that the ignore-connect, login and
	 * authenticator receivers are left out while suspended; onSuspendState and onResumeState
	 * remove and re-add only those three.
	 */
	private VisibilityReceiver visibilityReceiver = new VisibilityReceiver();
	private ProceedConnectReceiver proceedConnectReceiver = new ProceedConnectReceiver();
	private IgnoreConnectReceiver ignoreConnectReceiver = new IgnoreConnectReceiver();
	private AuthenticatorReceiver authenticatorReceiver = new AuthenticatorReceiver();
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private LocationReceiver locationReceiver = new LocationReceiver();
	private LoginReceiver loginReceiver = new LoginReceiver();
	
	/**
	 * Built in initialize on getLooper() after super.start(); every pre-connect, proceed-connect,
	 * auth-result and Wi-Fi link message runs on that one looper, in the order sent.
	 */
	private ConnectionHandler mHandler;
	
	/**
	 * Source of the current session id, the base session id and the dialer client id and counter
	 * used by getAuthCreds.
	 */
	private SessionIdManager sessionIdManager;
	
	//For QoE check
	private QoEHandler qoeHandler;
	
	// states
	private AnyState initialStateGroup;
	/**
	 * Each state object is created once in createStates and compared by identity in getConnectMode
	 * and the is* predicates; the type, not the field name, tells which state it is, e.g.
	 * connectedState is the WifiTransportRequestState reached from ipWaitState.
	 */
	private IdleState idleState;
	private ConnectingState connectingState;
	private LinkLocalState linkLocalState;
	private ConnectionFailedState failedState;
	private IPAcquiredState ipWaitState;
	private TestAmIOnState authState;
	private WifiTransportRequestState connectedState;
	private AmIOnFailedState amIOnFailedState;
	private PreAuthState preAuthState;
	private WaitForThemisStatusState captchaState;
	private ThemisProbingState themisProbeState;
	private LoggingInState loggingInState;
	private LoginSuccessState loginSuccessState;
	private LoginFailedState loginFailedState;
	private QoECheckState qoeCheckState;
	private WifiConnectedState wifiConnectedState;
	private PreAmIonState preAmIOnState;
	private HumanVerifyState captchaWaitState;
	private ServiceWaitState serviceWaitState;
	private NetworkRequestBlockedState suspendedState;
	private LoggingOutState loggingOutState;
	private LogoutDoneState logoutCompleteState;
	private WifiDisconnectingState disconnectingState;
	private WifiDisconnectedState sessionHelper;
	private WalledGardenState walledGardenState;
	private FallbackConnectionState finalState;
	/**
	 * Entered from idle on an MdsConnectedEvent; handleDisconnectRequest treats it like idle and
	 * returns false there.
	 */
	private MdsConnectedState associatedState;
	private MdsDisconnectedState disconnectedMdsState;

	/**
	 * Private so only getInstance constructs it; it reads the accumulator helper and starts
	 * suspended when the activation state in ApplicationPrefs is 3, while initialize does the
	 * remaining setup.
	 */
	private ConnectionManagerSM(Context context) {
		super(context, TAG, TAG);

		Date mConnectAttemptStartTime = new Date();
		Date mConnectAttemptDoneTime = new Date();

		connectionAccumulatorHelper = ConnectionAccumulatorHelper.getInstance(context);

		if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 3)
		{
			suspended = true;
		}
		Logger.i(TAG, String.format("constructor %d", hashCode()));
	}

	/**
	 * Used while initializing  connection pre-requisites for different access-type are obtained.
	 */
	private WiFiNetwork mergeWifiNetwork(WiFiNetwork requestedNetwork) {
		// Starts from the NetworkService record for the same SSID and security and overlays only
		// the fields the incoming event knows better; the overlaid record is returned, not
		// requestedNetwork.
		NetworkService service = NetworkService.getInstance(mContext);
		WiFiNetwork fetchedNetwork = service.getNetwork(requestedNetwork.ssid,
				requestedNetwork.security);
		Logger.i(TAG, String.format("Request network = %s, Fetched network = %s",
				requestedNetwork.getLogString(), fetchedNetwork.getLogString()));
		// Network information obtained from the OS should override the some of the
		// network information we already have. E.g bssid, signal strength, hop-on aps
		if (requestedNetwork.bssid != null && requestedNetwork.bssid.length() > 0
				&& !requestedNetwork.bssid.equals("00:00:00:00:00:00"))
			fetchedNetwork.setBssid(requestedNetwork.bssid);
		// A level of -99 or lower leaves the stored signal unchanged; for example -70 replaces it,
		// -100 does not.
		if (requestedNetwork.signalLevel > -99)
			fetchedNetwork.setSignal(requestedNetwork.signalLevel);
		// override our hop-on list with the hop-on list of the requested network.
		ArrayList<WiFiNetwork.AccessPoint> hopOnList = requestedNetwork.getHopOnAccessPointList();
		// A non-empty hop-on list replaces the stored one wholesale, entry by entry in order; an
		// empty list keeps the stored list.
		if (!hopOnList.isEmpty()) {
			fetchedNetwork.clearHopOnAccessPoints();
			Iterator<WiFiNetwork.AccessPoint> iter = hopOnList.iterator();
			while (iter.hasNext()) {
				WiFiNetwork.AccessPoint ap = iter.next();
				fetchedNetwork.addHopOnAccessPoint(ap);
			}			
		}
		//If Capabilities is already known then no need to copy
		if(StringUtils.isNullOrEmpty(fetchedNetwork.capabilities))
			fetchedNetwork.setCapabilities(requestedNetwork.getCapabilities());
			
		return fetchedNetwork;		
	}
	
	/**
	 * Broadcasts an OMRecordConnectionEvent for the given network and action.
	 * @param forgetNetwork
	 * @param UIAction
	 * @param broadcastAction
	 */
	private void recordConnectionEvent(final WiFiNetwork forgetNetwork,
			final Action UIAction, Object broadcastAction) {
		// Used by both disconnect paths, switchNetwork and the GIS demotion in
		// handleConnectionFailed; broadcastAction is forwarded as given, null from the demotion
		// path.
		OMRecordConnectionEvent event = new OMRecordConnectionEvent(forgetNetwork,  
				UIAction, broadcastAction);
		EventCenter.getInstance().broadcast(event);
	}

	/**
	 * 
	 * @param network
	 * @param shouldDisableOnly - used to indicate whether we want to disable the network only
	 * or remove the configuration as well
	 */
	private void logoutNetwork(WiFiNetwork network, boolean shouldDisableOnly) {
		// Picks the teardown by access type: GIS, GC, CG, FLT2 and DS post a LogoutEvent, which
		// moves wifiConnectedState into loggingOutState; X8021 networks disconnect directly only
		// when network.isIpassIdentifiedNetwork() is true; any other type disconnects only when
		// removeNetworkConfigAllowed is true or disable-only was asked. In the remaining cases
		// nothing is posted.
		EnumAuthenticationMethod accessType = network.getAccessType();

		switch (accessType) {
		case GIS:
		case GC:
		case CG:
		case FLT2:
		case DS:
			StateMachineEvent evt = new LogoutEvent(accessType, getConnectMode(), network);
			// The logout flow records into the same accumulator as the connection it ends.
			evt.setAccumulator(ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator());
			super.postEvent(evt);
			Logger.i(TAG, "posted LogOutEvent to start logout session");
			break;

		case X8021:
			if (network.isIpassIdentifiedNetwork()) {
				Logger.i(TAG, "logout not required, initiating WiFi disconnect");
				disconnect(network, shouldDisableOnly);
			}
			break;
			
		default:
			if (removeNetworkConfigAllowed(network) || shouldDisableOnly) {
				Logger.i(TAG, "logout not required, initiating WiFi disconnect");
				disconnect(network);
			}
			break;
		}		
	}

	/**
	 * Translates a link event from the WiFi state machine into a connection state machine event.
	 * A link event received while uninitialized is treated as a possible inherited connection.
	 * @param evt the link event
	 */
	private void handleWifiLinkEvent(WifiLinkEvent evt) {

		// Runs on the handler looper via WIFI_CONN_REQUEST, and each event must carry a
		// NetworkPayload; the method merges network data, may start a new accumulator, maps the
		// link event to a state machine event, broadcasts progress status and posts the mapped
		// event.
		WiFiNetwork networkFromWifiEvent = ((NetworkPayload) evt.getPayload()).getWifiNetwork();
		EnumConnectionStatus wifiLinkStatus = EnumConnectionStatus.DISCONNECTED;

		Logger.i(TAG, "received Wifi event: ", evt.getName(), " network: ", networkFromWifiEvent.toString());

		WiFiNetwork fetchedNetwork = null;
		// For association, IP and key failures the stored record is fetched as is instead of
		// merged, so the failing event's BSSID and signal are not copied onto it; if fetchNetwork
		// yields null the merge path is used.
		if (evt instanceof LinkAssociationFailedEvent 
				|| evt instanceof LinkIPFailedEvent || evt instanceof WifiKeyInvalidEvent) {
			fetchedNetwork =
					NetworkService.getInstance(mContext).fetchNetwork(networkFromWifiEvent.ssid, networkFromWifiEvent.security);
		}

		WiFiNetwork network = (fetchedNetwork != null) ? fetchedNetwork : mergeWifiNetwork(networkFromWifiEvent);

		StateMachineEvent stateEvent = null;
		CompositeAccumulator activeAccumulator = connectionAccumulatorHelper.getActiveAccumulator();
		EnumConnectionMode connMode = getConnectMode(); // connectMode changes during processing so cache it
		
		// getConnectMode reports UNINITIALIZED whenever the machine is idle, so any link event
		// arriving in idle is treated as a connection the OS made on its own, counted with a new
		// log index and switched to OS_CONN.
		if(activeAccumulator == null || getConnectMode() == EnumConnectionMode.UNINITIALIZED) {		
		
			if (getConnectMode() == EnumConnectionMode.UNINITIALIZED) {	
				//This is to introduce the new connection id
				ConnectionLog.incrementCounter();
				
				assessNetwork(network);
				// uninitialized mode: possibly an inherited connection
				Logger.i(TAG,"Possible inherited connection to: ", network.ssid);
				location = null;
				requestedMode = EnumConnectionMode.OS_CONN;
				// The previous accumulator is serialized before it is replaced below, so its data
				// is kept.
				DataAccumulatorManager.getInstance().serializeAccumulator(mContext, activeAccumulator);
				
				network.setRoamingAlertShown(false);
			}

			// A fresh accumulator also starts when none is active in a non-idle state, with the
			// login start time stamped first.
			activeAccumulator = new CompositeAccumulator("ConnectionInfo");			
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));
			connectionAccumulatorHelper.setActiveAccumulator(activeAccumulator);
		}
		
		// NetworkInfo is added once per accumulator, and the user-probe flag is taken from the
		// current auth record's isThemisUserProbe only on that first pass; with no current auth
		// record the flag is left alone.
		if(!activeAccumulator.hasChildAccumulator("NetworkInfo")){
			Logger.i(TAG, "Network Info accumulator not found, creating one..");
			connectionAccumulatorHelper.setConnectionInfo(network, requestedMode,  mContext, activeAccumulator, getCurrentSessionId());		
            if (network.getCurrentAuthRecord() != null) {
                if (network.getCurrentAuthRecord().isThemisUserProbe()) {
                    network.setUserProbeEnabled(true);
                } else {
			network.setUserProbeEnabled(false);
                }
            }
		}

		Logger.d(TAG, "fetched from NetworkService: ", network.ssid);

		// LinkInitiatedEvent and LinkConnectingEvent both map to LinkConnectingEvent, which moves
		// idle, MDS-associated, AmIOn-failed and connecting states to connectingState.
		if (evt instanceof LinkInitiatedEvent) {
			wifiLinkStatus = EnumConnectionStatus.LINK_CONNECTING;
			stateEvent = new LinkConnectingEvent(network);
		} else if (evt instanceof LinkConnectingEvent) {
			wifiLinkStatus = EnumConnectionStatus.LINK_CONNECTING;
			stateEvent = new LinkConnectingEvent(network);
		} else if (evt instanceof ObtainIPAddrEvent) {
			Logger.i(TAG, "Obtaining IP: ", network.ssid);
			wifiLinkStatus = EnumConnectionStatus.OBTAINING_IP;
			stateEvent = new ObtainIPAddrEvent(network);		
		} else if (evt instanceof LinkIPFailedEvent) {
			Logger.i(TAG, "IP acquisition failed for network: ", network.ssid);
			wifiLinkStatus = EnumConnectionStatus.IP_CONFIG_FAILED;
			stateEvent = new ConnectionFailedEvent(EnumAssociationFailReason.FAILED_TO_OBTAIN_IP,
					connMode, network);
		} else if (evt instanceof LinkAssociationFailedEvent) {
			Logger.i(TAG, "Association failed: ", network.ssid);
			wifiLinkStatus = EnumConnectionStatus.ASSOCIATION_FAILED;
			stateEvent = new ConnectionFailedEvent(
					EnumAssociationFailReason.ASSOCIATION_FAILED,
					connMode, network);
		} else if (evt instanceof LinkConnectedEvent) {
			wifiLinkStatus = EnumConnectionStatus.LINK_CONNECTED;
			// IP and DHCP data are read from wifiStateMachine at this moment; a connected link
			// with no DHCP data is reported as an IP failure instead of IPAcquiredEvent.
			String ipAddr = wifiStateMachine.getIpAddress(); 
			DhcpData dhcpData = wifiStateMachine.getDhcpInfo();
			if (dhcpData != null) 				
				stateEvent = new IPAcquiredEvent(connMode, network, ipAddr, dhcpData);
			else
				stateEvent = new ConnectionFailedEvent(
						EnumAssociationFailReason.FAILED_TO_OBTAIN_IP, connMode, network);
		} else if (evt instanceof WifiKeyRequiredEvent) {
			wifiLinkStatus = EnumConnectionStatus.WIFI_KEY_REQUIRED;
			// For WIFI_KEY_REQUIRED, we do not want to retry the connection
			stateEvent = null;
		} else if (evt instanceof WifiKeyInvalidEvent) {
			Logger.i(TAG, "Association failed (******): ", network.ssid);
			wifiLinkStatus = EnumConnectionStatus.WIFI_KEY_INVALID;
			stateEvent = new ConnectionFailedEvent(
					EnumAssociationFailReason.WIFI_KEY_INVALID,
					connMode, network);
		} else if (evt instanceof LinkAuthenticatingEvent) {
			// nothing to post for this event
		} else if (evt instanceof LinkAuthenticationFailed) {
			wifiLinkStatus = EnumConnectionStatus.LOGIN_FAILED;
			// The failure event notes whether the network carries its own SMC credential and
			// whether credentials were auto-assigned.
			boolean isUserCred = network.getSMCCredential() != null;
			boolean isAutoAssigned = UserPreferences.getInstance(mContext)
					.isAutoAssignedCredentials();
			stateEvent = new ConnectionFailedEvent(
					EnumAssociationFailReason.EAP_AUTHENTICATION_FAILURE,
					connMode, network, isUserCred, isAutoAssigned);
		} else if (evt instanceof LinkDisconnectingEvent) {
			Logger.i(TAG, "disassociating: ", network.ssid);
			wifiLinkStatus = EnumConnectionStatus.DISCONNECTING;
			stateEvent = new LinkDisconnectingEvent(network);
		} else if (evt instanceof LinkDisconnectedEvent) {
			// During a probe whose state accepts the disconnect, the status becomes
			// THEMIS_CONTINUE_PROBING, which returns below before the LinkDisconnectedEvent is
			// posted; otherwise the status stays DISCONNECTED.
			if(getCurrentState() == themisProbeState && themisProbeState.canProcessDisconnect()){
			wifiLinkStatus = EnumConnectionStatus.THEMIS_CONTINUE_PROBING;
			}
			stateEvent = new LinkDisconnectedEvent(network);
		}

		printNetworkProperties(wifiLinkStatus, network);

		// While probing, report the link status as a Themis probe status
		if (this.getCurrentState().getClass().equals(ThemisProbingState.class)) {
			broadcastThemisProbeStatus(wifiLinkStatus, network);
			// While probing, the normal connection broadcast is skipped for every status, and a
			// probe-continuing disconnect stops here so the state machine never sees it.
			if (wifiLinkStatus == EnumConnectionStatus.THEMIS_CONTINUE_PROBING) {
				return;
			}
		}

			
		// Only progress statuses such as LINK_CONNECTING, OBTAINING_IP, LINK_CONNECTED,
		// WIFI_KEY_REQUIRED and DISCONNECTING are stored on the network and broadcast here;
		// DISCONNECTED and failure statuses are not.
		if (wifiLinkStatus != EnumConnectionStatus.DISCONNECTED
				&& wifiLinkStatus != EnumConnectionStatus.IP_CONFIG_FAILED
				&& wifiLinkStatus != EnumConnectionStatus.ASSOCIATION_FAILED
				&& wifiLinkStatus != EnumConnectionStatus.WIFI_KEY_INVALID
				&& wifiLinkStatus != EnumConnectionStatus.LOGIN_FAILED
                && (!getCurrentState().getClass().equals(ThemisProbingState.class))) {
			network.setConnectionStatus(wifiLinkStatus);
			broadcastConnectionStatus(wifiLinkStatus, network, null);
		}		

		if (stateEvent != null) {
			// The posted event carries the accumulator chosen above, which may be the one just
			// created.
			stateEvent.setAccumulator(activeAccumulator);
			super.postEvent(stateEvent);
		}

	}

	
	/**
	 * Connect to the given network, or queue the request if another connection is active.
	 * @param cMode
	 * @param network
	 */
	private void connectNetwork(EnumConnectionMode cMode, WiFiNetwork network) {
		// Runs on the handler looper from PROCEED_CONNECT_REQUEST; the checks go in order, so a
		// state that matches an earlier branch never reaches a later one, e.g. loginFailedState is
		// handled by the first branch even though isWifiConnecting also includes it.
		synchronized(ConnectionManagerSM.this) {
			// if there is an existing connection, disconnect or cancel connection
			// attempt based on the current state
				if (isWifiConnected() || isWifiRequiresLogin() || isAmIOnFailed() || isLoginFailedState()) {
					queuePendingConnection(cMode, network, shouldDeferConnect(network, cMode));
						switchNetwork(Action.DEMOTE);
				} 
				else if (getCurrentState() == themisProbeState) {
					themisProbeState.shouldDisconnect(false);
					wifiStateMachine.removeNetworkConfigOrDisable(themisProbeState.getProbingNetwork());
					queuePendingConnection(cMode, network, false);
					themisProbeState.setAbortingThemisProbe();
					super.postEvent(new AbortThemisProbeEvent(), 1 * 1000);
				} 
				else if (isWifiConnecting()) {
					queuePendingConnection(cMode, network, shouldDeferConnect(network,cMode));
					connectionAttemptRejected();

				} else if (isWifiDisconnecting()) {
					queuePendingConnection(cMode, network, shouldDeferConnect(network,cMode));
				} else {
					// Any other state starts at once and drops an older pending request so it
					// cannot be replayed later.
					Logger.i(TAG, "preconnect Success, initiating connection to network:", network.ssid);
					pendingConnection = null;
					mConnectingNetwork = network;
					startConnection(network, cMode);
				}
		}
	}

	/*
	 * @param cMode - indicates the connection mode
	 * @param network - pending connection network
	 * @param shouldDefer - indicates that we should try creating a geofence later
	 */
	private void queuePendingConnection(EnumConnectionMode cMode, WiFiNetwork network, boolean shouldDefer)
	{
		// Replaces any earlier queued request, so only the latest request survives.
		Logger.i(TAG, "Active connection exists, Adding " , network.ssid , " to the pending queue");
		pendingConnection = new PendingConnectionRequest(network, cMode, shouldDefer);
	}

	/**
	 * Broadcast connection status.
	 *
	 * @param status - event to broadcast
	 * @param network - altered network
	 * @param additionalPayload - object to be sent additionally @see OMConnectionEvent
	 */
	private void broadcastConnectionStatusCode(final EnumConnectionStatus status,
                                               final Connection network, final int statusCode, Object additionalPayload) {
		// Each broadcast carries the mode, the active accumulator, and the current and base
		// session ids, and is delivered through broadcastOnMainThread.
		CompositeAccumulator src = connectionAccumulatorHelper.getActiveAccumulator();
		OMConnectionEvent evt = new OMConnectionEvent(status, network, getConnectMode(), statusCode, src, getCurrentSessionId(), getBaseSessionId(), additionalPayload);
		EventCenter.getInstance().broadcastOnMainThread(evt);
	}

	
	private void broadcastConnectionStatus(
			final EnumConnectionStatus status, final Connection network,
			Object additionalPayload) {
		// Uses status code 0; handleCancelConnection passes its code only through
		// additionalPayload.
		broadcastConnectionStatusCode(status,  network, 0, additionalPayload);
	}
	
    /**
     * Broadcast themis probe related status within the scope of the app.
     *
     * @param status - event to broadcast
     * @param network - altered network
     */
    private void broadcastThemisProbeStatus(final EnumConnectionStatus status,
                                            final WiFiNetwork network) {
		// Probe statuses are always tagged THEMIS_PROBE whatever requestedMode holds, and go
		// through plain broadcast rather than the main-thread path.
		ThemisProbeEvent evt = new ThemisProbeEvent(status, network,  EnumConnectionMode.THEMIS_PROBE);
		EventCenter.getInstance().broadcast(evt);
	}
	
	private void handleOmLogin(OMLoginEvent loginEvent) {
		// Acts only when the event has a network and the machine is in wifiConnectedState; other
		// login events are dropped.
		WiFiNetwork network = loginEvent.getWifiNetwork();
		com.sollevel.statemachine.State currentState = getCurrentState();
		if (network != null){
			if(currentState == wifiConnectedState){
				mHandler.sendEmptyMessage(2);

			}
		}
	}

	/**
	 * Handles an OS network type change that is not a mobile data connect:
	 * updates traffic stats for WiFi, posts an MDS disconnect for mobile types.
	 */
	private void handleNetworkTypeChange(String snType) {
		// Called by ConnectivityReceiver for every OS event that is not a connected mobile
		// network; a Wi-Fi type only refreshes traffic stats, a mobile type posts an MDS
		// disconnect, and any other type does nothing.
		boolean isWiFiConnected = NetworkUtil.isWiFiType(snType);
		boolean isMdsConnected = NetworkUtil.isMobileType(snType);
		StateMachineEvent smEvt = null;
		if (isWiFiConnected) {
			UsageHelper.getInstance(mContext).updateTrafficStats();
		} else if (isMdsConnected) {
			NetworkService svc = NetworkService.getInstance(mContext);
			MdsNetwork mdsNw = svc.getMdsNetwork();
			// When NetworkService has no MDS network, one is built from the event's type so the
			// disconnect can still be posted.
			if(mdsNw == null) {
				Logger.e(TAG, "MDS network null, creating MDS network");
				mdsNw = new MdsNetwork(mContext, snType);
			}
			smEvt = new MdsDisconnectedEvent(getConnectMode(), mdsNw);
			smEvt.setAccumulator(ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator());
			super.postEvent(smEvt);
		}
	}
	
	private void cancelConnectionAttempt(boolean shouldDisableOnly) {
		// Clears the pre-connect flag and posts CancelConnectionEvent for mConnectingNetwork,
		// which moves to disconnectingState; handleCancelConnection later records the outcome.
		setPreConnectPhase(false);
		Logger.i(TAG, "cancelling connection attempt in progress");
		CancelConnectionEvent evt = new CancelConnectionEvent(getConnectMode(), mConnectingNetwork);
		evt.setDisableNetwork(shouldDisableOnly);
		evt.setAccumulator(connectionAccumulatorHelper.getActiveAccumulator());
		super.postEvent(evt);
	}

	private boolean isBehindCaptivePortal(TestAmIOn.INTERNET_STATUS internetStatus) {
		// True for a WALLED_GARDEN result, or on API 23 and later when the current network
		// capabilities report a captive portal; a null capabilities object counts as no portal.
		if (internetStatus == TestAmIOn.INTERNET_STATUS.WALLED_GARDEN) {
			return true;
		}
		NetworkTransportHelper nwTransportHelper = NetworkTransportHelper.getInstance(mContext);
		NetworkCapabilities capabilities = nwTransportHelper.getNetworkCapabilities();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && capabilities != null
				&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
			return true;
		}
		return false;
	}

	private boolean handleCancelConnection(CancelConnectionEvent smEvent) {
		// Returns true except in idle. Unless a key was still required, the attempt is recorded as
		// failed with code 23003 and end times; CONNECTION_CANCELLED is broadcast with the code as
		// payload, 0 for a key-required network.
		boolean retVal = false;
		boolean isKeyRequired = false;
		if(super.getCurrentState() != idleState)
		{
			retVal = true;
		}
		DisableNetworkEvent evt = (DisableNetworkEvent) smEvent.getPayload();
		WiFiNetwork network = (WiFiNetwork)evt.getNetwork();
		if(network.getConnectionStatus() == EnumConnectionStatus.WIFI_KEY_REQUIRED)
		{
			isKeyRequired = true;
		}
		int statusCode = 0;
		CompositeAccumulator activeAccumulator = connectionAccumulatorHelper.getActiveAccumulator();
		if(network.getConnectionStatus() != EnumConnectionStatus.WIFI_KEY_REQUIRED)
		{
			//Failed
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus","0"));
			statusCode = 23003; //Failed  / Cancelled
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode",String.valueOf(statusCode)));
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
		}
		
		network.setConnectionStatus(EnumConnectionStatus.CONNECTION_CANCELLED);
		broadcastConnectionStatus(EnumConnectionStatus.CONNECTION_CANCELLED,
				network, Integer.valueOf(statusCode));	
		// A cancelled key prompt is reported again as DISCONNECTED, and mobile data is checked so
		// an MDS connection is posted if one is active.
		if (isKeyRequired) {
			// propagate the cancellation of the key request as a disconnect,
			// then check for an MDS connection
			network.setConnectionStatus(EnumConnectionStatus.DISCONNECTED);
			broadcastConnectionStatus(EnumConnectionStatus.DISCONNECTED, network,null);
			checkAndNotifyMDSConnection();
		}
		return retVal;
	}

	private boolean handleConnectRequest(ConnectRequestEvent evt) {
		// Only a CredentialsEvent payload is accepted; it records the connecting network, marks it
		// CONNECTING and sets requestedMode, and any other payload returns false.
		boolean retVal = false;

		if (evt.getPayload() instanceof CredentialsEvent) {
			CredentialsEvent credEvent = (CredentialsEvent) evt.getPayload();
			mConnectingNetwork = (WiFiNetwork) credEvent.getNetwork();
			mConnectingNetwork.setConnectionStatus(EnumConnectionStatus.CONNECTING);
			requestedMode = credEvent.getConnectionMode();
			retVal = true;
		} else {
			Logger.e(TAG, "invalid event instance");
		}

		return retVal;
	}

	private boolean handleConnectionFailed(ConnectionFailedEvent smEvent) {
		// Returns true for association, login and pre-auth failure payloads and false for any
		// other payload.
		boolean retVal = false;

		ConnectionEvent evt = (ConnectionEvent) smEvent.getPayload();

		if (evt instanceof AssociationFailEvent) {
			retVal = true;
		} else if (evt instanceof LoginResultEvent) {
			LoginResultEvent loginEvent = (LoginResultEvent) evt;
			WiFiNetwork network = (WiFiNetwork) loginEvent.getNetwork();
			int loginResult = loginEvent.getLoginResult();

			// && binds tighter than ||, so a GIS failure demotes when the code is 17105 or 17103
			// in USER_CONN, or in any mode that is not AUTO_CONN or USER_CONN; e.g. GIS 17105 in
			// AUTO_CONN does not demote, while any GIS failure in OS_CONN does.
			boolean shouldDemote = loginEvent.getAuthMethod() == EnumAuthenticationMethod.GIS
					&&
					((loginResult == 17105 ||
							loginResult == 17103)
							&& loginEvent.getConnectionMode() == EnumConnectionMode.USER_CONN
					||
					!isClientInitiatedConnection()) ;

			if (shouldDemote) {
				recordConnectionEvent(network, Action.DEMOTE, null);
			}

			// onAuthNotification drops codes 17100 and 17505, so this is the path by which those
			// codes reach the handler as a GisAuthNotification.
			if(17100 == loginResult ||
					17505 ==  loginResult){
				Message msg = Message.obtain(mHandler, ConnectionHandler.AUTH_RESULT,
						new GisAuthNotification(loginResult));
				mHandler.sendMessage(msg);
			}
			retVal = true;
		} else if (evt instanceof PreAuthResultEvent) {
			retVal = true;
		}

		return retVal;
	}

	private boolean handleDisconnectRequest(DisconnectRequestEvent smEvent) {
		// Sets the disconnecting state timeout: 4 by default, 24 when the network uses open access
		// and a session start time is stored for the current session id; returns true unless in
		// idle or MDS-associated.
		boolean retVal = false;
		long startTime = -1;
		boolean isOpenAccess = false;
		int disconnectTimeout = 4;
		String sessionId = getCurrentSessionId();
		
		DisableNetworkEvent evt = (DisableNetworkEvent) smEvent.getPayload();
		WiFiNetwork network = (WiFiNetwork)evt.getNetwork();

		isOpenAccess = OaaUtils.isOpenAccess(network.getCurrentAuthRecord());

		if (isOpenAccess) {
			String filename = OaaPrefs.getSessionStartData(mContext);
			startTime = OaaJsonParser.getInstance().getStartTime(filename, sessionId);
			if (startTime != -1 ) {
				disconnectTimeout = 24;	
			}
		}

		setStateTimeout(disconnectingState, disconnectTimeout);
		
		if (super.getCurrentState() != idleState && super.getCurrentState() != associatedState) {
			retVal = true;
		}
		return retVal;
	}

	private boolean handleIpAcquired(IPAcquiredEvent smEvent) {
		// Always returns true; it also decides whether a POI geofence should follow this
		// connection.
		boolean retVal = true;

		DhcpEvent evt = (DhcpEvent) smEvent.getPayload();
		WiFiNetwork ipAcquiredWiFiNetwork = (WiFiNetwork) evt.getNetwork();

		/*
		 * following code is written in order to try geofence with one minute stability
		 */
		cancelPoiTimer();

		// compare poi mark with ip acquired wifi ssid as we may be getting this event
		// for early or late connection from last wifi connection
		if (poiMark != null && poiMark.shouldMarkConnectionForPoi()
				&& !StringUtils.isNullOrEmpty(poiMark.getSsid())
				&& !poiMark.getSsid().equals(ipAcquiredWiFiNetwork.getSSID())
				&& getConnectMode() == EnumConnectionMode.OS_CONN) {
			Logger.i(TAG,"Will create Wifi POI if this connection is successful");
			pendingGeofence = true;
		}
		// discard poiMark as it belongs to the last Wifi connection (once it is consumed or timedout)
		poiMark = null;
		Logger.i(TAG, "RECEIVED_IP: ", wifiStateMachine.getDhcpInfo(),
				" SSID: ", wifiStateMachine.getConnectionInfo().getSSID(),
				" AccessType: ", getActiveAccessType());

		return retVal;
	}

	private boolean handleLinkLocal(LinkLocalEvent evt) {
		boolean retVal = true;

		return retVal;
	}

	private boolean handleLogin(LoginEvent smEvent) {
		// Builds the LoginEvent inputs: AmIOn list, ISEEL key data and credentials for every
		// event, then extra data per auth record of the network; it always returns true.
		boolean retVal = true;

		InflightAuthState evt = (InflightAuthState) smEvent.getPayload();
		WiFiNetwork currentNetwork = (WiFiNetwork) evt.getNetwork();

		smEvent.setAmIOnList(amIOnList);
		smEvent.setISEELPublicKey(iseelPublicKey);
		smEvent.setISEELAlgorithm(iseelAlgorithm);
		smEvent.setISEELKeyVersion(iseelKeyVersion);


		Credentials creds = getCredentials(currentNetwork);

		smEvent.setCredentials(creds);

		// Add AuthRequest info and url in the login event
		AuthRecordList authRecords = currentNetwork.getAuthRecords();
		if (authRecords != null) {
			List<AuthRecord> records = authRecords.getAllRecords();
			Iterator<AuthRecord> it = null;
			AuthRecord rec = null;
			if (records != null) {
				it = records.iterator();
				while (it.hasNext()) {
					rec = it.next();
					EnumAuthenticationMethod recMethod = rec.getAuthMethod();
					// An FHIS record with a network record adds the current BSSID and SSID as FHIS
					// data.
					if (recMethod.equals(EnumAuthenticationMethod.FHIS)) {
						if (rec.getNwRecord() != null) {
							FhisWifiNetwork nwData = new FhisWifiNetwork();
							nwData.setBssid(currentNetwork.getBSSID());
                            nwData.setSsid(currentNetwork.getSSID());
							smEvent.setFhisData(nwData);
						}
					} else if (recMethod.equals(EnumAuthenticationMethod.FLT1)) {
						// FLT1 adds activation URLs only when an auth service is known.
						if (inflightService != null) {
							AuthService.ApiInfo baseApiUrl = inflightService
									.getApi(EnumServiceCategory.ActivateDevice);
							AuthService.ApiInfo validateApiUrl = inflightService
									.getApi(EnumServiceCategory.ActivationState);
							smEvent.setInflightAuthUrl(baseApiUrl,
									validateApiUrl);
						}
					} else if (recMethod.equals(EnumAuthenticationMethod.FLT2)) {
						if (inflightService != null) {
							AuthService.ApiInfo baseApiUrl = inflightService.getApi(EnumServiceCategory.CaptchaURL);
							AuthService.ApiInfo validateApiUrl = inflightService
									.getApi(EnumServiceCategory.ValidateCaptchaURL);
							smEvent.setInflightCaptchaUrl(baseApiUrl,
									validateApiUrl);
						} else {
							// Without an auth service the FLT2 record is skipped here, before the
							// flight information lookup below uses inflightService.
							continue;
						}
						AuthService.ApiInfo apiUrl = inflightService
								.getApi(EnumServiceCategory.FlightInformation);
						smEvent.setFlightInfoApi(apiUrl);
					} else if (recMethod.equals(EnumAuthenticationMethod.PRP1)
							|| recMethod.equals(EnumAuthenticationMethod.GC)) {
						if (inflightService != null) {
							AuthService.ApiInfo apiUrl = inflightService
									.getApi(EnumServiceCategory.FlightInformation);
							smEvent.setFlightInfoApi(apiUrl);
						} else {
							continue;
						}

					}

				}
			}

		}
		return retVal;

	}

	private boolean handleLoginFailed(LoginFailedEvent smEvent) {
		boolean mRetVal = true;

		LoginResultEvent loginEvent = (LoginResultEvent) smEvent.getPayload();
		// The failure payload gets the same auth service used by the login.
		loginEvent.setInflightService(this.inflightService);

		return mRetVal;
	}

	private boolean handleLoginSuccess(LoginSuccessEvent smEvent) {
		boolean mRetVal = true;

		LoginResultEvent loginEvent = (LoginResultEvent) smEvent.getPayload();

		int loginResult = loginEvent.getLoginResult();

		return mRetVal;
	}

	private boolean handleLogoutComplete(LogoutCompleteEvent smEvent) {
		boolean mRetVal = true;

		return mRetVal;
	}

	private boolean handleLogout(LogoutEvent smEvent) {
		boolean mRetVal = true;

		return mRetVal;
	}

	private boolean handleMdsConnected(MdsConnectedEvent smEvent) {
		boolean retVal = true;

		Logger.i(TAG, "MDS connected");
		// Replaces the event's accumulator with the MDS connection request one, since
		// handleMdsConnection posts the event with none set.
		smEvent.setAccumulator(connectionAccumulatorHelper.getAccumulator(ConnectionAccumulatorHelper.AccumulatorState.MDS_CONNECTION_REQUEST));
         return retVal;
		}

	private boolean handlePreAmIon(PreAmIonEvent smEvent) {
		// A retry payload gets the auth services for its SSID from CMPolicyManager; every event
		// gets the AmIOn config list.
		boolean mRetVal = true;

		Payload payload = smEvent.getPayload();
		if(payload != null) {
			if (payload instanceof AuthRetryEvent) {
				AuthRetryEvent retryEvent = (AuthRetryEvent) payload;
				WiFiNetwork network = (WiFiNetwork) retryEvent.getNetwork();
				retryEvent.setAuthServices(CMPolicyManager.getInstance().getAuthServices(network.getSSID()));
			}
		}
		smEvent.setAmIOnConfig(Config.getInstance(mContext).getAmIOnList());

		return mRetVal;
	}

	private boolean handlePreAuth(PreAuthEvent smEvent) {
		boolean retVal = true;

		AmIOnCredentialsEvent evt = (AmIOnCredentialsEvent) smEvent.getPayload();
		WiFiNetwork currentNetwork = (WiFiNetwork) evt.getNetwork();
		// Credentials depend only on whether the network is 802.1X, as getCredentials shows.
		Credentials creds = getCredentials(currentNetwork);

		smEvent.setCredentials(creds);

		return retVal;
	}

	private boolean handleQoeCheck(QoECheckEvent smEvent) {
		boolean mRetVal = true;

		return mRetVal;
	}

	private boolean handleServiceWait(ServiceWaitEvent smEvent) {
		boolean retval = true;

		AuthRetryEvent evt = (AuthRetryEvent) smEvent.getPayload();
		// Each ServiceWaitEvent resets the service wait timeout to the payload's retry interval.
		setStateTimeout(serviceWaitState, evt.getRetryInterval());

		return retval;
	}

	private boolean handleTestAmIOn(TestAmIOnEvent smEvent) {
		// Stores the auth service for later login use and attaches the SSID's AM_I_ON
		// auto-redirect policy, AM_I_ON timeout and the non-portal curation vicinity; only an
		// AuthServiceUrlEvent payload returns true.
		synchronized (this) {
			boolean retVal = false;
			Date tempdate = new Date();
			if (smEvent.getPayload() instanceof AuthServiceUrlEvent) {
				AuthServiceUrlEvent evt = (AuthServiceUrlEvent) smEvent.getPayload();
				WiFiNetwork currentNetwork = (WiFiNetwork) evt.getNetwork();
				this.inflightService = evt.getAuthService();
				smEvent.setAutoRedirectEnabled(CMPolicyManager.getInstance()
						.isAutoRedirectEnabled(currentNetwork.ssid,
								AutoRedirectPolicy.Type.AM_I_ON));
				smEvent.setTimeoutPolicy(CMPolicyManager.getInstance()
						.getTimeout(currentNetwork.ssid, TimeoutPolicy.Type.AM_I_ON));
				smEvent.setNonPortalVicinity(CMPolicyManager.getInstance()
						.getNonPortalCurationVicinity());
				retVal = true;
			} else
				Logger.e(TAG, "invalid event instance");

			return retVal;
		}
	}

	private boolean handleWalledGarden(WalledGardenEvent smEvent) {
		boolean mRetVal = true;
		//For AmIOn entries 
		if(smEvent.getPayload() instanceof CaptivePortalEvent){
		CaptivePortalEvent captivePayload = (CaptivePortalEvent) smEvent.getPayload();
		captivePayload.setAmIOnEntries(Config.getInstance(mContext).getAmIOnList());
		}
		else if(smEvent.getPayload() instanceof AuthRetryEvent){
			AuthRetryEvent retryPayload = (AuthRetryEvent) smEvent.getPayload();
			retryPayload.setAmIOnEntries(Config.getInstance(mContext).getAmIOnList());
		}
		
		//Recording a failed state here as this will be the end of one connection attempt
		connectionAccumulatorHelper.getActiveAccumulator().addLeafAccumulator(new LeafAccumulator("connectionStatus","0"));
		connectionAccumulatorHelper.getActiveAccumulator().addLeafAccumulator(new LeafAccumulator("connectionStatusCode",String.valueOf(19113)));
		Logger.i(TAG,"current network in associated, posssibly no internet");
		return mRetVal;
	}

	private boolean handleWifiConnected(WifiConnectedEvent smEvent) {
		// Registration runs only if checkDsRegistration fails; see registerDS.
		boolean mRetVal = true;

		Logger.i(TAG,"onWifiConnected , calling DSRegister");
        registerDS();
		
		return mRetVal;
	}

	private boolean handleWifiDisconnected(WifiDisconnectedEvent smEvent) {
		// Returns true only for a DisableNetworkEvent payload, but the geofence flag and
		// disconnect end time are updated for every event.
		boolean mRetVal = false;
		
		if (smEvent.getPayload() instanceof DisableNetworkEvent) {
			mRetVal = true;
		}

		pendingGeofence = false;
		connectionAccumulatorHelper.setDisconnectEndTime();
		return mRetVal;
	}

	private boolean handleWifiDisconnecting(WifiDisconnectingEvent smEvent) {
		// Applies the same 4 or 24 timeout rule as handleDisconnectRequest; returns true only
		// while wifiStateMachine reports connected or connecting.
		boolean retVal = false;
		long startTime = -1;
		boolean isOpenAccess = false;
		int disconHandler = 4;
		String sessionId = getCurrentSessionId();

		DisableNetworkEvent evt = (DisableNetworkEvent) smEvent.getPayload();
		WiFiNetwork network = (WiFiNetwork)evt.getNetwork();

		isOpenAccess = OaaUtils.isOpenAccess(network.getCurrentAuthRecord());
		
		if (isOpenAccess) {
			String filename = OaaPrefs.getSessionStartData(mContext);
			startTime = OaaJsonParser.getInstance().getStartTime(filename, sessionId);
			if (startTime != -1 ) {
				disconHandler = 24;
			}	
		}
		setStateTimeout(disconnectingState, disconHandler);

		boolean isConnecting = wifiStateMachine.isConnectedOrConnecting();
		if (!isConnecting) {
			Logger.i(TAG, "no active connection found to disconnect");
		} else {
			retVal = true;
		}

		return retVal;
	}

	private boolean handleWifiTransportRequest(WifiTransportRequestEvent smEvent) {
		boolean retVal = true;

		Logger.i(TAG,"onWifiTransportRequestEvent");
		return retVal;
	}

	/**
	 * Determines if the connection request should be deferred, 
	 * call happens on an existing Wifi connection
	 * 
	 * @param network
	 * @param requestMode
	 * @return true for a user initiated request while an auto connection, or an
	 * OS connection to an iPass identified network, is active.
	 */
	private boolean shouldDeferConnect(WiFiNetwork network, EnumConnectionMode requestMode) {
		// The answer becomes the pending request's shouldCreateGeofence flag; e.g. a USER_CONN
		// request over an active AUTO_CONN link returns true, an AUTO_CONN request returns false,
		// and while probing or with the Wi-Fi machine idle it always returns false.
		WiFiNetwork currentConnection = getActiveNetwork();
		if (isWifiActive()) {
			if (getConnectMode() == EnumConnectionMode.AUTO_CONN) {
				// defer only for user initiated connection gestures
				if (requestMode == EnumConnectionMode.USER_CONN) {
					return true;
				}
			}	
			else if (getConnectMode() == EnumConnectionMode.OS_CONN) {
				if (currentConnection != null && currentConnection.isIpassIdentifiedNetwork()) {
					if (requestMode == EnumConnectionMode.USER_CONN) {
						return true;
					}
				} 
			}
		}
		return false;
	}
	
	/**
	 * Handles the start of a link connection: requests a new location and
	 * tracks the connecting network.
	 * @param evt
	 * @return false if the payload is not a network payload
	 */
	private boolean handleLinkConnecting(LinkConnectingEvent evt) {
		// Clears the old location and asks for a new one, so location data belongs to the new
		// attempt.
		boolean retVal = true;
		Date tempdate = new Date();
		if(evt.getPayload() instanceof NetworkPayload)
		{
			location = null;
			//Request new location
			EventCenter.getInstance().broadcast(new OMLocationRequestEvent(0,0,true));
			NetworkPayload payload = (NetworkPayload) evt.getPayload();
			WiFiNetwork wifiNetwork =  payload.getWifiNetwork();	
			// Resets the pre-auth blacklist flag, which canRetryConnection checks, so a new
			// attempt is not blocked by the last one.
			wifiNetwork.setBlackListedInPreAuth(false);
			// A network without a defined SSID leaves mConnectingNetwork unchanged.
			if(wifiNetwork.ssidDefined())
			   mConnectingNetwork = wifiNetwork;
			}
		else
		{
			retVal = false;
			Logger.e(TAG, "invalid event instance");
		}

		return retVal;
	}

	/**
	 * Retry the current active connection.
	 */
	private boolean retryActiveConnection(EnumConnectionMode connectMode) {
		// Restarts authentication on the current link without reassociating: it starts a new log
		// index, broadcasts RE_LOGIN with payload 100, drops the old Authentication data and posts
		// a retry PreAmIonEvent.
		Logger.i(TAG, "retry connection, mode=", connectMode);
		final WiFiNetwork network = getActiveNetwork();
		if(network == null)
		{
			// A missing active network throws at VERBOSE log level and returns false at any other
			// level.
			if(Logger.getLogLevel() == Log.VERBOSE)
				throw new NullPointerException("Cannot retry connection as Active network is null");
			else
			return false;
		}
		/*
		 * Start a new index for connection stats of this connection
		 */
		ConnectionLog.incrementCounter();
		
		broadcastConnectionStatus(
				EnumConnectionStatus.RE_LOGIN, network, Integer.valueOf(100));
		
		//Remove existing authentication child accumulator if present
		connectionAccumulatorHelper.getActiveAccumulator().removeAccumulator("Authentication");
		
		CompositeAccumulator activeAccumulator =connectionAccumulatorHelper.getAccumulator(ConnectionAccumulatorHelper.AccumulatorState.AMION_RETRY);		
		//Reset AuthRecord Iterator
		network.resetAuthRecordIteration();
		//Increase Session ID
		incrementSessionId(network.getCurrentAuthRecord());
			
		//Populating network fields
		ConnectionAccumulatorHelper.getInstance(mContext).setConnectionInfo(network, connectMode,  mContext, activeAccumulator, getCurrentSessionId());

		
		
		// Only OS or uninitialized retries add the session id to the connectionFlow child.
		if (connectMode == EnumConnectionMode.OS_CONN || connectMode == EnumConnectionMode.UNINITIALIZED )
		{
			//Add session Id in connection flow
			CompositeAccumulator connectionFlow = activeAccumulator.getAccumulator("connectionFlow");
			ConnectionAccumulatorHelper.getInstance(mContext).addSessionId(activeAccumulator, connectionFlow, getCurrentSessionId());
		}
			
			
		// The retry flag is true; PreAmIonEvent leads to preAmIOnState from ipWait, transport,
		// AmIOn-failed, login-failed, walled-garden, suspended, service-wait and connected states.
		StateMachineEvent smEvent = new PreAmIonEvent(connectMode, network, true);
		smEvent.setAccumulator(activeAccumulator);
		super.postEvent(smEvent);
		return true;
	}

	private boolean isConnectedState(EnumConnectionState connState) {
		// CONNECTED and ONLINE count as connected; every other state does not.
		if (connState == EnumConnectionState.CONNECTED
				|| connState == EnumConnectionState.ONLINE) {
			Logger.d(TAG, "connected");
			return true;
		} else {
			return false;
		}
	}

	private boolean isProvisionCompleted(ProvisionManager.ProvisionOperationState status,
			ProvisionManager.ProvisionResult result) {
		boolean ret = false;

		// Both the COMPLETED state and a SUCCESS result are required; a completed but failed
		// provision is ignored.
		if (status == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
				&& result == ProvisionManager.ProvisionResult.SUCCESS) {
			ret = true;
		}

		return ret;
	}

	private EnumAuthenticationMethod getActiveAccessType() {
		// Unknown when there is no active network.
		EnumAuthenticationMethod accessType = EnumAuthenticationMethod.Unknown;
		WiFiNetwork currentNetwork = getActiveNetwork();
		if (currentNetwork != null) {
			accessType = currentNetwork.getAccessType();
		}

		return accessType;
	}

	private void startConnection(WiFiNetwork network, EnumConnectionMode connectMode) {
		// Sets the connecting network before the key check, so even a network stopped for a
		// missing key stays tracked.
		mConnectingNetwork = network;

		/*
		 * Start a new index for connection stats of this connection
		 */
		ConnectionLog.incrementCounter();
		
		// A PSK network without a stored key stops here with WIFI_KEY_REQUIRED broadcast; no event
		// is posted and the machine does not move.
		if (network.requiresPsk() && !wifiStateMachine.isPskAvailable(network)) {
			mConnectingNetwork.setConnectionStatus(EnumConnectionStatus.WIFI_KEY_REQUIRED);
			broadcastConnectionStatus(EnumConnectionStatus.WIFI_KEY_REQUIRED, network, null);
			return;
		}

		// before initiating a connection cancel any pending session alert
		SessionLimitController.getInstance(mContext).cancelAlert();
		Date tempdate = new Date();
		Logger.i(TAG, String.format("Starting connection to %s - %s(%s) as %s", 
				network.getSSID(), network.getBSSID(), network.getAccessType(), connectMode));
		// The new accumulator travels on ConnectRequestEvent; handleWifiLinkEvent later adds
		// NetworkInfo to it.
		CompositeAccumulator activeAccumulator = new CompositeAccumulator("ConnectionInfo");
		activeAccumulator.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));
		
		assessNetwork(network);
		
		Credentials creds = getCredentials(network);
		StateMachineEvent evt = new ConnectRequestEvent(connectMode, network, creds);
		evt.setAccumulator(activeAccumulator);
		super.postEvent(evt);

		setPreConnectPhase(false);
	}

	private void handleMdsConnection(String snType) {
		// Posts MdsConnectedEvent with a new MdsNetwork, moving idle to the MDS-associated state,
		// and triggers registration.
		MdsConnectedEvent evt = new MdsConnectedEvent(getConnectMode(),
				new MdsNetwork(mContext, snType));
		super.postEvent(evt);

		registerDS();
	}

	private void setPreConnectPhase(boolean value) {
		this.preConnectPhase = value;
	}

	private boolean handleLinkDisconnected(WifiLinkEvent connEvent) {
		// Turns a LinkDisconnectedEvent into WifiDisconnectedEvent, which moves to the
		// disconnected state; before that it may delete a profile or mark the next connection for
		// a POI.
		boolean retVal = true;

		NetworkPayload payload = (NetworkPayload) connEvent.getPayload();
		WiFiNetwork network = payload.getWifiNetwork();

		// An auth-capable network that drops in AUTO_CONN before reaching wifiConnectedState has
		// its profile deleted outright, not just disabled.
		if (network.supportsAuthentication() && !isWifiConnected() && getConnectMode() == EnumConnectionMode.AUTO_CONN) {
			Logger.i(TAG, "LinkDisconnectedEvent occurred before successful connection, removing the profile for network ",network.getSSID());
			delete(network,false);
		}
		// mark the next connection for a Wifi POI when a strong auto connected
		// iPass network is lost
		if (isWifiConnected() 
				&& getConnectMode() == EnumConnectionMode.AUTO_CONN 
				&& network.isIpassIdentifiedNetwork()
				&& (network.getSignalLevel() > mContext.getResources().getInteger(R.integer.inherited_geofence_signal_level))) {
			Logger.i(TAG, "Marking next connection for Wifi POI.");
			poiMark = new PoiMark(true, network.getSSID());
			startPoiTimer();
		}

		StateMachineEvent smEvt =
				new WifiDisconnectedEvent(network, getConnectMode());

		smEvt.setAccumulator(connectionAccumulatorHelper.getActiveAccumulator());
		super.postEvent(smEvt);

		return retVal;
	}


    /**
     * Called after every successful provision so the lock follows the latest config value.
     */
    private void updateScanLock() {
        Logger.i(TAG, "forced ac Dir?", forcedAutoConnectDir);
        if (forcedAutoConnectDir) {
            wifiStateMachine.acquireLock(WifiStateMachine.WifiLock.WIFI_SCAN_LOCK);
        } else {
            wifiStateMachine.releaseLock(WifiStateMachine.WifiLock.WIFI_SCAN_LOCK);
        }
    }

	private boolean checkDsRegistration() {
		// DS Update
		if (!DsPrefs.getInstance(mContext).isDsRegistered()) {
			return false;
		} else if (!DsPrefs.isValidDeviceId(mContext)) {
			Logger.i(TAG,"Invalid DS device id detected");
			DsPrefs.setPrefDeviceId(mContext, null);
			DsPrefs.getInstance(mContext).setDsRegistered(false);
			return false;
		}
		return true;
	}

	// true while network access is suspended
	private boolean isThemisProbeState() {
		// canRetryConnection and retryConnection combine this with DozeUtil.isInteractive, so a
		// retry from this state needs an interactive device.
		return this.getCurrentState() == suspendedState;
	}

	/**
	 * Starts a timer that resets the Wifi POI mark after one minute,
	 * unless a reset task is still active.
	 */
	private void startPoiTimer() {
		// While a reset task is still pending, the timer is not restarted, so the minute runs from
		// the first mark; e.g. marks at 0 s and 30 s are both cleared at 60 s.
		if (poiResetTask != null && poiResetTask.isPoiMarkActive()) {
			return;
		}
		cancelPoiTimer();

		synchronized (timerLock) {
			poiTimer = new Timer();
			poiResetTask = new PoiResetTask();
			// One minute is 1 * 60 * 1000 = 60000 ms; the task runs once on the Timer thread.
			poiTimer.schedule(poiResetTask, 1 * 60 * 1000);
		}
	}

	// created to prevent instance being created twice from two different threads	
	public static synchronized ConnectionManagerSM getInstance(Context ctx) {
		// initialize runs while the class lock is held, so no caller can get a manager that is
		// only partly set up.
		if (instance == null) {
			Logger.i(TAG, "Created a new instance of Connection Manager");
			instance = new ConnectionManagerSM(ctx);
			instance.initialize();
			mConnectingNetwork = new WiFiNetwork();
		}
		return instance;
	}

	private void initialize() {
        Logger.i(TAG, "initialize: ", super.toString());
		// The session manager is created before the Wi-Fi state machine and the handler, whose
		// work reads session ids.
		ConnectionHistoryRecorder.getInstance(mContext);
		sessionIdManager = new SessionIdManager(mContext);
		baseSessionId =  sessionIdManager.getSessionId();
		wifiStateMachine = new WifiStateMachine(mContext, this);
		// The handler is built only after super.start(), on the looper it exposes.
		super.start();
		mHandler = new ConnectionHandler(getLooper());
		connectionCredentialsHelper = new CredentialsProvider(mContext);
		provisionReceiver = new ProvisionReceiver();
        provisionReceiver.register(this);
		
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.subscribe(AppVisibilityEvent.class, visibilityReceiver);
        eventCenter.subscribe(OMConnectivityEvent.class, connectivityReceiver);
        eventCenter.subscribe(OMLocationEvent.class, locationReceiver);
        eventCenter.subscribe(OMProceedConnectEvent.class, proceedConnectReceiver);
        // While suspended, ignore-connect, login and authenticator events are not received;
        // onResumeState subscribes them later.
        if (!suspended) {
            eventCenter.subscribe(OMIgnoreConnectEvent.class, ignoreConnectReceiver);
            eventCenter.subscribe(OMLoginEvent.class, loginReceiver);
            eventCenter.subscribe(OMAuthenticatorEvent.class, authenticatorReceiver);
        }
		
	}

	void cancelPoiTimer() {
		// Nulling poiResetTask lets startPoiTimer schedule a fresh task; poiMark itself is left
		// alone.
		synchronized (timerLock) {
			// this actually cancels all scheduled tasks in the poi timer
			if (poiTimer != null) {
				poiResetTask = null;
				poiTimer.cancel();
				poiTimer.purge();
				poiTimer = null;
			}
		}
	}


    /**
     * Does nothing once the Themis status is known, so repeat calls are cheap.
     */
    public void assessNetwork(WiFiNetwork network) {
        if (network.isThemisStatusKnown()) {
            return;
        }
        Logger.i(TAG, "Assessing network ", network.getSSID());
        if (!network.isDirectoryInformationLoaded()) {
            // The suspension flag here comes from ApplicationPrefs, not from this manager's
            // suspended field.
            boolean suspended = ApplicationPrefs.getInstance(mContext).isSuspended();
            network.loadDirectoryRecord(mContext,suspended);
        }
        NetworkService service = NetworkService.getInstance(mContext);
        service.updateThemisResponseFromCache(network);
        // A blacklisted network gets its personal directory record and ranking status 100.
        if (service.isBlackListed(mContext, network)) {
            network.loadPersonalDirectoryRecord(mContext);
            network.setThemisRankingStatus(100);
        }
        // The updated network is written back into the original collection so later lookups see
        // the assessment.
        service.getNetworkCollectionOriginal().updateNetwork(network);
    }

    public void broadcastPoiUpdateEvent(WiFiNetwork connectingNetwork) {

        // The pending geofence is used once: a POI update is broadcast and the flag is cleared.
        if (pendingGeofence) {
            Logger.i(TAG, "Creating geofence for ", connectingNetwork.getSSID());
            OMPoiUpdateEvent evt = new OMPoiUpdateEvent(connectingNetwork);
            EventCenter.getInstance().broadcast(evt);
            pendingGeofence = false;
        }
    }

	/**
	 * Determines whether it is permissible to re-try a connection. The
	 * constraints are as follows:
	 * @li AmIOn checks have failed OR <br>
	 *     network access is suspended and the device is interactive OR <br>
	 *     the current network supports authentication and requires login,
	 *     is associated or failed login.
	 * @li Current network is neither a false positive nor blacklisted in pre-auth.
	 * @return true if it is OK to retry a connection
	 *
	 */
	public boolean canRetryConnection() {
		// For example, a walled-garden auth-capable network returns true, but the same network
		// flagged as a false positive or blacklisted in pre-auth returns false; retryConnection
		// tests only the states, not these network flags.
		WiFiNetwork network = getActiveNetwork();

		if (network == null)
			return false;

		if (this.isAmIOnFailed() || (isThemisProbeState() && DozeUtil.isInteractive(mContext))
        ||(network.supportsAuthentication() && (isWifiRequiresLogin() || isAssociated() || isLoginFailedState()))) {
			return (!(network.isFalsePostiveNetwork() || network.isBlackListedInPreAuth()));
		}

		return false;
	}

	public boolean checkAndNotifyMDSConnection() {

		boolean mdsConnectivity = false;
		// Returns true only when the OS reports an active mobile network, in which case an MDS
		// connection is also posted and registration triggered.
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null) {
				Logger.i(TAG, "currently active NetworkInfo from OS:", networkInfo);
				String snType = OSUtil.getNetworkType(networkInfo.getType());
				if(NetworkUtil.isMobileType(snType)) {
					handleMdsConnection(snType);
					mdsConnectivity = true;
				}
			}
		}
		return mdsConnectivity;
	}

	public EnumQoESCheckStatusCode checkQoEofConnection(SMCSpeedTestStats speedTest) {
		// Delegates to the registered QoE handler, returning NONE when none is registered.
		EnumQoESCheckStatusCode exceedCode = EnumQoESCheckStatusCode.NONE;

		if (qoeHandler != null) {
			exceedCode = qoeHandler.checkQoEofConnection(speedTest);
		} else {
			Logger.i(TAG, "Checking QoE Handler is not registered");
		}

		return exceedCode;
	}
	
	public EnumQoESCheckStatusCode checkQoEofConnection(PingResult pingResult) {
		// Same as the speed test overload, for a ping result.
		EnumQoESCheckStatusCode exceedCode = EnumQoESCheckStatusCode.NONE;

		if (qoeHandler != null) {
			exceedCode = qoeHandler.checkQoEofConnection(pingResult);
		} else {
			Logger.i(TAG, "Checking QoE Handler is not registered");
		}

		return exceedCode;
	}

	/**
	 * Cancels the connection attempt in progress.
	 */
	public void connectionAttemptRejected() {
		// Cancels without disabling the network.
		cancelConnectionAttempt(false);
	}

	@Override
	protected void createStates()
	{	
	
		// Each state is created once here; transitions and the is* predicates compare these exact
		// objects, so a recreated state would no longer match.
		initialStateGroup = new AnyState(this);
		idleState = new IdleState(this);
		connectingState = new ConnectingState(this);
		failedState = new ConnectionFailedState(this);
		ipWaitState = new IPAcquiredState(this);
		authState = new TestAmIOnState(this);
		connectedState = new WifiTransportRequestState(this);
		amIOnFailedState = new AmIOnFailedState(this);
		preAuthState = new PreAuthState(this);
		captchaState = new WaitForThemisStatusState(this);
		themisProbeState = new ThemisProbingState(this);
		loggingInState = new LoggingInState(this);
		loginSuccessState = new LoginSuccessState(this);
		qoeCheckState = new QoECheckState(this);
		wifiConnectedState = new WifiConnectedState(this);
		walledGardenState = new WalledGardenState(this);
		linkLocalState = new LinkLocalState(this);
		loggingOutState = new LoggingOutState(this);
		logoutCompleteState = new LogoutDoneState(this);
		loginFailedState = new LoginFailedState(this);
		preAmIOnState = new PreAmIonState(this);
   	 	captchaWaitState = new HumanVerifyState(this);
		serviceWaitState = new ServiceWaitState(this);
		suspendedState = new NetworkRequestBlockedState(this);
		disconnectingState = new WifiDisconnectingState(this);
	    sessionHelper = new WifiDisconnectedState(this);
		associatedState = new MdsConnectedState(this);
		disconnectedMdsState = new MdsDisconnectedState(this);
	}

	public boolean delete(WiFiNetwork network, boolean shouldDisableOnly)
	{
		Logger.i(TAG, "delete: " + network.ssid);
		// Disable-only keeps the config and only disables it; otherwise the Wi-Fi state machine
		// deletes it.
		boolean status = wifiStateMachine.delete(network, shouldDisableOnly);
		return  status;

	}

	public void disconnect(WiFiNetwork network) {
		disconnect(network, false);
	}

	public void disconnect(WiFiNetwork network, boolean shouldDisableOnly) {
		// Posts DisconnectRequestEvent, which moves to disconnectingState; handleDisconnectRequest
		// then sets its timeout.
		synchronized (ConnectionManagerSM.this) {
			Logger.i(TAG, "disconnect called for ",  network.ssid);
			DisconnectRequestEvent evt = new DisconnectRequestEvent(getConnectMode(), network);
			evt.setDisableNetwork(shouldDisableOnly);
			evt.setAccumulator(ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator());
			super.postEvent(evt);
		}
	}

	/**
	 * Disconnect the active network. A connected network is logged out and then
	 * disconnected, a network behind a gateway is disconnected directly, and a
	 * connection in progress is cancelled.
	 *
	 * @param uiAction action recorded for the disconnect
	 * @param shouldDisableOnly selects an auto instead of a user disconnect status
	 * @param additionalPayload object passed along with the broadcast status
	 */
	public boolean disconnect(Action uiAction, boolean shouldDisableOnly, Object additionalPayload) {
		// The three-argument form always passes false for disableNetwork.
		return disconnect(uiAction, shouldDisableOnly, false /* disableNetwork */, additionalPayload);
	}

	public boolean disconnect(Action uiAction, boolean shouldDisableOnly, boolean disableNetwork, Object additionalPayload) {
		// shouldDisableOnly selects only AUTO or USER disconnect in the broadcast; disableNetwork
		// is what reaches the teardown. The method returns false only when there is no active
		// network.
		synchronized (ConnectionManagerSM.this) {
			boolean ret = false;

			Logger.i(TAG, "disconnect called with ", uiAction.toString());
			WiFiNetwork network = getActiveNetwork();
			if (network != null) {
				broadcastConnectionStatus((shouldDisableOnly ?
								EnumConnectionStatus.AUTO_DISCONNECT :
								EnumConnectionStatus.USER_DISCONNECT), network, additionalPayload);
				CompositeAccumulator activeAccumulator = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
				if (activeAccumulator != null) {
                    activeAccumulator.addLeafAccumulator(new LeafAccumulator("DisconnectStartTime", TimeUtils.getCurrentTime()));
                }
				recordConnectionEvent(network, uiAction, additionalPayload);
				// A connected network is logged out first, a walled-garden network is disconnected
				// directly, and any other state is treated as an attempt in progress and
				// cancelled.
				if (isWifiConnected()) {
					Logger.i(TAG, "Will try logout and then issue disconnect");
					logoutNetwork(network, disableNetwork);
				} else if (isWifiRequiresLogin()) {
					Logger.i(TAG, "connected network is behind gateway, issuing disconnect");
					disconnect(network, disableNetwork);
				} else {
					Logger.i(TAG, "connection is in progress, cancelling connection attempt.");
					cancelConnectionAttempt(disableNetwork);
				}
				ret = true;
			} else
				Logger.e(TAG, "no active network to disconnect!!");

			return ret;
		}
	}

	public final void evaluate(boolean connectivityStatus) {
		// AmIOnCallback calls this with true on a passed check and false before posting a
		// walled-garden event.
		NetworkTransportHelper nwTransportHelper = NetworkTransportHelper.getInstance(mContext);
		if (nwTransportHelper != null) {
			nwTransportHelper.evaluate(connectivityStatus);
		}
	}

    public WifiConfiguration findWifiConfiguration(String ssid,  String sec) {

        // Delegates the lookup to the Wi-Fi state machine.
        WifiConfiguration wifiConfig = wifiStateMachine.findWifiConfiguration(ssid, sec);

        return wifiConfig;
    }

	public WiFiNetwork getActiveNetwork() {
		// May be null, which every caller here checks before use.
		return NetworkService.getInstance(mContext).getActiveNetwork();
	}

	public boolean getAuthCreds(AuthRecord arec, String username, Credentials creds,
			Map<String, String> params, String nai, String ISEELKey, String keyVersion) {

		// The dialer client id and counter come from sessionIdManager, and a new JNI password
		// helper is made for each call.
		String clientId = getDialerId();
		String uniqueId = getDialerCounter();

		AcaDynamicPasswordJni acaJni = new AcaDynamicPasswordJni();
		return arec.getAuthCreds(acaJni, mContext, Config.getInstance(mContext),
				UserPreferences.getInstance(mContext), username,clientId, uniqueId, creds,
				params, nai, ISEELKey, keyVersion);
	}
	
	// returns the base sessionId for the connection
    public String getBaseSessionId() {
        return baseSessionId;
    }


	/**
	 * Get the current connection mode, i.e. user, auto or uninitialized,
	 * @return
	 */
	public EnumConnectionMode getConnectMode() {
		// Idle always reports UNINITIALIZED and probing THEMIS_PROBE, whatever requestedMode
		// holds; e.g. with requestedMode USER_CONN the idle state still reports UNINITIALIZED.
		synchronized (ConnectionManagerSM.this) {
			com.sollevel.statemachine.State currentState = getCurrentState();
			EnumConnectionMode connectMode = EnumConnectionMode.UNINITIALIZED;
			if(currentState == idleState)
				connectMode  = EnumConnectionMode.UNINITIALIZED;
			else if(currentState == themisProbeState)
				connectMode = EnumConnectionMode.THEMIS_PROBE;
			else
				connectMode = requestedMode;

			Logger.v(TAG, "connect_mode:", connectMode, currentState.getName());
			return  connectMode;
		}
	}

	public Credentials getCredentials(WiFiNetwork currentNetwork) {
		// Only X8021 networks ask the provider for 802.1X credentials.
		boolean loggingInXNetwork = currentNetwork.getAccessType() == EnumAuthenticationMethod.X8021;
		return connectionCredentialsHelper.getCredentials(loggingInXNetwork);
	}

	//Returns the current session Id used for connection

    public String getCurrentSessionId() {
        return sessionIdManager.getSessionId();
    }

	public String getDialerCounter() {
		return sessionIdManager.getDialerCode();
	}

	public String getDialerId() {
		return sessionIdManager.getClientId();
	}

	@Override
	public com.sollevel.statemachine.State getFinalState()
	{
		return finalState;
	}

	public String getISEELAlgorithm() { 
		return iseelAlgorithm;
	}

	public String getISEELKeyVersion() { 
		return iseelKeyVersion;
	}

	public String getISEELPublicKey() { 
		return iseelPublicKey;
	}

	@Override
	public com.sollevel.statemachine.State getInitialState()
	{
		return idleState;
	}
	
	/**
	 * Get the last know location of the device. 
	 * @return Location object, or null if there is no value
	 */
	public Location getLocation() {
		return location;
	}
	@Override
	public String getOwnerName() {
		return null;
	}

	public int getSignalLevel(int rssi) {
		// Buckets an RSSI into 4 signal levels using the Wi-Fi state machine.
		return wifiStateMachine.calculateSignalLevel(rssi, 4);
	}

	public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode() {
		if (qoeHandler != null) {
			return qoeHandler.getSpeedTestMode();
		}

		Logger.i(TAG,"Check QoE handler is null, will not perform Test");
		return ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
	}

	public WifiConnectionInfo getWifiConnectionInfo()
	{
		WifiConnectionInfo cInfo = null;
		// Any exception from the Wi-Fi state machine is logged, and null is returned.
		try {
			cInfo = wifiStateMachine.getConnectionInfo();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		return cInfo;
	}

	public final WifiStateMachine getWifiSM() {
		return wifiStateMachine;
	}
	
	public String incrementBaseSessionId(AuthRecord arec) {
	    // Only this method moves the base session id; retries call incrementSessionId so the base
	    // stays fixed.
	    baseSessionId = sessionIdManager.createSessionId(arec);
        return baseSessionId;
    }

	
	public String incrementSessionId(AuthRecord arec) {
	    return sessionIdManager.createSessionId(arec);
    }
	
	@Override
	protected void initializeTransitionTable()
	{
		//for the disconnect request and connect request
		addTransition(ConnectRequestEvent.class, initialStateGroup, connectingState);
		addTransition(DisconnectRequestEvent.class, initialStateGroup, disconnectingState);
		addTransition(CancelConnectionEvent.class, initialStateGroup, disconnectingState);
		// Disconnect requests, cancellations and Wi-Fi disconnects are registered against the
		// AnyState group, next to connect requests.
		addTransition(WifiDisconnectedEvent.class, initialStateGroup, sessionHelper);
		addTransition(LinkConnectingEvent.class, idleState, connectingState);
		addTransition(LinkConnectingEvent.class, associatedState, connectingState);
		addTransition(ConnectionFailedEvent.class, connectingState, failedState);
		// Idle can go straight to ipWaitState, which the inherited-connection path in
		// handleWifiLinkEvent relies on.
		addTransition(IPAcquiredEvent.class, idleState, ipWaitState);
		addTransition(MdsConnectedEvent.class, idleState, associatedState);

		addTransition(LinkConnectingEvent.class, connectingState, connectingState);			
		addTransition(LinkLocalEvent.class, connectingState, linkLocalState);			
		addTransition(IPAcquiredEvent.class, associatedState, ipWaitState);			
		addTransition(IPAcquiredEvent.class, connectingState, ipWaitState);
		// From ipWaitState the flow goes to the transport request state or directly to the
		// pre-AmIOn state.
		addTransition(WifiTransportRequestEvent.class, ipWaitState, connectedState);
		addTransition (PreAmIonEvent.class, ipWaitState, preAmIOnState);
		addTransition(AmIOnFailureEvent.class, authState, amIOnFailedState);
		addTransition (PreAmIonEvent.class, ipWaitState, preAmIOnState);
		addTransition (PreAmIonEvent.class, connectedState, preAmIOnState);
		// The pre-AmIOn state branches to walled garden, the AmIOn test, suspension, login failure
		// or a service wait.
		addTransition (WalledGardenEvent.class, preAmIOnState, walledGardenState);
		addTransition (TestAmIOnEvent.class, preAmIOnState, authState);
		addTransition (NetworkAccessSuspendedEvent.class, preAmIOnState, suspendedState);
		addTransition (PreAmIonEvent.class, suspendedState, preAmIOnState);
		addTransition (NetworkAccessSuspendedEvent.class, authState, suspendedState);
		addTransition (NetworkAccessSuspendedEvent.class, walledGardenState, suspendedState);
		addTransition (TestAmIOnEvent.class, suspendedState, authState);
		addTransition (PreAmIonEvent.class, amIOnFailedState, preAmIOnState);
		
		//re-login handling
		addTransition (PreAmIonEvent.class, loginFailedState, preAmIOnState);
		addTransition (PreAmIonEvent.class, amIOnFailedState, preAmIOnState);
		addTransition (PreAmIonEvent.class, walledGardenState, preAmIOnState);

		addTransition(LinkConnectingEvent.class, amIOnFailedState, connectingState);
		addTransition (WifiConnectedEvent.class, amIOnFailedState, wifiConnectedState);
		addTransition (PreAmIonEvent.class,  loginFailedState, preAmIOnState);
		// Authentication goes from the AmIOn test to pre-auth, then to the Themis status wait, the
		// captcha or login, and finally to login success and an optional QoE check.
		addTransition (PreAuthEvent.class, authState, preAuthState);
		addTransition (ConnectionFailedEvent.class, preAuthState, failedState);
		addTransition (WifiConnectedEvent.class, authState, wifiConnectedState);
		
		//Themis probe states
		addTransition(WaitForThemisStatusEvent.class, preAuthState, captchaState);
		addTransition(CaptchaLaunchEvent.class, captchaState, captchaWaitState);
		addTransition (LoginEvent.class, captchaState, loggingInState);
		addTransition (LoginEvent.class,  captchaWaitState,  loggingInState);
		addTransition (WalledGardenEvent.class, captchaState, walledGardenState);
		addTransition (LoginSuccessEvent.class, loggingInState, loginSuccessState);
		addTransition (ConnectionFailedEvent.class, loggingInState, failedState);
		addTransition (WifiConnectedEvent.class, loginSuccessState, wifiConnectedState);
		addTransition (QoECheckEvent.class, loginSuccessState, qoeCheckState);
		addTransition(WifiConnectedEvent.class, qoeCheckState, wifiConnectedState);
		addTransition (WalledGardenEvent.class, authState, walledGardenState);
		addTransition (WalledGardenEvent.class, loggingInState, walledGardenState);
		addTransition (WalledGardenEvent.class, preAuthState, walledGardenState);
		addTransition (WalledGardenEvent.class, failedState, walledGardenState);
		addTransition (WalledGardenEvent.class, wifiConnectedState, walledGardenState);
		addTransition (PreAmIonEvent.class,  walledGardenState, preAmIOnState);
		addTransition (WifiConnectedEvent.class, walledGardenState, wifiConnectedState);
		addTransition (WifiConnectedEvent.class, loginFailedState, wifiConnectedState);

		addTransition (PreAmIonEvent.class,  wifiConnectedState, preAmIOnState);
		// Logout runs through logging out, logout done and disconnecting; the Wi-Fi disconnect
		// then leads to the disconnected state and DisconnectDoneEvent back to idle.
		addTransition (LogoutEvent.class, wifiConnectedState, loggingOutState);
		addTransition (LogoutCompleteEvent.class, loggingOutState, logoutCompleteState);
		addTransition (WifiDisconnectingEvent.class, logoutCompleteState, disconnectingState);
		
		addTransition (MdsDisconnectedEvent.class, associatedState, disconnectedMdsState);
		
		// Three states return to idle on DisconnectDoneEvent: MDS disconnected, Wi-Fi disconnected
		// and connection failed.
		addTransition(DisconnectDoneEvent.class, disconnectedMdsState, idleState);
		addTransition(DisconnectDoneEvent.class, sessionHelper, idleState);
		addTransition(DisconnectDoneEvent.class, failedState, idleState);
        
        // Probing starts from idle, and from the MDS-associated state only on API 21 and later; a
        // failure or abort returns to idle.
        addTransition(StartThemisProbeEvent.class, idleState, themisProbeState);
		addTransition(ConnectionFailedEvent.class, themisProbeState, idleState);
		addTransition(AbortThemisProbeEvent.class, themisProbeState, idleState);
		addTransition (LoginFailedEvent.class,  preAmIOnState, loginFailedState);
		addTransition (LoginFailedEvent.class,  loggingInState, loginFailedState);
		addTransition (LoginFailedEvent.class, captchaWaitState,  loginFailedState);
		addTransition(ServiceWaitEvent.class, preAmIOnState, serviceWaitState);
		addTransition (PreAmIonEvent.class, serviceWaitState, preAmIOnState);
		addTransition (TestAmIOnEvent.class, serviceWaitState, authState);
		
        if(DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
        	addTransition(StartThemisProbeEvent.class, associatedState, themisProbeState);
        }
		
		// Default timeouts for the disconnecting, captcha and captcha wait states; the disconnect
		// handlers raise the first to 24 for open-access sessions.
		setStateTimeout(disconnectingState, 4);
		setStateTimeout(captchaState, 10);
		setStateTimeout(captchaWaitState, 300);
        	}

	/**
	 * Start a connection operation on a given network.
	 * @param network
	 * @param mode
	 */
	public boolean initiateConnection(EnumConnectionMode mode, WiFiNetwork network) {
		synchronized (ConnectionManagerSM.this) {
			// Only queues PRECONNECT_REQUEST; the return is Handler.sendMessage's result, not
			// whether a connection started.
			Message msg = Message.obtain(mHandler, ConnectionHandler.PRECONNECT_REQUEST, new ConnectRequest(network, mode));
			return mHandler.sendMessage(msg);
	}
	}

	public boolean initiatePendingConnection() {
		boolean retVal = false;

		// The request comes back as OMProceedConnectEvent, which ProceedConnectReceiver turns into
		// a connectNetwork call; the geofence flag is restored from the request's defer flag.
		if (pendingConnection != null) {
			WiFiNetwork pendingNetwork = pendingConnection.getNetwork();
			if(pendingNetwork != null)
			{
				Logger.i(TAG, "initiating ", pendingConnection.toString());
				EnumConnectionMode pendingNetworkMode = pendingConnection.getConnectionMode();
				pendingGeofence = pendingConnection.shouldCreateGeofence();
				OMProceedConnectEvent proceedEvt =
				new OMProceedConnectEvent(pendingNetwork,
						pendingNetworkMode);
				EventCenter.getInstance().broadcast(proceedEvt);
			}
			// The slot is cleared and true returned even when the request had no network.
			this.pendingConnection = null;
			retVal = true;
		} else {
			Logger.i(TAG, "no pending connection requests to process");
		}

		return retVal;
	}

	public boolean isAmIOnFailed() {
		return (getCurrentState() == amIOnFailedState);
	}

	public boolean isAssociated() {
		return wifiStateMachine.isAssociated();
	}

	public boolean isAutoConnecEnabled() {
		return connectionCredentialsHelper.isAutoConnectEnabled();
	}

	public boolean isClientInitiatedConnection() {
		EnumConnectionMode cMode = getConnectMode();
		// OS_CONN, THEMIS_PROBE and UNINITIALIZED are not client initiated.
		return (cMode == EnumConnectionMode.AUTO_CONN ||
				cMode == EnumConnectionMode.USER_CONN);
	}

	public boolean isConnectedToiPassNetwork() {
		WiFiNetwork activeNw = getActiveNetwork();
		// False without an active network.
		return activeNw != null ? activeNw.supportsAuthentication() : false;
	}

	public boolean isIdle() {
		return (getCurrentState() == idleState);
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public boolean isLoggingIn() {
		return (getCurrentState() == loggingInState);
	}

	public boolean isLoggingOut() {
		return (getCurrentState() == loggingOutState);
	}

	public boolean isLoginFailedState() {
		return (getCurrentState() == loginFailedState);
	}

	public boolean isMdsConnected() {
		// Reads mobile data state from MdsUtil, not from this machine's states.
		return (MdsUtil.isMdsConnected(mContext) ? true : false);

	}
	
	public boolean isMdsRoaming() {
		return MdsUtil.isMdsConnected(mContext) && MdsUtil.isMdsRoaming(mContext);
	}
	

	public boolean isOnline() {
		// Wi-Fi counts only in wifiConnectedState, so a walled-garden link is not online.
		return (isMdsConnected() || isWifiConnected());
	}


	public boolean isPreConnectPhase() {
		return this.preConnectPhase;
	}

	public boolean isThemisProbeInProgress() {
		return getCurrentState() == themisProbeState;
	}

	/**
	 * Return true if the WiFi interface is actively being used for connection
	 * activities.
	 *
	 * @return
	 */
	public boolean isWifiActive() {
		// A probe uses the radio but is not counted as active use.
		return !isThemisProbeInProgress() && !wifiStateMachine.isIdle();
	}

	/**
	 * @return true if Wifi connected.
	 */
	public boolean isWifiConnected() {
		return (getCurrentState() == wifiConnectedState);
	}

	public boolean isWifiConnecting() {
		com.sollevel.statemachine.State currentState = getCurrentState();
		// failedState and loginFailedState count as connecting here, while the captcha wait,
		// link-local, service wait, suspended and walled-garden states do not.
		if (currentState == connectingState || currentState == ipWaitState
				|| currentState == authState || currentState == connectedState
				|| currentState == preAuthState
				|| currentState == loggingInState
				|| currentState == failedState
				|| currentState == loginFailedState
				|| currentState == loginSuccessState
                || currentState == qoeCheckState || currentState == preAmIOnState
				|| currentState == captchaState) {
			return true;
		}
		return false;
	}

	public boolean isWifiDisconnecting() {
		com.sollevel.statemachine.State currentState = getCurrentState();
		// Logging out counts as disconnecting, so connectNetwork only queues during a logout.
		return (currentState == disconnectingState || isLoggingOut());
	}

	/**
	 * Return true if the current state is walled garden.
	 *
	 * @return true if walled garden
	 */
	public boolean isWifiRequiresLogin() {
		return (getCurrentState() == walledGardenState);
	}

	public void notifyConnectionSwitch() {
		if (connectionSwitchListener != null) {
			connectionSwitchListener.notifyConnectionSwitch();
		}

	}

	/**
	 * Called by the Authentication core to indicate the result of a connection
	 * attempt.
	 *
	 * @param notification
	 */
	public void onAuthNotification(AuthNotification notification) {
		if (notification != null) {
			// Codes 17100 and 17505 are not forwarded here; handleConnectionFailed delivers them
			// itself. Other codes reach the handler as AUTH_RESULT.
			int result = notification.getResponseCode();
			Logger.i(TAG,"received auth response: ",result);			
			if(17100 == result || 17505 == result) {
				return;
			}
			else {
			Message msg = Message.obtain(mHandler, ConnectionHandler.AUTH_RESULT,
					notification);
			mHandler.sendMessage(msg);
			}
		} else
			Logger.e(TAG, "invalid auth notification");
	}

	@Override
	protected boolean onEvent(StateMachineEvent evt)
	{
		// Dispatches on the exact event class under the manager lock, so a subclass of a listed
		// event matches nothing and returns false; events needing no work return true.
		synchronized (ConnectionManagerSM.this) {
		boolean retVal = false;

		Class<? extends StateMachineEvent> evtClazz = evt.getClass();

		if (evtClazz.equals(ConnectRequestEvent.class)) {
			retVal = handleConnectRequest((ConnectRequestEvent) evt);
		} else if (evtClazz.equals(CancelConnectionEvent.class)) {
			retVal = handleCancelConnection((CancelConnectionEvent) evt);
		} else if (evtClazz.equals(LinkConnectingEvent.class)) {
			retVal = handleLinkConnecting((LinkConnectingEvent) evt);
		} else if (evtClazz.equals(ObtainIPAddrEvent.class)) {
			retVal = true;
		} else if (evtClazz.equals(ConnectionFailedEvent.class)) {
			retVal = handleConnectionFailed((ConnectionFailedEvent) evt);
		} else if (evtClazz.equals(WifiKeyRequiredEvent.class)) {
			retVal = true;
		} else if (evtClazz.equals(WifiKeyInvalidEvent.class)) {
			retVal = true;
		} else if (evtClazz.equals(LinkLocalEvent.class)) {
			retVal = handleLinkLocal((LinkLocalEvent) evt);
		} else if (evtClazz.equals(IPAcquiredEvent.class)) {
			retVal = handleIpAcquired((IPAcquiredEvent) evt);
		} else if (evtClazz.equals(WifiTransportRequestEvent.class)) {
			retVal = handleWifiTransportRequest((WifiTransportRequestEvent) evt);
		} else if (evtClazz.equals(TestAmIOnEvent.class)) {
			retVal = handleTestAmIOn((TestAmIOnEvent) evt);
		} else if (evtClazz.equals(AmIOnFailureEvent.class)) {
			retVal = true;

		} else if (evtClazz.equals(PreAuthEvent.class)) {
			retVal = handlePreAuth((PreAuthEvent) evt);
		} else if (evtClazz.equals(WalledGardenEvent.class)) {
			retVal = handleWalledGarden((WalledGardenEvent) evt);
		} else if (evtClazz.equals(WaitForThemisStatusEvent.class)) {
			retVal = true;
		} else if (evtClazz.equals(PreAmIonEvent.class)) {
			retVal = handlePreAmIon((PreAmIonEvent) evt);
		} else if (evtClazz.equals(LoginEvent.class)) {
			retVal = handleLogin((LoginEvent) evt);
		} else if (evtClazz.equals(LoginSuccessEvent.class)) {
			retVal = handleLoginSuccess((LoginSuccessEvent) evt);
		} else if (evtClazz.equals(QoECheckEvent.class)) {
			retVal = handleQoeCheck((QoECheckEvent) evt);
		} else if (evtClazz.equals(LogoutEvent.class)) {
			retVal = handleLogout((LogoutEvent) evt);
		} else if (evtClazz.equals(LogoutCompleteEvent.class)) {
			retVal = handleLogoutComplete((LogoutCompleteEvent) evt);
		} else if(evtClazz.equals(LinkDisconnectedEvent.class)) {
			retVal = handleLinkDisconnected((WifiLinkEvent) evt);
		} else if(evtClazz.equals(WifiConnectedEvent.class)) {
			retVal = handleWifiConnected((WifiConnectedEvent) evt);
		} else if(evtClazz.equals(WifiDisconnectingEvent.class)) {
			retVal = handleWifiDisconnecting((WifiDisconnectingEvent) evt);
		}

		else if(evtClazz.equals(WifiDisconnectedEvent.class)) {
			retVal = handleWifiDisconnected((WifiDisconnectedEvent) evt);
		}	
		else if(evtClazz.equals(DisconnectRequestEvent.class)) {
			retVal = handleDisconnectRequest((DisconnectRequestEvent) evt);
		}
		else if(evtClazz.equals(MdsConnectedEvent.class))
		{
			retVal = handleMdsConnected((MdsConnectedEvent) evt);
		}
		else if(evtClazz.equals(MdsDisconnectedEvent.class))
		{
			retVal = true;
		}
		
		else if(evtClazz.equals(DisconnectDoneEvent.class))
		{
		
			// Only a Wi-Fi disconnect resets mode and location; an MDS disconnect keeps
			// requestedMode.
			if(evt.getPayload() instanceof DisableNetworkEvent)
			{
				DisableNetworkEvent disEvent = (DisableNetworkEvent) evt.getPayload();
				
				if(disEvent.getNetwork() instanceof WiFiNetwork)
				{
					location = null;
					//Flush Inherited mode and set it to UNINIT
				  requestedMode = EnumConnectionMode.UNINITIALIZED;
				}
			}
			retVal = true;
		}
        else if(evtClazz.equals(StartThemisProbeEvent.class)) {
			retVal = true;
        }		
		else if(evtClazz.equals(LoginFailedEvent.class)){
			retVal = handleLoginFailed((LoginFailedEvent) evt);
		}
		else if(evtClazz.equals(CaptchaLaunchEvent.class))
		{
			retVal = true;
		}
		else if(evtClazz.equals(ServiceWaitEvent.class))
		{
			retVal = handleServiceWait((ServiceWaitEvent) evt);
		}
		else if(evtClazz.equals(NetworkAccessSuspendedEvent.class)){
			retVal = true;
		}
        else if(evtClazz.equals(AbortThemisProbeEvent.class)) {
			retVal = true;
        }

		return retVal;
		}
	}

	@Override
	public void onProvisionCallback(OMProvisionEvent evt) {
		// Only a completed and successful provision does anything; the first one after start or
		// resume also initializes the Wi-Fi state machine.
		ProvisionManager.ProvisionOperationState provState = evt.getOperationState();
		ProvisionManager.ProvisionResult result = evt.getResult();
		boolean persistentWifiScan = evt.isPersistentWifiScan();

		if (isProvisionCompleted(provState, result)) {

			Logger.i(TAG, "on provisioned mIsInitialized" + initialized);
			if (!initialized) {		     
				// The Wi-Fi state machine is set up only here, with the persistent-scan and
				// suspension flags from this callback.
				wifiStateMachine.initialize(mContext, persistentWifiScan, suspended);

                if (!suspended) {
                    wifiReceiver = new LazySsidCache(mContext);
                    connectionSwitchMonitor = new NetLocationHelper(mContext);
                }

				this.initialized = true;
			}

			// Config values are reloaded on every successful provision, not only the first.
			Config config = Config.getInstance(mContext);
			amIOnList = config.getAmIOnList();
			forcedAutoConnectDir = config.hasForceAutoConnectDir();
			iseelAlgorithm = config.getISEELAlgorithm();
			iseelKeyVersion = config.getISEELKeyVersion();
			iseelPublicKey = config.getISEELPublicKey();
			String profileID = config.getProfileID();
			
            registerDS();

            // remove stale entries off the calling thread
            NamedThread namedThread = new NamedThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeiPassEntries();
                    }
                    catch(Exception e) {
                        Logger.e(TAG,"Exception:",e.getMessage());
                    }
                }
            }, "SMC.CleariPassEntries");
            namedThread.start();

            updateScanLock();

            EventManager.getInstance().dispatchEvent(new DefaultEvent(), 4);
		}
	}

    public void onResumeState() {
        // initialized is cleared so the next successful provision runs Wi-Fi initialization again
        // and recreates the helpers released on suspend.
        suspended = false;

        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMIgnoreConnectEvent.class, ignoreConnectReceiver);
        eventCenter.subscribe(OMLoginEvent.class, loginReceiver);
        eventCenter.subscribe(OMAuthenticatorEvent.class, authenticatorReceiver);

        sessionIdManager.registerClientIdReceiver();

        if (wifiStateMachine != null)
            wifiStateMachine.onResumeState();

        initialized = false;
        Logger.d(TAG, "Resumed ConnectionManager");
    }

    public void onSuspendState() {
        // Only the three receivers subscribed conditionally are removed; visibility, connectivity,
        // location and proceed-connect events still arrive.
        suspended = true;

        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(ignoreConnectReceiver);
        eventCenter.unsubscribe(loginReceiver);
        eventCenter.unsubscribe(authenticatorReceiver);

        // An IllegalStateException from unregistering is logged and does not stop the rest of the
        // suspension.
        try {
            sessionIdManager.unregisterClientIdReceiver();
        } catch(IllegalStateException e){
            Logger.e(TAG, e.getMessage());
        }

        setPreConnectPhase(false);

        if (connectionSwitchMonitor != null) {
            connectionSwitchMonitor.unregisterEvents();
            connectionSwitchMonitor = null;
        }

        if (wifiReceiver != null) {
            wifiReceiver.unregisterReceiver();
            wifiReceiver = null;
        }
        if (wifiStateMachine != null)
            wifiStateMachine.onSuspendState();

        Logger.d(TAG, "Suspended ConnectionManager");
    }

	@Override
	public void onWifiNotification(WifiLinkEvent evt) {
		// The event is handed to the handler so handleWifiLinkEvent runs on the handler looper,
		// not the notifier's thread.
		synchronized (ConnectionManagerSM.this) {
			Message msg = Message.obtain(mHandler, ConnectionHandler.WIFI_CONN_REQUEST, evt);
			mHandler.sendMessage(msg);
		}
	}

	public final void printNetworkProperties(EnumConnectionStatus status, WiFiNetwork network) {
		// A null network is logged as an error instead of printed.
		if (network == null) {
			Logger.e(TAG, "cannot print network properties - network instance is null");
		} else {
			Logger.i(TAG, String.format("state: %s network properties: %s instance=%x",
                    status, network.toString(), network.hashCode()));
		}
	}

	public void registerConnectionSwitchHandler(ConnectionSwitchListener listener) {
		connectionSwitchListener = listener;
	}

	public void registerDS() {
		// When not registered, registration runs on a new thread with the valid client id; a
		// failure to create or start the thread is logged only.
		if (!checkDsRegistration()) {
			try
			{
			NamedThread iPassThread = new NamedThread(new Runnable()
			{
				@Override
				public void run()
				{

					DSRegistrar _DSRegistrar = new
                            DSRegistrar(mContext);
                         _DSRegistrar.register(ApplicationPrefs.getInstance(mContext).getValidClientId());
				}
			});
			iPassThread.start();
			}
			catch(Exception exception)
			{
				Logger.e(TAG, "Failed to create iPassThread", exception.getMessage());
			}
			
		}
        }

	/**
	 * Register an event handler
	 * @param qoeHandler
	 */
	public void registerQoEHandler(QoEHandler qoeHandler) {
		this.qoeHandler = qoeHandler;
	}

	/**
	 * Whether the configuration may be removed from the configured wifi networks list 
	 * @param candidateNetwork
	 * @return
	 */
	public boolean removeNetworkConfigAllowed(WiFiNetwork candidateNetwork) {
		
		//Setting this rule on the basis of Hidden and open network
		IpassNwRecord poiLatestSettings = candidateNetwork.nwRecord;
		
		// Removal needs a visible network (no record, or a record marked broadcast) with a
		// non-empty SSID that either asks for config removal or has no security; e.g. an open
		// visible network is allowed, a hidden one is not.
		boolean isHiddenAvailable = poiLatestSettings != null ?
				!poiLatestSettings.getBroadcast() : false;
				
		boolean isNetworkWasAddedByOS =	
				!StringUtils.isNullOrEmpty(candidateNetwork.ssid)
				&& (candidateNetwork.removeConfig() || 
				!candidateNetwork.hasSecurity());
		
		boolean removeConfigAllowed = !isHiddenAvailable
				&& isNetworkWasAddedByOS;

        if (removeConfigAllowed) {
            Logger.i(TAG, "removeNetworkConfigAllowed returns true");
        }

		return removeConfigAllowed;
    }

   // clean up device stored iPass entries for stale networks from device
	public void removeiPassEntries() {
		// Runs on a background thread from onProvisionCallback and deletes only open configs whose
		// first stored record comes from the directory.
		List<WifiConfiguration> ssidList = wifiStateMachine.getConfiguredAccessPts();
		IpassNwListStore listStore = IpassNwListStore.getInstance(mContext);
		// The active SSID is looked up only when the Wi-Fi state machine reports connected or
		// connecting.
		String activeSsid = wifiStateMachine.isConnectedOrConnecting()
				? wifiStateMachine.getConnectionInfo().getSSID() : "";
		if (ssidList != null) {
			Logger.i(TAG,"removing stale Wifi network entries");
			for (WifiConfiguration wc : ssidList) {
               if (wc == null) {
                   Logger.i(TAG,"No valid Wifi configuration found");
                   // A null entry ends the whole pass, so entries after it are not checked.
                   return;
               }
				String sec = wifiStateMachine.getWifiConfigurationSecurity(wc);
				if (sec.equals("Open")) {
					ArrayList<IpassNwRecord> nwRecords = listStore.getNetworkRecord(
							WiFiNetwork.stripSsidQuotes(wc.SSID), sec);
					if (nwRecords != null) {
						IpassNwRecord nwRecord = nwRecords.get(0);
						if (nwRecord.getSource() == IpassNwRecord.Source.DIRECTORY) {
							// don't delete currently active network even if it
							// is marked as stale as we need the nwrecord to get a new profile.
							if (!nwRecord.getSsid().equals(activeSsid)) {
								Logger.i(TAG,
										String.format("flushing : %s (%d)", wc.SSID, wc.networkId));
								wifiStateMachine.delete(wc,false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Retry the current connection by posting a new AmIOn check.
	 *
	 * @param connectionMode
	 */
	public boolean retryConnection(EnumConnectionMode connectionMode) {
        // Checks the state only and then runs retryActiveConnection; the network flags checked by
        // canRetryConnection are not consulted.
        if (isAmIOnFailed() || isWifiRequiresLogin() || isLoginFailedState()
                || isAssociated() || (isThemisProbeState() && DozeUtil.isInteractive(mContext))) {
			return retryActiveConnection(connectionMode);
		} else
		{
			Logger.e(TAG,"Cannot retry connection in " + getCurrentState());
			return false;
		}
	}

	public void saveNetwork(WiFiNetwork network) {
            boolean networkAdded = false;
			// A network that already has a configuration for its SSID and security is not saved
			// again; saving uses non-802.1X credentials.
			if(findWifiConfiguration(network.getSSID(), network.getSecurity()) == null)
			{
                Credentials creds = connectionCredentialsHelper.getCredentials(false);
                networkAdded = wifiStateMachine.saveNetwork(network, creds);
			}
			Logger.i(TAG, String.format("NB %s event, saved = %b", network.getSSID(), networkAdded));
		}
		

	public void switchNetwork(Action uiAction) {
		// Without a payload, no AUTO_DISCONNECT status is broadcast.
		switchNetwork(uiAction, null);
	}
	
	/**
	 * Carries the network and mode through handler messages for the pre-connect and
	 * proceed-connect steps.
	 */
	private class ConnectRequest {
		private WiFiNetwork network;
		private EnumConnectionMode mode;

		ConnectRequest(WiFiNetwork network, EnumConnectionMode mode) {
			this.network = network;
			this.mode = mode;
		}
	}

	/**
	 * Switch the current network: the action is recorded and the active
	 * network is disconnected.
	 * @param uiAction
	 * @param additionalPayload if not null, an auto disconnect status is broadcast with it
	 */
	public void switchNetwork(Action uiAction, Object additionalPayload) {
		// Unlike disconnect(Action, ...), this always posts a direct disconnect request, with no
		// logout or cancel step, after recording the start time and the action.
		synchronized (ConnectionManagerSM.this) {
			Logger.i(TAG, "switchNetwork called with ", uiAction.toString());
			WiFiNetwork currentNetwork = getActiveNetwork();
			if (currentNetwork == null) {
				Logger.e(TAG, "no active network to disconnect");
				return;
			}
			if (additionalPayload != null) {
				broadcastConnectionStatus(EnumConnectionStatus.AUTO_DISCONNECT,
					currentNetwork, additionalPayload);
		}
			connectionAccumulatorHelper.setDisconnectStartTime();
			recordConnectionEvent(currentNetwork, uiAction, additionalPayload);
			disconnect(currentNetwork);
		}
		}
		
	/**
	 * Test connectivity of the network by issuing an AMION request
	 */
	public void testConnectivity() {
		// Checks only in connected, walled-garden or login-failed states; the result arrives in
		// AmIOnCallback.
		boolean connectivityCheckNeeded = isWifiConnected() ||
				isWifiRequiresLogin() || isLoginFailedState();

		if (connectivityCheckNeeded) {
			TestAmIOn testAmIOn = new TestAmIOn();
			testAmIOn.registerCallback(new AmIOnCallback());
			testAmIOn.testConnection(mContext, 1);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("### ConnectionMgr\n");	
		builder.append("mConnectingNetwork=").append(mConnectingNetwork);
		builder.append("\nAccessType=").append(mConnectingNetwork.getAccessType());
		builder.append("\nmNaiString= ").append('\n');
		builder.append(wifiStateMachine != null ? wifiStateMachine.toString():"mWiFiManager==null\n");

		return builder.toString();
	}
	
	public void updateConnectingNetwork(WiFiNetwork network) {
		mConnectingNetwork = network;
	}

	public boolean updateNetworkKey(WiFiNetwork network) {
        Logger.i(TAG, "updateNetworkKey for network: " + network.ssid);
        return wifiStateMachine.updateKey(network);
	}
	
	public String updateSessionId(AuthRecord authRecord) {
        // Refreshing goes through sessionIdManager with the given auth record.
        return sessionIdManager.refreshSessionId(mContext, authRecord);
	}

	/**
	 * Listener for connection switches.
	 */
	public interface ConnectionSwitchListener {
		/**
		 * Called when a connection switch occurs.
		 */
		public void notifyConnectionSwitch();
	}

	/**
	 * QoE status check.
	 */
	public enum EnumQoESCheckStatusCode {
		/**
		 * Returned when no QoE handler is registered.
		 */
		NONE,
		ABOVE_THRESHOLD,
		ABOVE_CELLULAR,
		LESS_THAN_THRESHOLD,
		LESS_THAN_CELLULAR
	}

	/**
	 * QoE check handler.
	 */
	public interface QoEHandler {
		/*
		 * Check the current Wifi connection QoE result against the expected values.
		 * 
		 * @param speedTest result of ongoing Wifi speed test
		 * 
		 * @return the QoE check status
		 */
		public EnumQoESCheckStatusCode checkQoEofConnection(
				SMCSpeedTestStats speedTest);
		public EnumQoESCheckStatusCode checkQoEofConnection(
			PingResult pingResult);
		public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode();
	}

	private class AuthenticatorReceiver extends OMEventReceiver<OMAuthenticatorEvent> {		
		@Override
		public void onEvent(OMAuthenticatorEvent evt) {
			AuthNotification notification = evt.getAuthNotification();
			// Only GIS notifications are forwarded, and none while a probe is in progress.
			if (!isThemisProbeInProgress() && notification instanceof GisAuthNotification) {
				onAuthNotification(notification);
			}
		}
	}

	private class ConnectivityReceiver extends OMEventReceiver<OMConnectivityEvent> {

		/*
		 * Handles connectivity events from the OS.
		 */
		@Override
		public void onEvent(OMConnectivityEvent evt) {
			// Only OS-sourced events are handled; a connected mobile network posts an MDS
			// connection, and every other event, including mobile disconnects and Wi-Fi changes,
			// goes to handleNetworkTypeChange.
			if ((evt != null) && (evt.getSource() == OMConnectivityEvent.EventSource.OS)) {
				Logger.i(TAG, "received OS connectivity change event");

				String snEvtNwType = evt.getNetworkType();
				EnumConnectionState connState = evt.getConnectionState();

				if (isConnectedState(connState) && NetworkUtil.isMobileType(snEvtNwType)) {
					handleMdsConnection(snEvtNwType);
				} else {
					handleNetworkTypeChange(snEvtNwType);
				}
			}
		}
	}

	private class VisibilityReceiver extends OMEventReceiver<AppVisibilityEvent> {
		/**
		 * The first foreground event counts as a change because wasInForeground starts false.
		 */
		boolean wasInForeground = false;
		long backgroundTime = 0L;

		// re-checks connectivity when the app returns to foreground after at least 10 seconds
		@Override
		public void onEvent(AppVisibilityEvent evt) {
			boolean inForeground = evt.isInForeground();
			Logger.i(TAG, String.format("Current:%s Previous:%s", inForeground ? "foreground" : "background",
					!wasInForeground ? "background" : "foreground"));
			// Only foreground/background changes count; repeated events of the same kind are
			// ignored.
			if (wasInForeground == inForeground) {
				return;
			}
			wasInForeground = inForeground;
			long now = SystemClock.elapsedRealtime();
			if (inForeground) {
				long lastBackgroundTime = backgroundTime;
				backgroundTime = 0L;
				// For example, background at 100000 ms and foreground at 115000 ms gives 15000, so
				// connectivity is tested; foreground at 105000 ms does not.
				if (now - lastBackgroundTime >= 10000L) {
					testConnectivity();
				}
			} else {
				backgroundTime = now;
			}
		}
	}

	/**
	 * Event receiver that receives events from the event manager and translates them into SM
	 * related events.
	 * 
	 */
	private class IgnoreConnectReceiver extends OMEventReceiver<OMIgnoreConnectEvent> {
		@Override
		public void onEvent(OMIgnoreConnectEvent evt) {			
			// The lock here is the receiver itself, not the manager. A pending pre-connect is
			// dropped by clearing the flag, a login in progress is cancelled, and any other state
			// ignores the event.
			synchronized (this) {
				WiFiNetwork network = evt.getNetwork();
				if (isPreConnectPhase()) {
					Logger.i(TAG, "ignoring connect request for network: " + network.ssid);
					setPreConnectPhase(false);
				} else if (isLoggingIn()) {
					Logger.i(TAG, "ignoring login request for network: " + network.ssid);
					connectionAttemptRejected();					
				}
			}
		}
	}

	private class LocationReceiver extends OMEventReceiver<OMLocationEvent> {
        @Override
        public void onEvent(OMLocationEvent evt) {
            try {
                if (evt != null) {
					String lat = evt.getLat();
					String lng = evt.getLong();
					if (!StringUtils.isNullOrEmpty(lat)
							&& !StringUtils.isNullOrEmpty(lng)) {
						// The location is built with an empty provider name; a malformed
						// coordinate throws, is caught below and leaves the previous location in
						// place.
						location = new Location("");
						location.setLatitude(Double.parseDouble(evt.getLat().trim()));
						location.setLongitude(Double.parseDouble(evt.getLong().trim()));
						location.setTime(evt.getLastLocationTime());
					} else {
						Logger.e(TAG,"Invalid location! Latlng null.");
                    }
                } else {
                    Logger.e(TAG,"Event null!!!");
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }

    }
	/**
	 * Event receiver that receives events from the event manager and translates them into SM
	 * related events.
	 * 
	 */
	private class LoginReceiver extends OMEventReceiver<OMLoginEvent> {
		@Override
		public void onEvent(OMLoginEvent evt) {			
			synchronized (this) {
				// Handled under the receiver's own lock, which does not block the manager.
				handleOmLogin(evt);
			}
		}
	}
	private class ProceedConnectReceiver extends OMEventReceiver<OMProceedConnectEvent> {
		@Override
		public void onEvent(OMProceedConnectEvent evt) {
			synchronized (this) {
				// Passes the request to the handler so connectNetwork runs on the handler looper.
				Message msg = Message.obtain(mHandler, ConnectionHandler.PROCEED_CONNECT_REQUEST,
						new ConnectRequest(evt.getWifiNetwork(), evt.getConnectionMode()));
				mHandler.sendMessage(msg);
			}
		}
	}

	private class AmIOnCallback implements TestAmIOn.TestAmIOnCallback {
		@Override
		public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int statusCode) {
			// The state and mode are read once under the manager lock, so later steps work from
			// the same snapshot.
			synchronized (ConnectionManagerSM.this) {
				com.sollevel.statemachine.State currentState = getCurrentState();
				EnumConnectionMode connectMode = getConnectMode();
				if (status == TestAmIOn.INTERNET_STATUS.CONNECTED) {
					Logger.i(TAG, "Random internet connectivity result: CONNECTED");
					evaluate(true);
					WiFiNetwork activeNetwork = getActiveNetwork();
					// A passed check in walled garden, login failure or AmIOn failure starts a
					// retry in the current mode; in the connected state it only reports the pass.
					if (currentState == walledGardenState || currentState == loginFailedState
							|| currentState == amIOnFailedState) {
						retryConnection(getConnectMode());
					} else if (currentState == wifiConnectedState) {
						broadcastConnectionStatus(EnumConnectionStatus.CONNECTIVITY_CHECK_PASSED, activeNetwork,
								null);
					}
				} else {
					WiFiNetwork activeNetwork = getActiveNetwork();
					// A failed check on a connected, auto-connect-enabled, recognized network
					// without a session timeout closes any open-access session record and retries
					// as AUTO_CONN.
					if (isWifiConnected() && isAutoConnecEnabled()
							&& activeNetwork != null && activeNetwork.isIpassIdentifiedNetwork()
							&& !SessionLimitController.getInstance(mContext).isTimeoutEnabled()) {
						Logger.i(TAG, "Retry connection because logout or don't have internet connectivity anymore");
						if (OaaUtils.isOpenAccess(activeNetwork.getCurrentAuthRecord())) {
							OpenAccessAuthenticator.getInstance(mContext)
									.collectSessionStopRecord(activeNetwork, getCurrentSessionId(), true);
						}
						retryActiveConnection(EnumConnectionMode.AUTO_CONN);
					} else if (!isWifiConnecting()) {
						Logger.i(TAG, "Internet connectivity check failed, will fall to associated state");
						evaluate(false);
						WalledGardenEvent smEvt = new WalledGardenEvent(true, connectMode, activeNetwork);
						smEvt.setBehindCaptivePortal(isBehindCaptivePortal(status));
						smEvt.setAccumulator(connectionAccumulatorHelper.getActiveAccumulator());
						postEvent(smEvt);
					} else {
						Logger.d(TAG,
								"Ignoring AmIOn callback because connection process is underway. CurrentState = ",
								currentState);
					}
				}
			}
		}
	}
	
	/**
	 * Runs the manager's queued work on one looper; the constants are the message codes sent by
	 * this class.
	 */
	private class ConnectionHandler extends Handler {
		/** Pre-connect request for a network */
		static final int PRECONNECT_REQUEST = 5;
		/** Request to proceed with a connection after pre-connect */
		static final int PROCEED_CONNECT_REQUEST = 6;
		/** Authentication result notification */ 
		static final int AUTH_RESULT = 7;
		/** Link event from the WiFi state machine */
		static final int WIFI_CONN_REQUEST = 4;

		ConnectionHandler (Looper loop) {
            super(loop);
        }

        /*
		 * Launches a URI - used for Gateway auth, etc.
		 * @param autRedirURI
		 */
		private void launchUri(Uri autRedirURI)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, autRedirURI); 	
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that
			// is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

		private void handleAuthResult(AuthNotification authResult)
		{
			if (authResult == null)
			{
				Logger.e(TAG,"error processing auth result");
			}

			// Only GIS notifications are processed; other types are ignored.
			if (authResult instanceof GisAuthNotification)			{
				handleGisAuthNotification((GisAuthNotification) authResult);
			}
		}		

		/**
		 * Launches the gateway redirect url or the local content url
		 * of the active network.
		 */
		
		private void handleGisAuthSuccess(GisAuthNotification gisAuthResult) {

			// Launches the gateway-returned redirect URL when the record's flag is set, otherwise
			// the record's local content URL; any missing network, record, result or valid http(s)
			// URL ends without launching.
			WiFiNetwork currentNW = getActiveNetwork();

			if (currentNW == null) {
				Logger.e(TAG, "no active network to doPostGisSuccessTasks");
				return;
			}

			IpassNwRecord nwRecord = currentNW.nwRecord;

			if (nwRecord == null) {
				Logger.e(TAG, "network record is null");
				return;
			}

			Uri gatewayUri = null;
			if (nwRecord.getGatewayReturnedURLFlag()) {
				if (gisAuthResult == null) {
					Logger.e(TAG, "no auth result");
					return;
				}

				String redirectUrl = gisAuthResult.getRedirectionUrl();
				if (StringUtils.isNullOrEmpty(redirectUrl) || !isValidHttpUrl(redirectUrl)) {
					Logger.i(TAG, "invalid/missing gateway redirect url");
					return;
				}

				Logger.i(TAG, "redirection url is ", redirectUrl);
				gatewayUri = Uri.parse(redirectUrl);
				if (gatewayUri == null) {
					Logger.i(TAG, "gateway URI is null");
					return;
				}
			} else {
				String aLocalHttpURL = currentNW.nwRecord.getLocalContentURL();
				if (StringUtils.isNullOrEmpty(aLocalHttpURL) || !isValidHttpUrl(aLocalHttpURL)) {
					Logger.i(TAG, "invalid/missing local content url");
					return;
				}
				Logger.i(TAG, " redirection url is set to  " + aLocalHttpURL);
				gatewayUri = Uri.parse(aLocalHttpURL);
				if (gatewayUri == null) {
					Logger.i(TAG, "local content uri is null");
					return;
				}
			}

			launchUri(gatewayUri);
		}

		private boolean isValidHttpUrl(String urlStr) {
			// Only http and https pass; a string java.net.URL cannot parse, such as one with an
			// unknown protocol, returns false through the caught exception.
			try {
				URL url = new URL(urlStr);
				String protocol = url.getProtocol();
				if (protocol == null) {
					Logger.e(TAG,"no protocol");
					return false;
				}
				if (!"http".equals(protocol) && !"https".equals(protocol)) {
					return false;
				}

			} catch (MalformedURLException e) {
				Logger.e(TAG, "invalid url exception: ", e.getMessage());
				return false;
			}

			return true;
		}

		private void handleGisAuthNotification(GisAuthNotification gisAuth){
			if (gisAuth == null) {
				Logger.e(TAG, "error in gis auth result");
				return;
			} 
			int resultCode = gisAuth.getResponseCode();

			// Codes 14407 and 17050 launch the post-auth URL, 20003 is only logged, and any other
			// code does nothing.
			switch (resultCode) {
			case 14407:
			case 17050:
				handleGisAuthSuccess(gisAuth);
				break;
			case 20003:
				Logger.i(TAG, "onGisAuthNotification ", Integer.valueOf(resultCode));
				break;
			default:
				break;
			}
		}

		@Override
		public void handleMessage(Message msg) {			
			switch(msg.what) {
			case AUTH_RESULT:
				handleAuthResult ((AuthNotification) msg.obj);
				break;
				
			// Reached only after the pre-connect broadcast gets a proceed event; connectNetwork
			// decides whether to connect now or queue.
			case PROCEED_CONNECT_REQUEST:
				Logger.i(TAG, "received proceed connect request msg");
				ConnectRequest pendingReq = (ConnectRequest) msg.obj;
				WiFiNetwork network = pendingReq.network;
				EnumConnectionMode cMode = pendingReq.mode;					
				connectNetwork(cMode, network);
				break;

			case PRECONNECT_REQUEST:
				Logger.i(TAG, "received pre-connect connect request msg");
				ConnectRequest connectReq = (ConnectRequest) msg.obj;
				WiFiNetwork iNetwork = connectReq.network;
				EnumConnectionMode itialConnMode = connectReq.mode;
				if(iNetwork != null && iNetwork.ssidDefined())
				{
					// The credentials provider is replaced before the broadcast, so the later
					// startConnection uses this network's credentials.
					if (iNetwork.getSMCCredential() != null) {
						connectionCredentialsHelper = new CredentialsProvider(mContext, iNetwork.getSMCCredential());
					} else {
						connectionCredentialsHelper = new CredentialsProvider(mContext);
					}
					Logger.i(TAG, "initiating preconnect request for: ",iNetwork.ssid);

                    // The flag stays set until the connection starts or an ignore event clears it.
                    setPreConnectPhase(true);
                    OMPreConnectEvent evt = new OMPreConnectEvent(iNetwork, itialConnMode);
                    EventCenter.getInstance().broadcast(evt);
				}
				else
				{
					Logger.i(TAG, "not initiating preconnect request as SSID is empty");
				}
				break;

			case WIFI_CONN_REQUEST:			
				handleWifiLinkEvent((WifiLinkEvent) msg.obj);
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Records that the next connection may get a POI geofence and which SSID was lost; both values
	 * are fixed at creation.
	 */
	private class PoiMark {
		private final boolean markForPoi;
		private final String ssid;

		private PoiMark(boolean markForPoi, String ssid) {
			this.markForPoi = markForPoi;
			this.ssid = ssid;
		}

		public String getSsid() {
			return ssid;
		}

		public boolean shouldMarkConnectionForPoi() {
			return markForPoi;
		}
	}

	/**
	 * Runs once on the Timer thread one minute after scheduling; clearing active lets
	 * startPoiTimer schedule a new task.
	 */
	private class PoiResetTask extends TimerTask {

		private boolean active = true;
		
		private boolean isPoiMarkActive()
		{
			return active;
		}

		@Override
		public void run() {
			Logger.i(TAG, "Reset Wifi POI mark flag");
			poiMark = null;
			active = false;
		}

	}
}
