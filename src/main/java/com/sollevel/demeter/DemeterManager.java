package com.sollevel.demeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileProvider;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.vpn.data.VpnInfo;
import com.sollevel.conn.Connection;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.status.InheritSourceCodes;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.util.inflight.AirlineFlightInfo;
import com.sollevel.conn.util.inflight.FlightInfo;
import com.sollevel.conn.util.inflight.UnitedFlightInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DsPrefs;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.PreferenceProfile;
import com.sollevel.demeter.RecordContextBuilder.ActiveSession;
import com.sollevel.demeter.RecordContextBuilder.ActiveSession.ActiveStartState;
import com.sollevel.demeter.RecordContextBuilder.ActiveSession.AmIOnState;
import com.sollevel.demeter.RecordContextBuilder.ActiveSession.AssociationState;
import com.sollevel.demeter.RecordContextBuilder.ActiveSession.AuthState;
import com.sollevel.demeter.RecordContextBuilder.LocationFix;
import com.sollevel.demeter.RecordContextBuilder.TunnelSummary;
import com.sollevel.demeter.records.AccessPointRecord;
import com.sollevel.demeter.records.ActivityRecord;
import com.sollevel.demeter.records.ActivityRecognitionRecord;
import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.DeviceRecord;
import com.sollevel.demeter.records.FlightInfoRecord;
import com.sollevel.demeter.records.AirlineFlightInfoRecord;
import com.sollevel.demeter.records.FlightRecord;
import com.sollevel.demeter.records.GeoRecord;
import com.sollevel.demeter.records.HeartBeatRecord;
import com.sollevel.demeter.records.InActiveRecord;
import com.sollevel.demeter.records.NetworkListRecord;
import com.sollevel.demeter.records.NetworkRecord;
import com.sollevel.demeter.records.Record;
import com.sollevel.demeter.records.RecordFactory;
import com.sollevel.demeter.records.ScanRecord;
import com.sollevel.demeter.records.SessionRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.events.UserRatingEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.update.ProvisionManager.ProvisionOperationState;
import com.sollevel.update.ProvisionManager.ProvisionResult;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.DetectedActivity;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.NumberParser;
import com.sollevel.util.StringUtils;

import accumulator.CompositeAccumulator;
import app.event.EventCenter;
import app.permission.PermissionManager;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Demeter Manager builds the Demeter records (session, active, inactive, heartbeat) and stores them for upload.
 * 
 */
public class DemeterManager extends EventHandlerThread
{
	private static final String	TAG	= "DemeterManager";

	/**
	 * Status codes compared in the CONNECTED case with the code read from the accumulator; each is
	 * 11000 plus an offset rendered as a decimal string, so 11000+3407 becomes "14407", and these
	 * first four all mark an AmIOn connection type of "inherited".
	 */
	private static String		inheritedStatusCodeA	= Integer.toString(11000+3407);
	private static String		inheritedStatusCodeB	= Integer.toString(11000+6408);
	private static String		inheritedStatusCodeC	= Integer.toString(11000+7408);
	private static String		inheritedStatusCodeD	= Integer.toString(11000+7052);
        /**
         * Status code that sets the AmIOn connection type to "personal"; the sum is "23000".
         */
        private static String           personalStatusCode	     = Integer.toString(11000+12000);
        /**
         * Status code that sets the AmIOn connection type to "8021x"; the sum is "21050".
         */
        private static String		eightZeroOneXStatusCode	= Integer.toString(11000+10050);
    
    /**
     * Record type names passed both to Record.toEncoded and to createRecordFile, so the encoded
     * body and the stored file carry the same type.
     */
    public static String activeRecordType = "active";
    public static String inactiveRecordType = "inactive";
    public static String sessionRecordType = "session";
    public static String heartbeatRecordType = "hb";

	/**
	 * Set on the first getInstance call and returned by every later call.
	 */
	private static DemeterManager instance;
	/**
	 * Pending Wi-Fi rating from UserRatingListener; releaseHandler copies its value into the saved
	 * session snapshot, and createDisconnectRecord consumes and clears it so it reaches one
	 * session only.
	 */
	private RatingState currentRating;

	/**
	 * Android Location created in initialize; buildGeoRecord copies each fix's latitude and
	 * longitude into it through setLastKnownLocation.
	 */
	private Location lastKnownLocation;

	// demeter
	private List<ScanRecord> scanRecords = new ArrayList<ScanRecord>();
	/**
	 * Hop-on access point records added by addHopOnAccessPoints and drained into the next
	 * disconnect record.
	 */
	private List<AccessPointRecord> apRecords = new ArrayList<AccessPointRecord>();
	/**
	 * Speed tests finished since the last record; drained into an active, disconnect or inactive
	 * record, or moved to prefs by onSpeedTestEvent while only mobile data is up.
	 */
	private List<SpeedRecord> speedRecords;
	/**
	 * Cached device record attached to most records; rebuilt in initialize, after a successful
	 * provisioning, a locale or preference profile change, and by updateDeviceRecord.
	 */
	private DeviceRecord deviceRecord;
	private DeviceRecord.DeviceRecordBuilder deviceRecordBuilder;
	private FlightInfoRecord.FlightInfoRecordBuilder flightRecordBuilder;
	/**
	 * State of the active record for the current Wi-Fi connection; startWifiConnection replaces
	 * it, and the start, association, auth and AmIOn builders are inner instances created from it.
	 */
	private ActiveSession sessionBuilder;
	private ActiveStartState connectionDetailBuilder;
	private AssociationState associationBuilder;
	/**
	 * Null between connections once CONNECTED or DISCONNECTED has cleared it, until
	 * startWifiConnection, LOGIN_FAILED, a state-2 disconnect or createMissingAuthRecordBuilder
	 * creates a new one; CONNECTED turns a result of -1 into 1 and the disconnect paths turn it
	 * into 0.
	 */
	private AuthState authRecordBuilder;
	private AmIOnState amIOnBuilder;
	private TunnelSummary vpnBuilder;
	/**
	 * Latest scan list from perceptron events; addCachedScanRecord turns it into one ScanRecord
	 * and clears it.
	 */
	private List<WiFiNetwork> cachedWifiNetworks;

	private Context context;
	private NamedThread uploadThread;
	private ProvisionReceiver provisionReceiver;
	private DemeterUploader uploadManager;
	private DemeterRecorder emailSender;
	private SessionRecord.Builder usageRecordBuilder;
	/**
	 * Wi-Fi and cellular traffic counters shared by all usage snapshots; getSessionUsageInstance
	 * hands out this same object.
	 */
	private final CombinedTrafficCounter sessionUsageCounter;
	/**
	 * Replaced by LocationListener on the caller's thread; stays null until the first fix, and
	 * while null buildGeoRecord returns null, so records then carry no geo data.
	 */
	private LocationFix lastLocation;
	// 2: on wifi, 14: idle, 30: wifi session record open
	private int connectionState;
	/**
	 * True while mobile data is connected; together with connectionState 14 it makes
	 * onSpeedTestEvent move new speed tests to prefs, and stopWifiUsage saves cellular usage
	 * before Wi-Fi recording starts.
	 */
	private boolean mdsConnected;
	/**
	 * Wall-clock millis of the last cellular usage collection; 0 means never, which makes
	 * createHandler return true.
	 */
	private long lastUsageTime;
	private String packageName;
	private String appLabel;
	private String appVersion;
        private ActivityRecognitionRecord.ActivityRecognitionRecordBuilder activityRecord;
        /**
         * Updated by PowerConnectionReceiver; on API 21 and later sendHeartbeatRecord overwrites
         * batteryLevel with the BatteryManager capacity before each heartbeat.
         */
        private boolean pluggedIn;
        private int batteryLevel;
        /**
         * Only set on API levels below 21, where scheduleHeartbeat uses an alarm;
         * cancelHeartBeatJob cancels heartbeatIntent through it.
         */
        private AlarmManager alarmManager;
        private PendingIntent heartbeatIntent;
        private MobileRecordHelper mobileRecordProvider;
        /**
         * Latest activity recognition snapshot added to scan records; null until the first
         * OMActivityUpdateEvent.
         */
        private ActivityRecognitionRecord activityRecordHolder;
        
	/**
	 * Builds fresh session builders, samples Wi-Fi to pick state 2 or 14, reads the package label
	 * and version, creates the traffic counter and starts the event thread. Recorder, uploader,
	 * device record builder and mobile record helper stay null until initialize runs.
	 */
	private DemeterManager(Context context)
	{
		super(TAG);

		sessionBuilder = new ActiveSession();
		// The sub-builders are inner classes of ActiveSession, so each belongs to this
		// sessionBuilder instance and is replaced along with it in startWifiConnection.
		connectionDetailBuilder = sessionBuilder.new ActiveStartState();
		associationBuilder = sessionBuilder.new AssociationState();
		amIOnBuilder = sessionBuilder.new AmIOnState();
		vpnBuilder = new TunnelSummary();
		cachedWifiNetworks = new ArrayList<WiFiNetwork>();
		connectionState = -1;
		mdsConnected = false;
		speedRecords = new ArrayList<SpeedRecord>();
		lastUsageTime = 0;
		pluggedIn= false;
                batteryLevel= 0;
                alarmManager= null;
                heartbeatIntent= null;

		this.context = context;

		// determine if ap is connected
		WifiUtil util = WifiUtil.getsInstance(context);
		// Starting already on Wi-Fi means no LINK_CONNECTING will be seen for this link, so
		// authRecordBuilder stays null until createMissingAuthRecordBuilder or startWifiConnection
		// creates it.
		if (util.isConnected())
		{
			connectionState = 2;
		}
		else
		{
			connectionState = 14;
		}

		packageName = context.getPackageName();

		// get app label and version
		appLabel = CoreUtil.getProductName(this.context);
		// These values from CoreUtil remain if the package lookup below throws; when it succeeds,
		// versionName and the package manager label replace them, with "unknown" for a null
		// ApplicationInfo.
		appVersion = CoreUtil.getProductVersion(this.context);

		PackageManager packageManager = context.getPackageManager();
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			appVersion = packageInfo.versionName;

			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			appLabel = (applicationInfo != null) ? (String) packageManager.getApplicationLabel(applicationInfo) : "unknown";
		}
		catch (PackageManager.NameNotFoundException nameNotFoundEx)
		{
			Logger.e(TAG, "NameNotFoundException", nameNotFoundEx.getMessage());
		}

		// Created before the thread starts, so every queued event finds the counter in place.
		sessionUsageCounter = new CombinedTrafficCounter(this.context);

		// start dispatching events from queue
		super.start();
	}

	/**
	 * Rating holder; ssid and bssid are set only for Wi-Fi ratings, and a non-Wi-Fi rating is
	 * moved into prefs at once and never stays in currentRating.
	 */
	private class RatingState
	{
		private int rating = -1;
		private EnumOMNetworkType networkType;
		private String ssid;
		private String bssid;

		RatingState(EnumOMNetworkType networkType, int rating)
		{
			this.networkType = networkType;
			this.rating = rating;
		}
	}

	/**
	 * Refreshes the open session record saved in prefs with the current time, speed tests, scans,
	 * Wi-Fi usage, rating, device and geo data; onUsageCounterEvent calls it every tick while
	 * connectionState is 30, so createSessionRecordOnStart can later load a recent snapshot. It
	 * passes the live lists and clears none of them, and it does not consume currentRating, so
	 * everything is still there for the final disconnect record.
	 */
	private void releaseHandler()
	{

		// No session builder means no open session, so there is nothing to refresh.
		if (usageRecordBuilder == null)
		{
			return;
		}

		long currentTimestamp = System.currentTimeMillis();
		// clear the queue when disconnected from a Network
		usageRecordBuilder.addEndTimeStamp(currentTimestamp);
		// Lists go in as they are and stay filled; only createDisconnectRecord and
		// createActiveRecord clear them.
		usageRecordBuilder.addSpeedRecords(speedRecords);

		// add scan to usage record
		usageRecordBuilder.addScanRecords(scanRecords);

		usageRecordBuilder.addWiFiUsageRecord(RecordContextBuilder.buildWifiSessionRecord(sessionUsageCounter));
		usageRecordBuilder.addEndTimeStamp(currentTimestamp);

		// if there is a current rating event, include it in the usage record
		if (currentRating != null)
		{
			usageRecordBuilder.addRating(currentRating.rating);
		}

		// add device record
		usageRecordBuilder.addDeviceRecord(deviceRecord);

		usageRecordBuilder.addGeoRecord(buildGeoRecord());

		SessionRecord record = usageRecordBuilder.build();
		if (record != null)
		{
			DemeterPrefs.saveSessionRecord(context, record);
		}

	}

	/**
	 * Completes association once an IP is held: marks it ValidIP, takes the DHCP acquired time and
	 * IP stack from the accumulator, stores the association record in the auth builder and a new
	 * network record in the session, then resets the Wi-Fi counter so the new session counts from
	 * zero. authRecordBuilder must already exist from an earlier startWifiConnection.
	 */
	private void onWifiConnected(CompositeAccumulator acc, WiFiNetwork wifiNw)
	{
		// A Wi-Fi link takes over from mobile data, so the flag is cleared.
		mdsConnected = false;

		// build association record
		associationBuilder.resultCode = "ValidIP";
		// reportWiFiIP decides whether the DHCP record carries IP details.
		boolean logWiFiDetails = ApplicationPrefs.getInstance(context).reportWiFiIP();
		associationBuilder.signalStrength = wifiNw.getSignalLevel();
		associationBuilder.ipStack = RecordContextBuilder.buildDhcpInfoRecord(acc, logWiFiDetails);
		associationBuilder.endTimeStamp = DemeterUtils.getDhcpAcquiredTime(acc);
		authRecordBuilder.associationRecord = RecordContextBuilder.buildAssociationRecord(associationBuilder);

		Logger.i(TAG, wifiNw.toString());

		// build network record - if not already built from login success event
		sessionBuilder.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNw, acc);
		sessionUsageCounter.resetWiFiCounter();
	}

	/**
	 * For Disconnect Record.
	 */
	private void createDisconnectRecord(CompositeAccumulator acc,String currentSessionId,String baseSessionId)
	{
		// Closes the open session record: consumes the pending Wi-Fi rating, adds copies of the
		// scan, speed and AP lists with the accumulator's disconnect time, adds stored cell and
		// VPN usage, device and geo data, then clears the saved session record and ids from prefs
		// before writing the encoded session file. usageRecordBuilder must be non-null, which both
		// callers check.
		long endTimeStamp = DemeterUtils.getDisconnectEndTime(acc);

		// if there is a current rating event, include it in the usage record
		int rating = -1;
		if (currentRating != null)
		{
			rating = currentRating.rating;
		}
		// Cleared before building so the rating is attached to this one session only; -1 goes into
		// the record when none was given.
		currentRating = null;

		// add last cached wifi scan records
		addCachedScanRecord();

		// add rating, scans and wifi usage record and end timestamp then save to prefs
		usageRecordBuilder.addRating(rating);

		// Copies are passed because the originals are cleared right after.
		usageRecordBuilder.addScanRecords(new ArrayList<ScanRecord>(scanRecords));
		usageRecordBuilder.addWiFiUsageRecord(RecordContextBuilder.buildWifiSessionRecord(sessionUsageCounter));
		usageRecordBuilder.addSpeedRecords(new ArrayList<SpeedRecord>(speedRecords));
		usageRecordBuilder.addAPRecords(new ArrayList<AccessPointRecord>(apRecords));
		usageRecordBuilder.addEndTimeStamp(endTimeStamp);

		speedRecords.clear();
		scanRecords.clear();
		apRecords.clear(); 
		
		
                // add cellular usage and vpn usage
		List<CellUsageRecord> records = collectCellUsage();
		// collectCellUsage returns null when prefs hold neither a list nor a last record, and an
		// empty list adds nothing.
		if (records != null && records.size() > 0)
		{
			usageRecordBuilder.addCellUsageRecord(records);
		}

		List<VpnRecord> vpnRecords = DemeterPrefs.getVpnRecords(context);
		if (vpnRecords != null && vpnRecords.size() > 0)
		{
			usageRecordBuilder.addVpnRecord(vpnRecords);
			// Cleared once added so the same VPN records do not appear again in a later inactive
			// or session record.
			DemeterPrefs.clearVpnRecords(context);
		}

		// add device record
		usageRecordBuilder.addDeviceRecord(deviceRecord);

		// add geo record
		usageRecordBuilder.addGeoRecord(buildGeoRecord());

		// The saved snapshot and ids are removed before the file is written, so
		// createSessionRecordOnStart will not emit this session a second time.
		DemeterPrefs.clearSessionRecord(context);
		DemeterPrefs.clearSessionIds(context);
		Record record = usageRecordBuilder.build();
		if (record != null)
		{
			String recordString = record.toEncoded(sessionRecordType);

			// save record(s) to local storage for upload later:
			emailSender.createRecordFile(context, sessionRecordType, recordString, currentSessionId, baseSessionId);
		}

	}

	/**
	 * The auth builder does not exist when Wi-Fi was already up at startup, so it is created
	 * here with an undecided result.
	 */
	private void createMissingAuthRecordBuilder()
	{
		// Keeps an existing builder and its result; only a missing builder gets one with result
		// -1, which callers then turn into a failure.
		if (authRecordBuilder == null)
		{
			authRecordBuilder = sessionBuilder.new AuthState();
			authRecordBuilder.result = -1;
		}
	}

	/**
	 * For Active Record
	 */
	private void createActiveRecord(CompositeAccumulator acc,String currentSessionId,String baseSessionId,WiFiNetwork wifiNw)
	{
		// Writes the active record for the current connection: completes the start record with
		// base session id, decision source and signal level, attaches scan and speed copies, geo
		// data and the accumulator's connection end time, builds the network record if
		// onWifiConnected has not, and stores the encoded file. The latest cached scan is folded
		// in first so it is part of the copy.
		Logger.v(TAG, "createActiveRecord");

		// add last cached wifi scan records
		addCachedScanRecord();

		connectionDetailBuilder.baseSessionId = baseSessionId;
		connectionDetailBuilder.decisionSource = getNetworkSourceType(wifiNw);
		connectionDetailBuilder.signalStrength = wifiNw.getSignalLevel();

		sessionBuilder.activeStartRecord = RecordContextBuilder.buildActiveStartRecord(connectionDetailBuilder);
		sessionBuilder.scanRecords = new ArrayList<ScanRecord>(scanRecords);
		sessionBuilder.speedTestRecords = new ArrayList<SpeedRecord>(speedRecords);
		sessionBuilder.geoRecord = buildGeoRecord();
		sessionBuilder.endTimeStamp = DemeterUtils.getConnectionEndTime(acc);
		// onWifiConnected normally sets this; a CONNECTED without it gets one built here.
		if (sessionBuilder.networkRecord == null)
		{
			sessionBuilder.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNw, acc);
		}

		// build Active Record and save to local storage for upload later
		Record activeRecord = RecordContextBuilder.buildActiveRecord(sessionBuilder);
		if (activeRecord != null)
		{
			String recordString = activeRecord.toEncoded(activeRecordType);
			emailSender.createRecordFile(context, activeRecordType, recordString, currentSessionId, baseSessionId);
		}

		// Cleared after the record is written so these scans and speed tests are not reported
		// again in the session or inactive record.
		scanRecords.clear();
		speedRecords.clear();
                
	}
        
        /**
         * Adds one AccessPointRecord per hop-on access point of the network, all carrying the
         * network's SSID; frequency is stored as text through Double.toString, so 2412 becomes
         * "2412.0". Entries pile up in apRecords until createDisconnectRecord drains them, and
         * both callers clear the network's hop-on list right after.
         */
        private void addHopOnAccessPoints(WiFiNetwork wifiNw)
        {
            AccessPointRecord.AccessPointRecordBuilder WiFiNetworkRecordBuilder; 
            List<WiFiNetwork.AccessPoint> aps = wifiNw.getHopOnAccessPointList();
            for (WiFiNetwork.AccessPoint accessPoint : aps)
            {
               WiFiNetworkRecordBuilder = new AccessPointRecord.AccessPointRecordBuilder(); 
               WiFiNetworkRecordBuilder.addSSID(wifiNw.getSSID()); 
               WiFiNetworkRecordBuilder.addBSSID(accessPoint.getBssid());
               WiFiNetworkRecordBuilder.addFrequency(Double.toString(accessPoint.getFrequency()));
               WiFiNetworkRecordBuilder.addSignalStrength(accessPoint.getSignalLevel());
               apRecords.add(WiFiNetworkRecordBuilder.build());
            }
        }
        
	/**
	 * For Session Record
	 */
	private void createSessionRecord(WiFiNetwork wifiNw,CompositeAccumulator acc,String currentSessionId,String baseSessionId)
	{
		// Opens the session record right after CONNECTED: a new SessionRecord builder,
		// connectionState 30 so usage ticks refresh it, start time, network record, base id,
		// device, geo, scans and current Wi-Fi usage, then saves the record and both session ids
		// to prefs for recovery by createSessionRecordOnStart.
		usageRecordBuilder = (SessionRecord.Builder) RecordFactory.createBuilder(RecordFactory.SESSION);
		// update wifi usage
		sessionUsageCounter.updateWifiTrafficCounter();

		// From here onUsageCounterEvent refreshes the saved snapshot through releaseHandler every
		// tick.
		connectionState = 30;

		// extract associated data
		long associationStartTime = DemeterUtils.getConnectionEndTime(acc);
		NetworkRecord networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNw, acc);

		// add association time to session record
		usageRecordBuilder.addStartTimeStamp(associationStartTime);
		usageRecordBuilder.addNetworkRecord(networkRecord);

		// the current session id is stored as the base session id of the usage record
		usageRecordBuilder.addBaseSessionId(currentSessionId);

		// add device record
		usageRecordBuilder.addDeviceRecord(deviceRecord);

		usageRecordBuilder.addGeoRecord(buildGeoRecord());

		long currentTimestamp = System.currentTimeMillis();
		// add scan to usage record
		usageRecordBuilder.addEndTimeStamp(currentTimestamp);
		usageRecordBuilder.addScanRecords(scanRecords);
		usageRecordBuilder.addWiFiUsageRecord(RecordContextBuilder.buildWifiSessionRecord(sessionUsageCounter));
		usageRecordBuilder.addEndTimeStamp(currentTimestamp);

		SessionRecord record = usageRecordBuilder.build();
		if (record != null)
		{
			// Ids are saved only with a built record, so a null build leaves no ids for recovery.
			DemeterPrefs.saveSessionIds(context, currentSessionId, baseSessionId);
			DemeterPrefs.saveSessionRecord(context, record);
		}
	}

	/**
	 * State machine for connection progress, run on this thread under the instance lock shared
	 * with the listeners that touch the same fields. For WIFI events the connection is cast to
	 * WiFiNetwork and each status fills part of the active session; MDS events only track mobile
	 * data and save its usage. Several cases expect authRecordBuilder and amIOnBuilder to exist
	 * from earlier events, and any exception is caught and logged by onEvent.
	 */
	private void onConnectionEvent(ConnectionEvent event)
	{
		synchronized (this)
		{            
			EnumConnectionStatus connectionStatus = event.status;
			EnumOMNetworkType networkType = event.networkType;
			EnumConnectionMode connectionMode = event.connectionMode;
			CompositeAccumulator acc = event.accumulator;

			if (networkType == EnumOMNetworkType.WIFI)
			{
				WiFiNetwork wifiNw = (WiFiNetwork) event.connection;
				switch (connectionStatus)
				{
				case LINK_CONNECTING:
					// A new link attempt first writes out any session record saved by an earlier
					// connection.
					createSessionRecordOnStart();
					// Connections started by the OS or in an unknown mode begin recording at
					// RECEIVED_IP instead, so they are not started twice.
					if (connectionMode != EnumConnectionMode.OS_CONN && connectionMode != EnumConnectionMode.UNINITIALIZED)
					{
						startWifiConnection(event, wifiNw, true);
					}

					break;
				// Both failures finish the association as FailedIP, using the accumulator's
				// connection end time instead of the DHCP time used on success.
				case IP_CONFIG_FAILED:
				case ASSOCIATION_FAILED:

					// build association record
					associationBuilder.resultCode = "FailedIP";
					associationBuilder.endTimeStamp = DemeterUtils.getConnectionEndTime(acc);

					boolean logWiFiDetails = ApplicationPrefs.getInstance(context).reportWiFiIP();
					associationBuilder.signalStrength = wifiNw.getSignalLevel();
					associationBuilder.ipStack = RecordContextBuilder.buildDhcpInfoRecord(acc, logWiFiDetails);
					authRecordBuilder.associationRecord = RecordContextBuilder.buildAssociationRecord(associationBuilder);

					Logger.i(TAG, wifiNw.toString());

					// build network record - if not already built from login success event
					sessionBuilder.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNw, acc);
					break;
				// A fresh AmIOnState per check, so a repeated check never keeps an earlier result
				// or connection type.
				case CHECKING_CONNECTVITY:
					// record the start time for AmIOn
					amIOnBuilder = sessionBuilder.new AmIOnState();
					amIOnBuilder.startTimeStamp = DemeterUtils.getAmIOnTime(acc, true);
					break;
				case NETWORK_REQUEST_BLOCKED:
					// Keeps the auth result undecided so CONNECTED can later turn it into success.
					authRecordBuilder.result = -1;
					break;
				case LOGGING_IN:
					// Reaching login means the check found a captive portal, recorded as a passed
					// AmIOn check with the true flag for buildAmIOnRecord.
					amIOnBuilder.connectionType = "captiveportal";
					amIOnBuilder.result = 1;
					amIOnBuilder.endTimeStamp = DemeterUtils.getAmIOnTime(acc, false);
					authRecordBuilder.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnBuilder, true, acc);
					break;
				// With ConnectivityFlags extras, AmIOn fields change only when internet
				// connectivity was lost, giving result 0; without such extras a passed captive
				// portal check is recorded. The AmIOn record itself is not rebuilt here, and the
				// auth result goes back to undecided.
				case CONNECTED_WALLED:

                                        Logger.i(TAG, "connection walled");
					if (event.extras != null && event.extras instanceof ConnectivityFlags)
					{
						ConnectivityFlags connFlags = (ConnectivityFlags) event.extras;
						if (connFlags.isInternetConnectivityLost())
						{
                                                        amIOnBuilder.connectionType = "captiveportal";
                                                        amIOnBuilder.result = 0;
                                                        amIOnBuilder.endTimeStamp = DemeterUtils.getAmIOnTime(acc, false);
						}
					}
					else
					{
                                                amIOnBuilder.connectionType = "captiveportal";
                                                amIOnBuilder.result = 1;
                                                amIOnBuilder.endTimeStamp = DemeterUtils.getAmIOnTime(acc, false);
					}

					authRecordBuilder.result = -1;
					break;
				case LOGIN_SUCCESS:
					authRecordBuilder.result = -1;
					break;
				// Builds a failed auth record at once, creating the builder if Wi-Fi was up before
				// this object started; CONNECTED later leaves it alone because its result is no
				// longer -1.
				case LOGIN_FAILED:
                                        if (authRecordBuilder == null)
                                        {
                                            authRecordBuilder = sessionBuilder.new AuthState();
                                        }
					authRecordBuilder.result = 0;
					sessionBuilder.authRecord = RecordContextBuilder.buildAuthRecord(authRecordBuilder, acc);
					break;
				// Records a failed check and builds the AmIOn record with the false flag,
				// replacing any record LOGGING_IN made.
				case AMION_FAILED:
					amIOnBuilder.result = 0;
					amIOnBuilder.endTimeStamp = DemeterUtils.getAmIOnTime(acc, false);
                                        authRecordBuilder.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnBuilder, false, acc);
					break;
				// Finishes the connection in a fixed order: connection source, inherit source,
				// AmIOn type from the status code, auth success if still undecided, the active
				// record, clearing authRecordBuilder, heartbeat, upload and finally the new
				// session record. The active record must be built while authRecordBuilder still
				// exists and before createSessionRecord moves connectionState to 30.
				case CONNECTED:

					connectionDetailBuilder.connectionSource = DemeterUtils.getConnectionLabel(connectionMode, wifiNw);

					// InheritSourceCodes extras carry the QoE action code for the start record and
					// the inherit source for the auth record.
					if (event.extras != null && event.extras instanceof InheritSourceCodes)
					{
						// quality of experience action code and inherit source
						connectionDetailBuilder.wifiConnectReason = ((InheritSourceCodes) event.extras).getQoeActionCode();
						authRecordBuilder.inheritSource = ((InheritSourceCodes) event.extras).getInheritSource();
					}
   
            
					// build auth model and amion model based on status code in result map.
					String scCode = RecordContextBuilder.getConnStatusCode(acc);
					// The status code picks the AmIOn type: one of the four inherited codes (e.g.
					// "14407"), the personal code or the 8021x code. Any other code still sets
					// result 1 and the end time but adds no AmIOn record, so the one from
					// LOGGING_IN or AMION_FAILED stays.
					if (scCode != null)
					{
                                                boolean addAmIOnRecord = false;
						if (scCode.equals(inheritedStatusCodeA) || scCode.equals(inheritedStatusCodeB) ||
                                                        scCode.equals(inheritedStatusCodeC) || scCode.equals(inheritedStatusCodeD))
                                                {
							amIOnBuilder.connectionType = "inherited";
                                                        addAmIOnRecord = true;
                                                }
						else if (scCode.equals(personalStatusCode))
						{
                                                        amIOnBuilder.connectionType = "personal";
                                                        addAmIOnRecord = true;
						}
						else if (scCode.equals(eightZeroOneXStatusCode))
						{
                                                        amIOnBuilder.connectionType = "8021x";
							addAmIOnRecord = true;
						}
                                                
						amIOnBuilder.result = 1;
						amIOnBuilder.endTimeStamp = DemeterUtils.getAmIOnTime(acc, false);
                                                if (addAmIOnRecord)
                                                {
							authRecordBuilder.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnBuilder, false, acc);
                                                }
					}

					// Only an undecided result becomes success; a failure set by LOGIN_FAILED
					// stays 0.
					if (authRecordBuilder.result == -1)
					{
						authRecordBuilder.result = 1;
						sessionBuilder.authRecord = RecordContextBuilder.buildAuthRecord(authRecordBuilder, acc);
					}

					// create active record
					createActiveRecord(acc,event.currentSessionId,event.BaseSessionId,wifiNw);

					// clear AuthRecord
					authRecordBuilder = null;

					// Schedule HeartBeat Alarm
					scheduleHeartbeat();

					// start upload records thread
					startUploadThread();

					// create session from active information
					createSessionRecord(wifiNw,acc,event.currentSessionId,event.BaseSessionId);

					break;
				// Treats re-login as the end of one session and the start of another on the same
				// network: closes an open session record with its hop-on APs, or, when in state 2
				// without a session, writes an active record with a failed auth; then restarts
				// recording through startWifiConnection and onWifiConnected, leaving
				// connectionState at 2.
				case RE_LOGIN:
                                        //Cancel any pending upload threads
                                        if (uploadManager != null)
                                        {
                                                //Cancel any pending upload tasks
                                                uploadManager.cancel();
                                        }
					// if necessary update usage record
					sessionUsageCounter.updateWifiTrafficCounter();
					// Usage is sampled before any record is closed so the last interval is
					// included.
					updateCellUsageCounter();
					flushVpnCounter();

                                        if (usageRecordBuilder != null)
					{
                                            // create session disconnect record
                                            Logger.i(TAG, "HopOn Bssid size ",wifiNw.getHopOnAccessPointList().size());            
                                            addHopOnAccessPoints(wifiNw);
                                            createDisconnectRecord(acc,event.currentSessionId,event.BaseSessionId);                                            
                                            wifiNw.clearHopOnAccessPoints();
                                            usageRecordBuilder = null;
                                            // Reset after the session record is written so the
                                            // next session starts from zero.
                                            sessionUsageCounter.resetWiFiCounter();
                                        }
					else if (connectionState == 2)
					{
						// State 2 without a session builder means the link came up but CONNECTED
						// never arrived, so the active record reports a failed auth.
						createMissingAuthRecordBuilder();
						// Build active session failed
						if (authRecordBuilder.result == -1)
						{
							authRecordBuilder.result = 0;
							sessionBuilder.authRecord = RecordContextBuilder.buildAuthRecord(authRecordBuilder, acc);
						}

						// create active record
						createActiveRecord(acc,event.currentSessionId,event.BaseSessionId,wifiNw);

						// set auth record to be none
						authRecordBuilder.result = -1;
					}

                                        //Start using hop on
					startWifiConnection(event, wifiNw, false);
					// The false flag skips the idle-state flush because the previous session was
					// closed above.
					onWifiConnected(acc, wifiNw);

					break;
				// For OS-started or uninitialized connections recording starts here, since
				// LINK_CONNECTING skipped them; other modes already started it. A forced location
				// request is broadcast, and association is completed for every mode.
				case RECEIVED_IP:
					if (connectionMode == EnumConnectionMode.OS_CONN || connectionMode == EnumConnectionMode.UNINITIALIZED)
					{
						startWifiConnection(event, wifiNw, true);
					}

					requestLocationUpdate();
					onWifiConnected(acc, wifiNw);
					break;
				// Cancels pending uploads and samples usage, then either closes the open session
				// record or, in state 2 without a session, writes an active record with a failed
				// auth and reschedules the heartbeat. connectionState ends at 14 in every branch.
				case DISCONNECTED:

					if (uploadManager != null)
					{
						// cancel any pending upload tasks
						uploadManager.cancel();
					}

					// if necessary update usage record
					sessionUsageCounter.updateWifiTrafficCounter();
					updateCellUsageCounter();
					flushVpnCounter();

					if (usageRecordBuilder != null)
					{
						// create session disconnect record
                                                Logger.i(TAG, "HopOn Bssid size ",wifiNw.getHopOnAccessPointList().size());            
                                                addHopOnAccessPoints(wifiNw);
						createDisconnectRecord(acc,event.currentSessionId,event.BaseSessionId);
                                                wifiNw.clearHopOnAccessPoints();
                                                usageRecordBuilder = null;
					}
					else if (connectionState == 2)
					{
						// authRecordBuilder may still be null when Wi-Fi was up before this object
						// started and CONNECTED never came.
						createMissingAuthRecordBuilder();
						// Build active session failed
						if (authRecordBuilder.result == -1)
						{
							authRecordBuilder.result = 0;
							sessionBuilder.authRecord = RecordContextBuilder.buildAuthRecord(authRecordBuilder, acc);
						}

						// create active record
						createActiveRecord(acc,event.currentSessionId,event.BaseSessionId,wifiNw);
						// clear AuthRecord
						authRecordBuilder = null;
                                                // Schedule HeartBeat Alarm
                                                scheduleHeartbeat();
					}
					connectionState = 14;
					break;
				// A disconnect while still in state 2 marks auth undecided and stores a network
				// record, so the following DISCONNECTED writes an active record with a failed
				// auth. Integer extras give the disconnect reason, which also goes into the open
				// session record when there is one.
				case AUTO_DISCONNECT:
				case USER_DISCONNECT:
					if (connectionState == 2)
					{
						if (authRecordBuilder == null)
						{
						authRecordBuilder = sessionBuilder.new AuthState();
						}
						authRecordBuilder.result = -1;
                                                Logger.i(TAG, wifiNw.toString());
						sessionBuilder.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNw, acc);
					}
                                        if (event.extras != null && event.extras instanceof Integer)
                                        {
                                            sessionBuilder.wifiDisconnectReason = (Integer) event.extras;
                                            if (usageRecordBuilder != null)
                                            {
                                                usageRecordBuilder.addWiFiDisconnectReason((Integer)event.extras);
                                            }
                                        }
					break;

				default:
					break;
				}
			}

                        // mobile data connection
			else if (networkType == EnumOMNetworkType.MDS)
			{
				// Mobile data only toggles mdsConnected; connecting cancels uploads and
				// disconnecting saves the cellular usage since the last sample.
				switch (connectionStatus)
				{
				case CONNECTED:
                                        //Cancel any pending upload threads
                                        if (uploadManager != null)
                                        {
                                                //Cancel any pending upload tasks
                                                uploadManager.cancel();
                                        }
					mdsConnected = true;
					break;
				case DISCONNECTED:
					mdsConnected = false;
					updateCellUsageCounter();
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Starts recording a Wi-Fi connection: sets connectionState 2, replaces sessionBuilder,
	 * creates new start, auth (result -1) and association builders, and fills the start record
	 * with label, start time, network record, auth type, the stored network list as a scan record,
	 * device record and decision source. With super_flag while idle (14) it first saves cellular
	 * usage, cancels the heartbeat job, writes a heartbeat and forces an inactive record file.
	 */
	private void startWifiConnection(ConnectionEvent event,WiFiNetwork wifiNw,boolean super_flag)
	{
                if (super_flag)
                {
                    // Only the idle state has inactive data to flush; a state of 2 or 30 is
                    // overwritten without a flush.
                    if (connectionState == 14)
                    {
                        stopWifiUsage();
                        // cancelHeartBeatJob
                        cancelHeartBeatJob();
                        //Heartbeat will be added to the session
                        sendHeartbeatRecord();

                        // The enforced flag lets stored cell records alone produce an inactive
                        // record even with no pending scans.
                        createSessionRecordFile(event.currentSessionId,event.BaseSessionId,true);
                    }
                }

		EnumConnectionMode connectionMode = event.connectionMode;
		CompositeAccumulator acc = event.accumulator;

		// update connection state
		connectionState = 2;

		// extract associated data
		String label = DemeterUtils.getConnectionLabel(connectionMode, wifiNw);
		long timeStamp = DemeterUtils.getConnectionStartTime(acc);
		// Networks without a stored record report an empty auth type.
		final IpassNwRecord ipassNwRecord = wifiNw.nwRecord;
		String authType = "";
		if (ipassNwRecord != null)
		{
			authType = RecordContextBuilder.getAuthMethodFromNwRecord(ipassNwRecord);
		}

		// Replacing sessionBuilder drops whatever the previous connection left; amIOnBuilder is
		// not replaced here and is recreated at CHECKING_CONNECTVITY.
		sessionBuilder = new ActiveSession();
		connectionDetailBuilder = sessionBuilder.new ActiveStartState();
		authRecordBuilder = sessionBuilder.new AuthState();
		authRecordBuilder.result = -1;

		// build active start record
		connectionDetailBuilder.timeStamp = timeStamp;
		connectionDetailBuilder.connectionSource = label;
		connectionDetailBuilder.activeNetworkRecord = RecordContextBuilder.buildNetworkRecord(wifiNw, acc);

		List<NetworkRecord> networkRecords;

		networkRecords = RecordContextBuilder.getNetworkRecordList(context);

		// With no stored network list, the scan list holds only the network being joined.
		if (networkRecords == null || networkRecords.size() == 0)
		{
			networkRecords = new ArrayList<NetworkRecord>();
			networkRecords.add(connectionDetailBuilder.activeNetworkRecord);
		}

		NetworkListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(networkRecords);
		// The mobile record helper comes from initialize, so this path needs initialize to have
		// run.
		connectionDetailBuilder.scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord, buildGeoRecord(), mobileRecordProvider.getMobileRecord(),
				activityRecordHolder);

		connectionDetailBuilder.deviceRecord = deviceRecord;
		connectionDetailBuilder.authType = authType;
		connectionDetailBuilder.decisionSource = getNetworkSourceType(wifiNw);

		associationBuilder = sessionBuilder.new AssociationState();
		associationBuilder.startTimeStamp = timeStamp;

	}

	/**
	 * Passes the scan list and session ids from the queued perceptron event to handleDemeterEvent.
	 */
	private void onPerceptronEvent(PerceptronEvent event)
	{
		handleDemeterEvent(event.eventType, event.wifiNetworks, event.currentSessionId, event.baseSessionId);
	}

	/**
	 * To add Flight Information to the record
	 */
	private void onFlightInfoEvent(FlightInfoEvent event)
	{
		// Builds a flight info record from the event's FlightInfo and attaches it to the current
		// auth builder, picking the format by the access type label of its authentication method:
		// "GC.1" and "FLT.2" cast to AirlineFlightInfo and build an AirlineFlightInfoRecord,
		// "FLT.1" builds a FlightRecord, any other label is only logged. A cast that does not
		// match the label throws, and onEvent logs it.
		FlightInfo flightInfo = event.flightInfo;
		flightRecordBuilder = (FlightInfoRecord.FlightInfoRecordBuilder) RecordFactory.createBuilder(RecordFactory.FLIGHTINFO);
		String authMethod = DemeterUtils.getAccessTypeLabel(flightInfo.getAuthenticationMethod());
		UnitedFlightInfo unitedFlightInfo;
		AirlineFlightInfo airlineFlightInfo;
		AirlineFlightInfoRecord.Builder airlineRecordBuilder;
		switch (authMethod)
		{
		case "GC.1":
		    airlineFlightInfo = (AirlineFlightInfo) flightInfo;
		    airlineRecordBuilder = (AirlineFlightInfoRecord.Builder) RecordFactory.createBuilder(RecordFactory.FLIGHTINFO2);
                    airlineRecordBuilder.addAbpVersion(airlineFlightInfo.getAbpVersion());
                    airlineRecordBuilder.addAirlineCode(airlineFlightInfo.getAirlineCode());
                    airlineRecordBuilder.addAirlineCodeIata(airlineFlightInfo.getAirlineCodeIata());
                    airlineRecordBuilder.addAirlineName(airlineFlightInfo.getAirlineName());
                    airlineRecordBuilder.addAbpVersion(airlineFlightInfo.getAbpVersion());
                    airlineRecordBuilder.addTailNumber(airlineFlightInfo.getTailNumber());
                    airlineRecordBuilder.addFlightNumberInfo(airlineFlightInfo.getFlightNumber());
                    airlineRecordBuilder.addServiceStatus(airlineFlightInfo.getServiceStatus());
                    AirlineFlightInfoRecord airlineFlightInfoRecord = airlineRecordBuilder.build();
		    flightRecordBuilder.addProviderId(authMethod);
		    flightRecordBuilder.addGogoFlightInfoRecord(airlineFlightInfoRecord);
		    // Without an auth builder (between connections) the built data is not attached to
		    // anything.
		    if (authRecordBuilder == null)
	                return;
		    authRecordBuilder.flightInfoRecord = flightRecordBuilder.build();
		    break;
		case "FLT.2":
			airlineFlightInfo = (AirlineFlightInfo) flightInfo;
			airlineRecordBuilder = (AirlineFlightInfoRecord.Builder) RecordFactory.createBuilder(RecordFactory.FLIGHTINFO2);
            airlineRecordBuilder.addAbpVersion(airlineFlightInfo.getAbpVersion());
            airlineRecordBuilder.addAirlineCode(airlineFlightInfo.getAirlineCode());
            airlineRecordBuilder.addAirlineCodeIata(airlineFlightInfo.getAirlineCodeIata());
            airlineRecordBuilder.addAirlineName(airlineFlightInfo.getAirlineName());
            airlineRecordBuilder.addAbpVersion(airlineFlightInfo.getAbpVersion());
            airlineRecordBuilder.addTailNumber(airlineFlightInfo.getTailNumber());
            airlineRecordBuilder.addFlightNumberInfo(airlineFlightInfo.getFlightNumber());
            airlineRecordBuilder.addServiceStatus(airlineFlightInfo.getServiceStatus());
            airlineFlightInfoRecord = airlineRecordBuilder.build();
			flightRecordBuilder.addProviderId(authMethod);
			flightRecordBuilder.addGogoFlightInfoRecord(airlineFlightInfoRecord);
			if (authRecordBuilder == null)
	            return;
			authRecordBuilder.flightInfoRecord = flightRecordBuilder.build();
			break;
		case "FLT.1":
			
			unitedFlightInfo = (UnitedFlightInfo) flightInfo;
			FlightRecord.Builder unitedRecordBuilder = new FlightRecord.Builder();
			unitedRecordBuilder.setFlightGUID(unitedFlightInfo.getFlightGUID());
			unitedRecordBuilder.setFlightNumber(unitedFlightInfo.getFlightNumber());
			unitedRecordBuilder.setNoseNumber(unitedFlightInfo.getNoseNumber());
			unitedRecordBuilder.setOriginIATA(unitedFlightInfo.getOriginIATA());
			unitedRecordBuilder.setArrivalIATA(unitedFlightInfo.getArrivalIATA());
			unitedRecordBuilder.setDepartureTime(unitedFlightInfo.getDepartureTime());
			unitedRecordBuilder.setSynthetic(unitedFlightInfo.isSynthetic());
			flightRecordBuilder.addProviderId(authMethod);
			flightRecordBuilder.addUnitedFlightInfoRecord(unitedRecordBuilder.build());
			if (authRecordBuilder == null)
	            return;
			authRecordBuilder.flightInfoRecord = flightRecordBuilder.build();
			break;
		default:
			Logger.i(TAG, "Invalid Auth method! - ", authMethod);
			break;
		}
	}

	/**
	 * Writes a heartbeat record then schedules the next, so each heartbeat re-arms the job or
	 * alarm for another hour.
	 */
	private void onHeartBeatEvent(HeartBeatEvent event)
	{
            Logger.i(TAG, "onHeartBeatRecordEvent..");
            sendHeartbeatRecord();
            scheduleHeartbeat();
	}
        
	/**
	 * Adds the new locale to the shared device record builder and rebuilds the cached device
	 * record under the lock, so records built meanwhile see either the old or the new one.
	 */
	private void onLocaleEvent(LocaleEvent event)
	{
		synchronized (this)
		{
			deviceRecordBuilder.addLanguage(event.locale);
			// device record with updated locale info
			deviceRecord = deviceRecordBuilder.build();
		}
	}

	/**
	 * Runs on this thread after ProvisionCallbackListener re-posts the callback; any other state
	 * or result leaves the device record as it is.
	 */
	private void onProvisionEvent(ProvisionEvent event)
	{
		synchronized (this)
		{
			ProvisionOperationState operationState = event.operationState;
			ProvisionResult result = event.result;
			if ((operationState == ProvisionOperationState.PROVISION_COMPLETED) && (result == ProvisionResult.SUCCESS))
			{
				// device record should be updated now, to reflect latest info
				deviceRecord = getDeviceRecord();
			}
		}
	}

	/**
	 * Turns a finished speed test into a SpeedRecord: a WiFiNetwork connection gets a network
	 * record, anything else, including a null connection, is reported as cellular with the mobile
	 * record. Rates, bytes and times are added only when testType is above 0, while test type,
	 * status code, mode, latency and packet loss are always set.
	 */
	private void onSpeedTestEvent(SpeedTestEvent event)
	{
		synchronized (this)
		{
			// build speed test records
			SpeedRecord.Builder speedRecordBuilder = (SpeedRecord.Builder) RecordFactory.createBuilder(RecordFactory.SPEED);
			speedRecordBuilder.addTimeStamp(System.currentTimeMillis());
                        speedRecordBuilder.addStartTimeStamp(event.stats.getStartTime());
                        String media = "";
                        if ((event.connection != null) && (event.connection instanceof WiFiNetwork))
                        {
                            media = "Wi-Fi";
                            speedRecordBuilder.addMedia(media);
                            // The network record is built without an accumulator because a speed
                            // test carries none.
                            speedRecordBuilder.addNetworkRecord(RecordContextBuilder.buildNetworkRecord((WiFiNetwork) event.connection, null));
                        }
                        else
                        {
                            media = "Cellular";
                            speedRecordBuilder.addMedia(media);
                            speedRecordBuilder.addMobileRecord(mobileRecordProvider.getMobileRecord());
                        }
                        
                        speedRecordBuilder.addGeoRecord(buildGeoRecord());

                        // Mode is 1 for a user-started test and 0 otherwise; a missing latency
                        // server becomes an empty URL.
                        speedRecordBuilder.addMode(event.userTriggered ? 1 :0);
                        URL url = event.stats.getLatencyServer();
                        speedRecordBuilder.addServerURL(url != null ? url.toString() : "");
                        speedRecordBuilder.addLatency(event.stats.getLatency());
                        speedRecordBuilder.addPacketLoss(event.stats.getPacketLossPercentage());

                        //Add error code if it is a failed test
                        speedRecordBuilder.addTestType(event.testType);
			speedRecordBuilder.addStatusCode(event.statusCode);
                        if (event.testType > 0)
                        {
                            speedRecordBuilder.addDownloadSpeed(event.stats.getAverageDownloadRate());
                            speedRecordBuilder.addUploadSpeed(event.stats.getAverageUploadRate());
                            speedRecordBuilder.addUploadDataBytes(event.stats.getUploadDataBytes());
                            speedRecordBuilder.addUploadTimeTaken(event.stats.getUploadTimeTaken());
                            speedRecordBuilder.addDownloadDataBytes(event.stats.getDownloadDataBytes());
                            speedRecordBuilder.addDownloadTimeTaken(event.stats.getDownloadTimeTaken());
                        }
			speedRecordBuilder.addEndTimeStamp(event.endTime);

			Logger.i(TAG, "SpeedTest:", media, "Stats = ", event.stats.toString(), ", ",
                            "Mode = ", event.userTriggered, ", TestType = ", event.testType);
                        
			speedRecords.add(speedRecordBuilder.build());  // record in local storage until someone connects to wifi
			// While mobile data is up and Wi-Fi is idle, the whole pending list is saved to prefs
			// and cleared, so addSpeedRecords later merges it into an inactive record; otherwise
			// it waits in memory for the next Wi-Fi record.
			if (mdsConnected && connectionState == 14)
			{
				DemeterPrefs.saveInactiveSpeedRecords(context, speedRecords);
				speedRecords.clear();
			}
		}
	}

	/**
	 * Periodic usage tick: samples cellular traffic and saves it as the last cell record,
	 * refreshes the saved session snapshot when a session is open (state 30), then posts the next
	 * tick. The chain starts in initialize and continues only while each tick reaches
	 * scheduleUsageCounter.
	 */
	private void onUsageCounterEvent(UsageCounterEvent event)
	{
		// save incremental cell usage
		sessionUsageCounter.updateCellTrafficCounter();
		// The record holds the cellular traffic counted since the counter was last reset by
		// updateCellUsageCounter.
		CellUsageRecord cellRecord = RecordContextBuilder.buildCellularRecord(context, sessionUsageCounter);

		DemeterPrefs.saveLastCellRecord(context, cellRecord);

		// update if a wifi session record is open
		if (connectionState == 30)
		{
			// save incremental wifi usage
			sessionUsageCounter.updateWifiTrafficCounter();

			// record wifi usage in active record (in memory)
			releaseHandler();
		}

		// schedule next iteration
		scheduleUsageCounter();
	}

	/**
	 * Keeps one TunnelSummary per tunnel. START stores time, host, tunnel name and outcome,
	 * flushing a failed start at once; UPDATE stores duration and byte counts and saves them as
	 * the last VPN record; END stores them, appends the summary to the stored VPN list and starts
	 * a new one.
	 */
	private void onVpnActionEvent(VpnActionEvent e)
	{
		switch (e.actionType)
		{
		case START:
			vpnBuilder.startTimeStamp = System.currentTimeMillis();
			if (e.vpnInfo != null)
			{
				vpnBuilder.hostName = e.vpnInfo.getHost();
				vpnBuilder.tunnelName = e.vpnInfo.getTunnelName();
			}

			vpnBuilder.connectionSuccess = e.connectionSuccess;
			// A null or empty failure reason is stored as an empty string.
			vpnBuilder.failureReason = StringUtils.isNullOrEmpty(e.failureReason) ? "" : e.failureReason;

			// save vpn summary if connection failed
			if (!e.connectionSuccess)
			{
				flushVpnCounter();
			}
			break;

		case UPDATE:
		case END:
			vpnBuilder.duration = e.duration;
			vpnBuilder.bytesRx = e.bytesRx;
			vpnBuilder.bytesTx = e.bytesTx;
			// END closes the summary; flushVpnCounter writes only when a host or tunnel name was
			// set.
			if (e.actionType == OMVpnActionEvent.VpnActionType.END)
			{
				flushVpnCounter();
			}
			else
			{ // update
				uploadVpnSession();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles perceptron scan events; null types are only logged. RESTART folds the previous
	 * cached scan into scanRecords and, when idle, writes an inactive record if the scans are too
	 * large. Every event then replaces the cached scan list; STOP folds that new list in at once
	 * and, when idle, writes an inactive record.
	 */
	private void handleDemeterEvent(EnumDemeterEventType eventType, List<WiFiNetwork> wifiNwList, String currentSessionId, String baseSessionId)
	{
		if (eventType == null)
		{
			Logger.e(TAG, "event type cannot be null");
			return;
		}

		if (eventType == EnumDemeterEventType.RESTART)
		{
			addCachedScanRecord();
			// Size is only checked while idle, because during a connection the scans go into the
			// active or session record instead.
			if (connectionState == 14 && isRecordTooLarge(scanRecords))
			{
				createSessionRecordFile(currentSessionId, baseSessionId, false);
			}
		}

		// Order matters: RESTART reports the scan list held before this event, STOP reports the
		// one just received.
		cachedWifiNetworks = wifiNwList;
		if (eventType == EnumDemeterEventType.STOP)
		{
			addCachedScanRecord();
			if (connectionState == 14)
			{
				createSessionRecordFile(currentSessionId, baseSessionId, false);
			}
		}
	}

	/**
	 *  For Probe Record
	 */
	private void createProbeRecord(ActiveSession sessionBuilder,String currentSessionId,String baseSessionId)
	{
		// Writes an active record for a Themis probe from the builder ThemisProbeListener
		// assembled, adding scan copies and geo data, then clears the shared scan and speed lists.
		// The sessionBuilder parameter shadows the field, so the current connection's builder is
		// not touched.
		Logger.v(TAG, "createActiveRecord for Probe");

		// add last cached wifi scan records
		addCachedScanRecord();

		sessionBuilder.scanRecords = new ArrayList<ScanRecord>(scanRecords);
		sessionBuilder.geoRecord = buildGeoRecord();

		// build Active Record and save to local storage for upload later
		Record activeRecord = RecordContextBuilder.buildActiveRecord(sessionBuilder);
		if (activeRecord != null)
		{
			String recordString = activeRecord.toEncoded(activeRecordType);
			emailSender.createRecordFile(context, activeRecordType, recordString, currentSessionId, baseSessionId);
		}

		scanRecords.clear();
		speedRecords.clear();
	}
        
        /**
         * Moves a stored cellular rating into the inactive record and clears it so it is reported
         * once; -1 means no rating is stored.
         */
        private void dispatchEvent(InActiveRecord.Builder builder)
        {
            int cellularRating = DemeterPrefs.getInactiveCellularRating(context);
            if (cellularRating != -1)
            {
                    builder.addRating(cellularRating);
                    DemeterPrefs.clearInactiveCellularRating(context);
            }
        }
        
        /**
         * Merges the in-memory speed tests with those saved to prefs while only mobile data was
         * up, clearing the saved ones; the combined list is added only when not empty. For example
         * 2 in memory and 3 saved give one list of 5.
         */
        private void addSpeedRecords(InActiveRecord.Builder builder, List<SpeedRecord> speedRecords)
        {
            List<SpeedRecord> speedTestRecords = new ArrayList<SpeedRecord>();

            if (speedRecords != null && speedRecords.size() > 0)
            {
                speedTestRecords = new ArrayList<SpeedRecord>(speedRecords);
            }
            
            List<SpeedRecord> speedRecordsBetweenSessions = DemeterPrefs.getInactiveSpeedRecords(context);
            if (speedRecordsBetweenSessions != null && speedRecordsBetweenSessions.size() > 0)
            {
                    speedTestRecords.addAll(speedRecordsBetweenSessions);
                    DemeterPrefs.clearInactiveSpeedRecords(context);
            }

            if (speedTestRecords.size() > 0)
            {
                    builder.addSpeedRecords(speedTestRecords);
            }
            
        }
        
        /**
         * Adds cellular usage to the inactive record only when enforced or when createHandler
         * finds the 4-hour interval has passed. The last cell record is appended to the stored
         * list, stored records are cleared and lastUsageTime is reset; a null list adds nothing
         * even when enforced.
         */
        private void addUsageRecords(InActiveRecord.Builder builder, boolean enforce,List<CellUsageRecord> usageRecords)
        {
            // just building and saving record and not uploading - only do the following if a threshold is met:
            if (enforce || createHandler())
            {
                    if (usageRecords != null)
                    {
                            CellUsageRecord lastRecord = DemeterPrefs.getLastCellRecord(context);
                            if (lastRecord != null)
                            {
                                    usageRecords.add(lastRecord);
                            }
                            
                            builder.addUsageRecords(usageRecords);
                            DemeterPrefs.clearCellRecords(context);
                            lastUsageTime = System.currentTimeMillis();
                    }
            }
            
        }

	/**
	 * Create an inactive record and save it to local storage for upload later
	 */
	private void createSessionRecordFile(String currentSessionId, String baseSessionId, boolean enforce)
	{
		// Writes an inactive record when scans are pending, or when enforced with stored cell
		// records. It collects scan copies, a stored cellular rating, the device record, speed
		// tests, cell usage and VPN usage; callers reach it while idle from perceptron events and,
		// enforced, from startWifiConnection on leaving idle.
		List<CellUsageRecord> usageRecords = DemeterPrefs.getCellRecords(context);

		if (!scanRecords.isEmpty() || (enforce && usageRecords != null && usageRecords.size() > 0))
		{

			InActiveRecord.Builder builder = (InActiveRecord.Builder) RecordFactory.createBuilder(RecordFactory.IN_ACTIVE);

			// build and Save Scan Records
			builder.addScanRecords(new ArrayList<ScanRecord>(scanRecords));

			// build and Save Rating Records
                        dispatchEvent(builder);

			// build and save Device Records
			builder.addDeviceRecord(deviceRecord);

                        //Build and save Speed Test Records
                        addSpeedRecords(builder, speedRecords);
                        
			// reset scanRecords and speedRecords lists
			clearScanRecords();
			// Both lists are emptied right after being copied so no later record repeats them.
			speedRecords.clear();

                        //Build and save cellular records

                        //If it is an enforced upload, append the last cell to last session
                        addUsageRecords(builder, enforce, usageRecords);

                        // add vpn usage if any
                        addVpnRecords(builder);

            
			// build inactive record and save to local storage for upload later
			Record record = builder.build();
			// Encoded with the inactive type; the file is stored under the passed session ids.
			String recordString = record.toEncoded(inactiveRecordType);

			// save record(s) to local storage for upload later:
			emailSender.createRecordFile(context, inactiveRecordType, recordString,currentSessionId,baseSessionId);
		}
	}

	/**
	 * Measures scan records as UTF-8 JSON, but only when there are more than 10; the limit 716800
	 * equals 700 × 1024 bytes. For example 11 records totalling 800000 bytes return true, while 10
	 * records return false at any size.
	 */
	private boolean isRecordTooLarge(List<ScanRecord> records)
	{
		boolean tooLarge = false;
		if (records.size() > 10)
		{
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < records.size(); i++)
			{
				jsonArray.put(records.get(i).getJSONObject());
			}

			String json = jsonArray.toString();
			// Starts one byte over the limit, so a failed encoding counts as too large.
			int len = 716801; // anything above 700k is too large
			if (json != null)
			{
				try
				{
					len = json.getBytes("UTF-8").length;
				}
				catch (UnsupportedEncodingException e)
				{
					Logger.e(TAG, "UnsupportedEncodingException:", e.getMessage());
				}
			}
			else
			{
				len = 0;
			}

			if (len > 716800)
			{
				tooLarge = true;
			}
		}
		return tooLarge;
	}

	/**
	 * Maps where the network's data came from to a code: Themis DNS or REST give 0, Themis cache
	 * gives 1, other Themis sources give -1, a directory network gives 2, and anything else -1.
	 */
	private int getNetworkSourceType(WiFiNetwork wifiNetwork)
	{
		int sourceType = -1;

		if (wifiNetwork.isThemisDefinedNetwork())
		{
			ThemisAPResponse.Source source = wifiNetwork.getThemisDataSource();

			if (source == ThemisAPResponse.Source.DNS || source == ThemisAPResponse.Source.REST)
			{
				sourceType = 0;
			}
			else if (source == ThemisAPResponse.Source.CACHE)
			{
				sourceType = 1;
			}
		}
		else if (wifiNetwork.isDirectoryNetwork())
		{
			sourceType = 2;
		}
		return sourceType;
	}

	/**
	 * Time gate for adding cellular usage to inactive records: true when usage was never collected
	 * or more than 14400000 ms (4 hours) have passed. Example: lastUsageTime 1000 and now 14401002
	 * give a difference of 14400002, so it returns true.
	 */
	private boolean createHandler()
	{
		if (lastUsageTime == 0)
		{
			return true;
		}

		long currentTime = System.currentTimeMillis();
		long diff = currentTime - lastUsageTime;
		if (diff > 1000 * 60 * 60 * 4) // every 4 hrs
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void clearScanRecords()
	{
		if (scanRecords != null && scanRecords.size() > 0)
		{
			scanRecords.clear();
		}
	}

	/**
	 * Adds stored VPN records to the inactive record and clears them so they appear once.
	 */
	private void addVpnRecords(InActiveRecord.Builder builder)
	{
		List<VpnRecord> vpnRecords = DemeterPrefs.getVpnRecords(context);
		if (vpnRecords != null && vpnRecords.size() > 0)
		{
			builder.addVpnRecords(vpnRecords);
			DemeterPrefs.clearVpnRecords(context);
		}
	}

	/**
	 * Builds a GeoRecord from the latest fix with position, provider, accuracy, age, altitude,
	 * bearing and speed, or returns null when no fix has arrived. As a side effect it copies the
	 * coordinates into lastKnownLocation.
	 */
	private GeoRecord buildGeoRecord()
	{
		if (lastLocation == null)
		{
			return null;
		}

		synchronized (this)
		{
			GeoRecord.Builder builder = (GeoRecord.Builder) RecordFactory.createBuilder(RecordFactory.GEO);
			builder.addTimeStamp(System.currentTimeMillis());
			builder.addLatitude(lastLocation.latitude);
			builder.addLongitude(lastLocation.longitude);
			builder.addSource(lastLocation.provider);
			builder.addAccuracy(lastLocation.accuracy);

			long locationAge = 0;
			// From API 18 the age is the elapsed-realtime nanoseconds minus the fix's time; older
			// levels convert a millisecond difference into nanoseconds, so 5 ms becomes 5000000.
			if (Build.VERSION.SDK_INT > 17)
			{
				locationAge = android.os.SystemClock.elapsedRealtimeNanos() - lastLocation.time;
			}
			else
			{
				locationAge = TimeUnit.NANOSECONDS.convert(SystemClock.currentThreadTimeMillis() - lastLocation.time, TimeUnit.MILLISECONDS);
			}

			builder.addAge(locationAge);
			builder.addAltitude(lastLocation.altitude);
			builder.addBearing(lastLocation.bearing);
			builder.addSpeed(lastLocation.speed);

			Logger.i(TAG, "Location:", "Age=", locationAge, ", Altitude=", lastLocation.altitude, ", Bearing=", lastLocation.bearing, ", Speed=",
                                lastLocation.speed);

			// update last known location and time
			setLastKnownLocation(lastLocation.latitude, lastLocation.longitude);
			return builder.build();
		}
	}
        
	private void sendHeartbeatRecord()
	{
            // From API 21 the battery level is read as a capacity percentage; older levels keep
            // the value from PowerConnectionReceiver.
            if (DeviceInfo.getAndroidSdkVersion() >= 21)
            {
                BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
                batteryLevel= bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
            // Builds a heartbeat with a freshly read device record, geo and mobile records,
            // battery state and cellular usage newer than the previous heartbeat, and stores it
            // without session ids.
            HeartBeatRecord.Builder builder = (HeartBeatRecord.Builder) RecordFactory.createBuilder(RecordFactory.HEARTBEAT);
            builder.addTimeStamp(System.currentTimeMillis());
            builder.addDeviceRecord(getDeviceRecord());
            builder.addGeoRecord(buildGeoRecord());

            builder.addMobileRecord(mobileRecordProvider.getMobileRecord());

            builder.addBatteryLevel(batteryLevel);
            builder.addPlugIn(pluggedIn);
            List<CellUsageRecord> usageRecords = collectCellUsageRecords();
            if (usageRecords != null && usageRecords.size() > 0)
            {
                builder.addCellUsageRecord(usageRecords);
            }
            // build heartbeat record and save to local storage for upload later
            Record record = builder.build();
            if (record != null)
            {
                String recordString = record.toEncoded(heartbeatRecordType);
                // save record(s) to local storage for upload later:
                emailSender.createRecordFile(context, heartbeatRecordType, recordString);
            } 
        }

	/**
	 * Recovers a session record saved in prefs by an earlier connection: loads it together with
	 * pending cell and VPN usage, clears the saved VPN, session and id entries, and writes it as a
	 * session file under the saved ids. Nothing happens when no saved record exists.
	 */
	private void createSessionRecordOnStart()
	{
		List<CellUsageRecord> usageRecords = collectCellUsage();
		List<VpnRecord> vpnRecords = collectVpnRecords();
		Record savedSessionRecord = DemeterPrefs.loadSessionRecord(context, usageRecords, vpnRecords);
		String currentSessionId = DemeterPrefs.getSessionId(context);
		String baseSessionId = DemeterPrefs.getBaseSessionId(context);
		if (savedSessionRecord != null)
		{
			// clear records
			DemeterPrefs.clearLastVpnRecord(context);
			DemeterPrefs.clearVpnRecords(context);
			DemeterPrefs.clearSessionRecord(context);
			DemeterPrefs.clearSessionIds(context);
			String recordString = savedSessionRecord.toEncoded(sessionRecordType);

			emailSender.createRecordFile(context, sessionRecordType, recordString, currentSessionId, baseSessionId);
		}
	}

	/**
	 * When mobile data was marked up, saves its usage and clears the flag before Wi-Fi recording
	 * starts.
	 */
	private void stopWifiUsage()
	{
		if (mdsConnected)
		{
			// save the cellular usage
			updateCellUsageCounter();
			mdsConnected = false;
		}
	}

	/**
	 * Creates the singleton on the first call, which also starts its event thread; initialize
	 * still has to run before handlers can use the recorder, uploader and mobile record helper.
	 */
	public static DemeterManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DemeterManager(context);
		}

		return instance;
                
       }
        
        /**
         * Samples current cellular usage, then returns stored records whose start time is after
         * the saved heartbeat timestamp, saving each included record's start in list order.
         * Example: saved 100 and records starting 50, 120, 150 return the last two and leave 150
         * saved. Stored records are not cleared, so only the timestamp keeps them out of the next
         * heartbeat.
         */
        private List<CellUsageRecord> collectCellUsageRecords()
        {
            long heartbeatTimestamp = DemeterPrefs.getHeartbeatTimestamp(context);
            List<CellUsageRecord> usageRecords = new ArrayList<CellUsageRecord>();
            
            //Save the incremental usage done for the past heartbeat interval and reset the cell usage counter
            updateCellUsageCounter();
            
            //Get and update all the cell usage records
            List<CellUsageRecord> cellRecords = DemeterPrefs.getCellRecords(context);
            if (cellRecords !=  null && cellRecords.size() > 0)
            {
                // Cell Usage records returned greater than Heartbeat timestamp
                //if timestamp is less than the heartbeat dont add the record to the collection
                for (CellUsageRecord cellRecord : cellRecords)
		{
                    if (cellRecord.getStartTimeStamp() > heartbeatTimestamp)
                    {
                        usageRecords.add(cellRecord);
                        DemeterPrefs.saveHeartbeatTimestamp(context,cellRecord.getStartTimeStamp());
                    }
                }
            }
            
            return usageRecords;
        }
        
	/**
	 * Returns the stored cell records with the last cell record appended, a one-item list when
	 * only the last record exists, or null when neither does. lastUsageTime is reset only when a
	 * stored list exists.
	 */
	private List<CellUsageRecord> collectCellUsage()
	{
		List<CellUsageRecord> usageRecords = DemeterPrefs.getCellRecords(context);
		CellUsageRecord lastRecord = DemeterPrefs.getLastCellRecord(context);

		if (usageRecords != null)
		{
			if (lastRecord != null)
			{
				// append the last cell usage to list
				usageRecords.add(lastRecord);
			}
			lastUsageTime = System.currentTimeMillis();
		}
		else if (lastRecord != null)
		{
			usageRecords = new ArrayList<CellUsageRecord>();
			// append the last cell usage to list
			usageRecords.add(lastRecord);
		}

		return usageRecords;
                
	}

	/**
	 * Same merge for VPN records: the last VPN record is appended to the stored list or becomes a
	 * one-item list; without a last record the stored list, possibly null, is returned as it is.
	 */
	private List<VpnRecord> collectVpnRecords()
	{
		List<VpnRecord> usageRecords = DemeterPrefs.getVpnRecords(context);
		VpnRecord lastRecord = DemeterPrefs.getLastVpnRecord(context);

		if (usageRecords != null)
		{
			if (lastRecord == null)
			{
				return usageRecords;
			}
		}
		else
		{
			if (lastRecord == null)
			{
				return usageRecords;
			}

			usageRecords = new ArrayList<VpnRecord>();
		}

		// append the last vpn usage to list
		usageRecords.add(lastRecord);

		return usageRecords;
	}

	/**
	 * check time interval between attempts to upload data, default is 1 hour.
	 * 
	 * @return true if the appropriate amount of time has lapsed and it's okay to try another upload.
	 */
	private boolean shouldUpload()
	{
		// allow override of upload rules if activation is pending:
		int omApplicationStateCode = ApplicationPrefs.getInstance(context).getAppActivatedState();
		// Activation state 2 bypasses the time check entirely.
		if (omApplicationStateCode == 2)
		{
			return true;
		}

		// check time interval
		long defaultInterval = 1 * 60 * 60 * 1000; // once per hour
		long lastTimeStamp = ApplicationPrefs.getInstance(context).getLastDemeterUploadTime();

		long currentTimeStamp = System.currentTimeMillis();
		// Strictly greater: an upload exactly 3600000 ms after the last one is still refused.
		boolean timeBetweenUpdatesIsAcceptable = (currentTimeStamp - lastTimeStamp) > defaultInterval;
		return timeBetweenUpdatesIsAcceptable;
	}

	/**
	 * Turns the cellular counter into a record, appends it to the stored list, removes the
	 * last-record entry kept by onUsageCounterEvent and resets the counter, since the appended
	 * record already covers that traffic.
	 */
	private void updateCellUsageCounter()
	{
		// save incremental cell usage
		sessionUsageCounter.updateCellTrafficCounter();
		CellUsageRecord cellRecord = RecordContextBuilder.buildCellularRecord(context, sessionUsageCounter);
		DemeterPrefs.appendCellRecord(context, cellRecord);
		DemeterPrefs.clearLastCellRecord(context);
		sessionUsageCounter.resetCellCounter();
	}

	/**
	 * Appends the current tunnel summary with an end time to the stored VPN list and starts a new
	 * summary, but only when a host or tunnel name is set; the last-VPN entry written by UPDATE is
	 * cleared first because the appended record now holds those counts.
	 */
	private void flushVpnCounter()
	{
		if (!StringUtils.isNullOrEmpty(vpnBuilder.hostName) || !StringUtils.isNullOrEmpty(vpnBuilder.tunnelName))
		{
			DemeterPrefs.clearLastVpnRecord(context);

			vpnBuilder.endTimeStamp = System.currentTimeMillis();

			// save vpn usage
			VpnRecord vpnRecord = RecordContextBuilder.buildTunnelRecord(vpnBuilder);
			DemeterPrefs.appendVpnRecord(vpnRecord, context);

			vpnBuilder = new TunnelSummary();
		}
	}

	private void scheduleUsageCounter()
	{
		// Posted to this thread's queue 300000 ms ahead; each tick posts the next one.
		postDelayedEvent(new UsageCounterEvent(), 5 * 60 * 1000); // every 5 minutes
	}

	private void addCachedScanRecord()
	{
		// An empty cache adds nothing, so repeated calls never add the same scan twice.
		if (cachedWifiNetworks.isEmpty())
		{
			Logger.i(TAG, "CachedWifiNetworks list is empty");
			return;
		}

		// The list is copied before building because cachedWifiNetworks is cleared below.
		List<NetworkRecord> networkRecords = RecordContextBuilder.buildNetworkRecordList(new ArrayList<WiFiNetwork>(cachedWifiNetworks));

		NetworkListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(networkRecords);
		ScanRecord scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord, this.buildGeoRecord(), mobileRecordProvider.getMobileRecord(),
				activityRecordHolder);

		if (scanRecords != null)
		{
			scanRecords.add(scanRecord);
		}
		cachedWifiNetworks.clear();
	}


	/* ------------- events ------------ */

	private void registerEventSubscribers()
	{
		// register listener for provisionCallback
		provisionReceiver.register(new ProvisionCallbackListener());

		// Each subscriber converts its event; most queue a private Event for onEvent, while the
		// location, rating, activity, profile and probe listeners act directly.
		EventCenter eventCenter = EventCenter.getInstance();

		// register listener for preferenceProfileChangeUpdate
		eventCenter.subscribe(OMPreferenceProfileChangeEvent.class, new PreferenceProfileListener());

		// register listener for connection updates
		eventCenter.subscribe(OMConnectionProgressEvent.class, new ConnectionProgressListener());

		// register listener for locale updates
		eventCenter.subscribe(OMLocaleEvent.class, new LocaleListener());

		// register listener for perceptron updates
		eventCenter.subscribe(OMDemeterPerceptronEvent.class, new PerceptronListener());

		// register listenerForLocation Updates
		eventCenter.subscribe(OMLocationEvent.class, new LocationListener());

		// register listener for Themis updates
		eventCenter.subscribe(OMThemisProbeEvent.class, new ThemisProbeListener());

		// register listener for Speed Test Progress Updates
		eventCenter.subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestListener());

                //register listener for Activity Detection Progress Updates
                eventCenter.subscribe(OMActivityUpdateEvent.class, new ActivityUpdateListener());
                
		// register listener for User Rating Updates
		eventCenter.subscribe(UserRatingEvent.class, new UserRatingListener());

		// register listener for vpn updates
		eventCenter.subscribe(OMVpnActionEvent.class, new VpnActionListener());

		// register listener for flight info updates
		eventCenter.subscribe(FlightInfoAvailableEvent.class, new FlightInfoListener());

                // register listener for heart beat
                eventCenter.subscribe(OMHeartBeatRecordEvent.class, new HeartBeatListener());
        }

        /**
         * Called from scheduleHeartbeat on API levels below 21; each call registers a new
         * HeartBeatListener as a receiver.
         */
        private void registerConnectivityReceiver()
        {
            IntentFilter filter = new IntentFilter();
            context.registerReceiver(new HeartBeatListener(),filter);
            
        }
        
	/**
	 * Keeps pluggedIn and batteryLevel from power broadcasts: a charging or full status counts as
	 * plugged in, and the level is the raw EXTRA_LEVEL value, -1 when the extra is absent.
	 */
	public class PowerConnectionReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctxt, Intent intent)
		{
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			pluggedIn = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                				   status == BatteryManager.BATTERY_STATUS_FULL;
			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		}
	}
  
	/**
	 * Registered once from initialize for power connect, disconnect and battery changed
	 * broadcasts.
	 */
	private void registerPowerReceiver()
	{
		PowerConnectionReceiver receiver = new PowerConnectionReceiver();
		IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(receiver, filter);
	}

        private void requestLocationUpdate()
        {
            // Does not wait for a reply; lastLocation changes only when LocationListener receives
            // an OMLocationEvent.
            OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
            event.setForceUpdate(true);
            EventCenter.getInstance().broadcast(event);
        }

        /**
         * Provision callbacks are re-posted so onProvisionEvent runs on this thread under its
         * lock.
         */
        private class ProvisionCallbackListener implements ProvisionReceiver.ProvisionCallback
        {
            @Override
            public void onProvisionCallback(OMProvisionEvent event)
            {
            	Logger.i(TAG, "onProvisionCallback");

		if (event != null)
		{
                     ProvisionOperationState operationState = event.getOperationState();
                     ProvisionResult result = event.getResult();

			ProvisionEvent e = new ProvisionEvent(operationState, result);
			postEvent(e);
                    }
            }
        }

	/**
	 * The new locale is read from Locale.getDefault when the event arrives, not from the event
	 * itself.
	 */
	private class LocaleListener extends OMEventReceiver<OMLocaleEvent>
	{
		@Override
		public void onEvent(OMLocaleEvent e)
		{
			Logger.i(TAG, "received locale change event");

			if (e != null)
			{
				String locale = Locale.getDefault().toString();

				LocaleEvent event = new LocaleEvent(locale);
				postEvent(event);
			}
		}
	}

	private class PerceptronListener extends OMEventReceiver<OMDemeterPerceptronEvent>
	{
		@Override
		public void onEvent(OMDemeterPerceptronEvent e)
		{
			// Copies the scan list, session ids and event type into a queued PerceptronEvent for
			// handleDemeterEvent.
			PerceptronEvent event = new PerceptronEvent(e.getWifiNetworkList(), e.getCurrentSessionId(), e.getBaseSessionId(), e.getEventType(),
					e.getNoConnectReason());
			postEvent(event);
		}
	}

	/**
	 * Queues a HeartBeatEvent, so the heartbeat record is written on this thread.
	 */
	private class HeartBeatListener extends OMEventReceiver<OMHeartBeatRecordEvent>
	{
	    @Override
	    public void onEvent(OMHeartBeatRecordEvent e)
	    {
	          HeartBeatEvent event = new HeartBeatEvent();
                  postEvent(event);
	    }
	}

	private class FlightInfoListener extends OMEventReceiver<FlightInfoAvailableEvent>
	{
		@Override
		public void onEvent(FlightInfoAvailableEvent e)
		{
			// Queued so the flight record is attached on this thread, alongside the connection
			// events that create authRecordBuilder.
			FlightInfoEvent event = new FlightInfoEvent(e.getFlightInfo());
			postEvent(event);
		}

	}

	private class VpnActionListener extends OMEventReceiver<OMVpnActionEvent>
	{
		@Override
		public void onEvent(OMVpnActionEvent e)
		{
			synchronized (DemeterManager.this)
			{
				// Copies every VPN event field into a queued VpnActionEvent for onVpnActionEvent.
				VpnActionEvent event = new VpnActionEvent(e.getActionType(), e.getVpnInfo(), e.isConnectionSuccess(),
						e.getFailureReason(), e.getDuration(), e.getBytesTx(), e.getBytesRx());
				postEvent(event);
			}
		}
	}

	/**
	 * Replaces lastLocation on the caller's thread with a new LocationFix; the coordinates arrive
	 * as strings and Double.parseDouble throws on text it cannot parse.
	 */
	private class LocationListener extends OMEventReceiver<OMLocationEvent>
	{
		@Override
		public void onEvent(OMLocationEvent event)
		{
			// update last known location
			if (event != null)
			{
				lastLocation = new LocationFix();

				lastLocation.latitude = Double.parseDouble(event.getLat());
				lastLocation.longitude = Double.parseDouble(event.getLong());
				lastLocation.provider = event.getProvider();
				lastLocation.accuracy = event.getAccuracy();
				lastLocation.time = event.getElapsedRealTime();
				lastLocation.altitude = event.getAltitude();
				lastLocation.bearing = event.getBearing();
				lastLocation.speed = event.getSpeed();
			}
		}
	}

	/**
	 * A Wi-Fi rating stays in currentRating with its SSID and BSSID until the next disconnect
	 * record; any other network type is saved to prefs as the cellular rating for the next
	 * inactive record, replacing an earlier one, and currentRating is cleared.
	 */
	private class UserRatingListener extends OMEventReceiver<UserRatingEvent>
	{
		@Override
		public void onEvent(UserRatingEvent event)
		{
			synchronized (DemeterManager.this)
			{
				Logger.i(TAG, "onRatingEvent");
				if (event != null)
				{
					if (event.getNetworkType() != null)
					{
						// set current rating state
						currentRating = new RatingState(event.getNetworkType(), event.getRating());
						if (currentRating.networkType == EnumOMNetworkType.WIFI)
						{
							currentRating.ssid = event.getSsid();
							currentRating.bssid = event.getBssid();
						}
						else
						{
							// save cellular rating
							DemeterPrefs.clearInactiveCellularRating(context);
							DemeterPrefs.saveInactiveCellularRating(context, currentRating.rating);
							currentRating = null;
						}
					}
				}
			}
		}
	}

        /**
         * Builds the activity snapshot added to scan records: the moving flag from
         * ActivityDetectionUtil plus one ActivityRecord per probable activity, with type and
         * confidence mapped through DemeterUtils, and the detection and elapsed times. The result
         * replaces activityRecordHolder under the lock.
         */
        private class ActivityUpdateListener extends OMEventReceiver<OMActivityUpdateEvent>
        {
            @Override
            public void onEvent(OMActivityUpdateEvent event)
            {
                synchronized(DemeterManager.this)
                {
                    List<DetectedActivity> activityRecords = event.getProbableActivities();
                    
                    boolean moving = ActivityDetectionUtil.isMoving();
                    
                    activityRecord = new ActivityRecognitionRecord.ActivityRecognitionRecordBuilder();
                    activityRecord.addMoving(moving);
                    
                    for (int i=0; i < activityRecords.size(); i++)
                    {
                        DetectedActivity activityRecord2 = activityRecords.get(i);
                        
                        int activityType = DemeterUtils.getDetectedActivity(activityRecord2.getActivityType());
                        int confidence = DemeterUtils.getActivityRank(activityRecord2.getConfidence());
                        
                        ActivityRecord.ActivityRecordBuilder builder = new ActivityRecord.ActivityRecordBuilder();
                        builder.addConfidence(confidence);
                        builder.addDetectedActivity(activityType);
                        
                        ActivityRecord record = builder.build();
                        activityRecord.addRecord(record);
                    }
                    activityRecord.addTimeStamp(event.getDetectionTime());
                    activityRecord.addEndTimeStamp(event.getElapsedRealTimeMillis());
                                                         
                    activityRecordHolder= activityRecord.build();
                }
            }
        }
        
	/**
	 * Private events carry copies of external data onto this thread; onEvent picks the handler by
	 * type.
	 */
	private class ProvisionEvent extends Event
	{
		ProvisionOperationState operationState;
		ProvisionResult result;

		public ProvisionEvent(ProvisionOperationState operationState, ProvisionResult result)
		{
			super("ProvisionEvent");
			this.operationState = operationState;
			this.result = result;
		}
	}

	private class VpnActionEvent extends Event
	{
		private OMVpnActionEvent.VpnActionType actionType;
		private VpnInfo vpnInfo;
		private boolean connectionSuccess;
		private String failureReason;
		private double bytesTx;
		private double bytesRx;
		private double duration;

		private VpnActionEvent(OMVpnActionEvent.VpnActionType actionType, VpnInfo vpnInfo, boolean connectionSuccess, String failureReason, double duration,
				double bytesTx, double bytesRx)
		{
			super("VpnActionEvent");

			this.actionType = actionType;
			this.vpnInfo = vpnInfo;
			this.connectionSuccess = connectionSuccess;
			this.failureReason = failureReason;
			this.duration = duration;
			this.bytesTx = bytesTx;
			this.bytesRx = bytesRx;
		}
	}

	private class FlightInfoEvent extends Event
	{
		private final FlightInfo flightInfo;
		FlightInfoEvent(FlightInfo flightInfo)
		{
			super("FlightInfoEvent");
			this.flightInfo = flightInfo;
		}
	}
        
        
	private class LocaleEvent extends Event
	{
		private String locale;

		public LocaleEvent(String locale)
		{
			super("LocaleEvent");
			this.locale = locale;
		}
	}

	private class PerceptronEvent extends Event
	{
		private final List<WiFiNetwork> wifiNetworks;
		private final String currentSessionId;
		private final String baseSessionId;
		private final EnumDemeterEventType eventType; 

		public PerceptronEvent(List<WiFiNetwork> wifiNetworks,String currentSessionId,String baseSessionId,EnumDemeterEventType eventType, int noConnectReason)
		{
			super("DemeterPerceptronEvent");
			this.wifiNetworks = wifiNetworks;
			this.currentSessionId = currentSessionId;
			this.baseSessionId = baseSessionId;
			this.eventType = eventType;
		}
	}
        
	private class HeartBeatEvent extends Event
	{
            HeartBeatEvent()
            {
                super("HeartBeatRecordEvent");
            }
	}

	/**
	 * Posted to itself every 5 minutes by scheduleUsageCounter.
	 */
	private class UsageCounterEvent extends Event
	{
		UsageCounterEvent()
		{
			super("UsageCounterIncrementEvent");
		}
	}

	/**
	 * Rebuilds the device record on the caller's thread when an active preference profile exists;
	 * an SMCException is logged and the old record stays.
	 */
	private class PreferenceProfileListener extends OMEventReceiver<OMPreferenceProfileChangeEvent>
	{
		@Override
		public void onEvent(OMPreferenceProfileChangeEvent event)
		{
			try
			{
				PreferenceProfileProvider smcPreferenceProfileManager = SolleVel.getSMCPreferenceProfileManager();
				if (smcPreferenceProfileManager != null && smcPreferenceProfileManager.getActive() != null)
				{
					deviceRecord = getDeviceRecord();
				}
			}
			catch (SMCException smcEx)
			{
				Logger.w(TAG, "Error in PreferenceProfileChangeReceiver", smcEx.toString());
			}
		}
	}

	/**
	 * One connection progress update; the meaning of extras depends on status: ConnectivityFlags,
	 * InheritSourceCodes or an Integer disconnect reason.
	 */
	private class ConnectionEvent extends Event
	{
		private final EnumConnectionStatus status;
		private final Connection connection;
		private final CompositeAccumulator accumulator;
		private final EnumConnectionMode connectionMode;
		private final EnumOMNetworkType networkType;
		private final Object extras;
		private final String currentSessionId;
		private final String BaseSessionId;

		ConnectionEvent(EnumConnectionStatus status, Connection connection, EnumConnectionMode connectionMode,
				EnumOMNetworkType networkType, int statusCode, CompositeAccumulator accumulator, String currentSessionId,
				String BaseSessionId, Object extras)
		{
			super("ConnectionEvent");
			this.status = status;
			this.connection = connection;
			this.connectionMode = connectionMode;
			this.networkType = networkType;
			this.accumulator = accumulator;
			this.currentSessionId = currentSessionId;
			this.BaseSessionId = BaseSessionId;
			this.extras = extras;
		}
	}

	private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent>
	{
		@Override
		public void onEvent(OMConnectionProgressEvent e)
		{
			if (e != null)
			{
				// Every field is copied into the queued event, so the handler works on the values
				// as they were when the update arrived.
				ConnectionEvent event = new ConnectionEvent(e.getStatus(), e.getNetwork(), e.getConnectionMode(), e
						.getNetworkType(), e.getStatusCode(), e.getAccumulator(), e.getCurrentSessionId(), e.getBaseSessionId(),e.getExtras());
				postEvent(event);
			}
		}

	}

	private class SpeedTestEvent extends Event
	{
		private final SMCSpeedTestStats stats;
		private final int testType;
		private final Connection connection;
		private final long endTime;
		private final int statusCode;
		private final boolean userTriggered;

		SpeedTestEvent(SMCSpeedTestStats stats, int testType, boolean userTriggered, Connection connection, long endTime, int statusCode)
		{
			super("SpeedTestEvent");
			this.stats = stats;
			this.testType = testType;
			this.userTriggered = userTriggered;
			this.statusCode = statusCode;
			this.connection = connection;
			this.endTime = endTime;
		}
	}

	private class SpeedTestListener extends OMEventReceiver<OMSpeedTestCompleteEvent>
	{
		@Override
		public void onEvent(OMSpeedTestCompleteEvent e)
		{
			if (e != null)
			{
                                // Copies the stats, test type, trigger, network, end time and
                                // status code into a queued SpeedTestEvent.
                                SpeedTestEvent event = new SpeedTestEvent(e.getSMCSpeedTestStats(), e.getTestType(), e.getIsUserTriggered(),
                                                e.getNetwork(), e.getEndTime(), e.getStatusCode());

				postEvent(event);
			}
		}
	}

	/**
	 * For a successful probe, builds a standalone active session from the probe's accumulator on
	 * the caller's thread: start state with source "probe", association ValidIP with DHCP data,
	 * auth result from the accumulator with the connection status code as inherit source, a
	 * captive portal AmIOn with result 1, and an end time. Both session ids come from
	 * getSessionId, and any exception is logged.
	 */
	private class ThemisProbeListener extends OMEventReceiver<OMThemisProbeEvent>
	{
		@Override
		public void onEvent(OMThemisProbeEvent e)
		{
			synchronized (DemeterManager.this)
			{
				try
				{
					if (e != null && e.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.SUCCESSFUL)
					{
						Logger.d(TAG, "OMThemisProbeDoneEvent received ");

						CompositeAccumulator accumulator = (CompositeAccumulator) e.getAccumulator();

						WiFiNetwork probedNw = e.getProbingNetwork();
						String currentSessionId = e.getSessionId();
						String baseSessionId = e.getSessionId();
						// session builder
						ActiveSession activeSessionBuilder = new ActiveSession();

						// build Connection Detail Record
						ActiveStartState connDetailBuilder = activeSessionBuilder.new ActiveStartState();
						connDetailBuilder.timeStamp = System.currentTimeMillis();
						connDetailBuilder.connectionSource = "probe";
						connDetailBuilder.baseSessionId = currentSessionId;
						connDetailBuilder.signalStrength = probedNw.getSignalLevel();
						connDetailBuilder.activeNetworkRecord = RecordContextBuilder.buildNetworkRecord(probedNw, accumulator);

						NetworkListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(RecordContextBuilder
								.getNetworkRecordList(context));
						connDetailBuilder.scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord, buildGeoRecord(), mobileRecordProvider.getMobileRecord(),
								activityRecordHolder);

						connDetailBuilder.deviceRecord = deviceRecord;
						connDetailBuilder.authType = NetworkUtil.getAccessProcedure(e.getAuthMethod());
						connDetailBuilder.decisionSource = getNetworkSourceType(probedNw);

						// build Association Record
						AssociationState associationBuilder = activeSessionBuilder.new AssociationState();
						associationBuilder.startTimeStamp = DemeterUtils.getConnectionStartTime(accumulator);
						activeSessionBuilder.activeStartRecord = RecordContextBuilder.buildActiveStartRecord(connDetailBuilder);
						associationBuilder.resultCode = "ValidIP";
						associationBuilder.ipStack = RecordContextBuilder.buildDhcpInfoRecord(accumulator, ApplicationPrefs.getInstance(context).reportWiFiIP());
						associationBuilder.endTimeStamp = DemeterUtils.getDhcpAcquiredTime(accumulator);

						// build Auth Record
						AuthState authState = activeSessionBuilder.new AuthState();
						// Unlike the connection flow, the auth result comes straight from the
						// accumulator instead of connection events.
						authState.result = DemeterUtils.getLoginResult(accumulator);
						activeSessionBuilder.authRecord = RecordContextBuilder.buildAuthRecord(authState, accumulator);

						activeSessionBuilder.authRecord.inheritSource = DemeterUtils.getConnectionStatusCode(accumulator);

						associationBuilder.signalStrength = probedNw.getSignalLevel();
						// add association record to auth model
						activeSessionBuilder.authRecord.associationRecord = RecordContextBuilder.buildAssociationRecord(associationBuilder);

						activeSessionBuilder.networkRecord = RecordContextBuilder.buildNetworkRecord(probedNw, accumulator);

						// amion
						AmIOnState amIOnState = activeSessionBuilder.new AmIOnState();
						amIOnState.startTimeStamp = DemeterUtils.getAmIOnTime(accumulator, true);
						amIOnState.connectionType = "captiveportal";
						amIOnState.result = 1;
						amIOnState.endTimeStamp = DemeterUtils.getAmIOnTime(accumulator, false);
						activeSessionBuilder.authRecord.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnState, true, accumulator);

						// final end time
						long endTime = NumberParser.getLong(accumulator.getValue("ProbeEndTime"));
						// A non-positive ProbeEndTime falls back to the current time.
						activeSessionBuilder.endTimeStamp = endTime > 0 ? endTime : System.currentTimeMillis();

						createProbeRecord(activeSessionBuilder,currentSessionId,baseSessionId);
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, ex);
				}
			}

		}
	}

	// records upload thread
	private void startUploadThread()
	{
		// Starts an upload thread only when shouldUpload allows and no earlier one is still alive,
		// so at most one runs at a time.
		if (shouldUpload())
		{
			if (uploadThread == null || !uploadThread.isAlive())
			{
				// start thread
				uploadThread = new NamedThread(new Runnable()
                                {
                                        @Override
					public void run()
                                        {
						// The time is stamped before uploading, so the hourly gate counts from the
						// attempt whatever its outcome.
						ApplicationPrefs.getInstance(context).setLastDemeterUploadTime(System.currentTimeMillis());
						uploadManager.uploadRecords("Demeter","Queued/Records");
					}

				}, "OM.demeter.uploadThread");
				uploadThread.start();

				Logger.i(TAG, "uploadRecords");
			}
		}
	}

	// vpn upload session
	private void uploadVpnSession()
	{
		// Needs both tunnel and host names, unlike flushVpnCounter which needs either; saves a
		// snapshot as the last VPN record without resetting vpnBuilder, so each UPDATE saves the
		// growing totals again.
		if (!StringUtils.isNullOrEmpty(vpnBuilder.tunnelName) && !StringUtils.isNullOrEmpty(vpnBuilder.hostName))
		{
			vpnBuilder.endTimeStamp = System.currentTimeMillis();
			VpnRecord vpnRecord = RecordContextBuilder.buildTunnelRecord(vpnBuilder);
			DemeterPrefs.saveLastVpnRecord(vpnRecord, context);
		}
	}

        /**
         * Cancels job 100, the id scheduleHeartbeat uses, on API 21 and later, or the pending
         * alarm on older levels when one was set.
         */
        public void cancelHeartBeatJob()
        {
            
            if (DeviceInfo.getAndroidSdkVersion() >= 21)
            {
                JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                mJobScheduler.cancel(100);
            }
            else
            {
                if (alarmManager != null)
                {
                    alarmManager.cancel(heartbeatIntent);
                }
            }
            
        }

	/**
	 * Gathers current device facts into a RecordContextBuilder.DeviceInfo and builds the record
	 * with the shared deviceRecordBuilder, which initialize creates. The permission and battery
	 * optimization flags use 1 and 0, and -1 below API 23 where they are not checked.
	 */
	public DeviceRecord getDeviceRecord()
	{
		String securedDeviceId = null;

		// check the application activated state
		int omApplicationStateCode = ApplicationPrefs.getInstance(context).getAppActivatedState();
		Logger.i(TAG, "applicationState = ", omApplicationStateCode);

		// While the activation state is 0 a fixed id is reported instead of the secured device id.
		if (omApplicationStateCode != 0)
		{
			securedDeviceId = DeviceInfo.getSecuredDeviceId(context);
		}
		else
		{
			securedDeviceId = "123456789";
		}

		// locale
		String locale = Locale.getDefault().toString();

		// os version
		String androidRelease = DeviceInfo.getAndroidRelease();

		// preference profile name
		Config config = Config.getInstance(context);

		String profileID = config.getProfileID();
		String profileVersion = config.getProfileVersion();

		// A non-empty profile version gets a V prefix, so "3" becomes "V3"; empty or null becomes
		// "V0".
		if (!StringUtils.isNullOrEmpty(profileVersion))
		{
			profileVersion = String.format("V%1s", profileVersion);
		}
		else
		{
			profileVersion = "V0";
		}

		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String networkName;
		String mobileCarrierName;
      		
                RecordContextBuilder.DeviceInfo deviceInfo = new RecordContextBuilder.DeviceInfo();

		// Without telephony the operator name and SIM operator are both reported as "-1".
		if (tManager != null)
		{
			networkName = tManager.getNetworkOperatorName();
			mobileCarrierName = tManager.getSimOperator();
		}
		else
		{
			networkName = "-1";
			mobileCarrierName = "-1";
		}
               
		deviceInfo.networkName = networkName;
		deviceInfo.mobileCarrierNumber = mobileCarrierName;
                
                PermissionManager permissionManager = PermissionManager.getInstance(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (permissionManager.hasLocationPermission())
                    {
                        deviceInfo.locationPermissionInfo= 1;
                    }
                    else
                    {
                        deviceInfo.locationPermissionInfo = 0;
                    }
                }
                else
                {
                    deviceInfo.locationPermissionInfo = -1;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    PowerManager pManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    if (pManager.isIgnoringBatteryOptimizations(packageName))
                    {
                        deviceInfo.whiteBatteryInfo= 1;
                    }
                    else
                    {
                        deviceInfo.whiteBatteryInfo= 0;
                    }
                }
                else
                {
                    deviceInfo.whiteBatteryInfo = -1;
                }
		deviceInfo.installId = securedDeviceId;
		deviceInfo.productName = appLabel;
		deviceInfo.productVersion = appVersion;
		deviceInfo.language = locale;
		deviceInfo.osVersion = androidRelease;
		deviceInfo.profileId = profileID;
		deviceInfo.profileVersion = profileVersion;
		deviceInfo.manufacturerName = android.os.Build.MANUFACTURER;
		deviceInfo.modelName = android.os.Build.MODEL;
		deviceInfo.sdkVersion = "1.12.1.813";
		deviceInfo.applicationId = packageName;

		// add hotspot uuid
		DsPrefs prefs = DsPrefs.getInstance(context);
		String hotspotUuid = prefs.getUuid();
		if (!StringUtils.isNullOrEmpty(hotspotUuid))
		{
			deviceInfo.hotspotUuid = hotspotUuid;
		}

		// add preference profile
		try
		{
			PreferenceProfileProvider smcPreferenceProfileManager = SolleVel.getSMCPreferenceProfileManager();
			if (smcPreferenceProfileManager != null)
			{
				ISMCPreferenceProfile profile = smcPreferenceProfileManager.getActive();
				if (profile != null)
				{
					deviceInfo.preferenceProfileId = profile.getID();
					deviceInfo.preferenceProfileVersion = profile.getVersion();
					deviceInfo.preferenceProfileName = profile.getName();
					// The cast assumes the active profile is a PreferenceProfile.
					deviceInfo.preferenceProfileType = ((PreferenceProfile) profile).getStrType();
				}
			}
		}
		catch (SMCException smcEx)
		{
			Logger.e(TAG, "SMCException:", smcEx.getMessage());
		}

		return RecordContextBuilder.buildDeviceRecord(deviceRecordBuilder, deviceInfo);
	}

	/**
	 * Exposes the live counter shared with the usage ticks, not a copy.
	 */
	public WifiSessionCounter getSessionUsageInstance()
	{
		return sessionUsageCounter;
	}

	/**
	 * Creates the collaborators the handlers use, builds the device record, moves a leftover last
	 * cell record into the stored list, registers power broadcasts and starts the usage tick and
	 * heartbeat chains. Each call registers subscribers and receivers again, so it is meant to run
	 * once.
	 */
	public void initialize(boolean sendremote)
	{

		emailSender = new DemeterRecorder(sendremote, this.context);

		// provisioning status receiver for demeter manager
		provisionReceiver = new ProvisionReceiver();

		// upload manager
		uploadManager = new DemeterUploader(this.context);

		new DemeterPerceptronController(this.context);

		// location
		lastKnownLocation = new Location("");
		new Location("");

		// Must exist before getDeviceRecord below, which builds with it.
		deviceRecordBuilder = (DeviceRecord.DeviceRecordBuilder) RecordFactory.createBuilder(RecordFactory.DEVICE);

		registerEventSubscribers();

		// extract device and network records
		deviceRecord = getDeviceRecord();

                mobileRecordProvider = new MobileRecordHelper(this.context);
		CellUsageRecord lastRecord = DemeterPrefs.getLastCellRecord(context);
                
		// A last cell record left from an earlier run is moved into the stored list and removed as
		// the last record.
		if (lastRecord != null)
		{
			DemeterPrefs.appendCellRecord(this.context, lastRecord);
			DemeterPrefs.clearLastCellRecord(this.context);
		}
		
		registerPowerReceiver();
		// initiate usage recording
		scheduleUsageCounter();
                scheduleHeartbeat();
                                                
	}
         
        /**
         * From API 21, schedules persisted job 100 for HeartbeatRecordService to run between
         * 3600000 ms (1 hour) and 3900000 ms (65 minutes) from now, charging or not; scheduling
         * the same id again replaces the pending job. Older levels set a one-shot elapsed-realtime
         * wakeup alarm one hour ahead that broadcasts to HeartbeatRecordReceiver.
         */
        private void scheduleHeartbeat()
        {
            if (DeviceInfo.getAndroidSdkVersion() >= 21)
            {
                ComponentName serviceComponent = new ComponentName(context, HeartbeatRecordService.class);
                JobInfo.Builder builder = new JobInfo.Builder(100,serviceComponent);
                builder.setPersisted(true);
                builder.setMinimumLatency(3600000);
                builder.setOverrideDeadline(3900000);
                builder.setRequiresCharging(false);
                JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS)
                {
                    Logger.i(TAG, "HeartBeatRecord job scheduled!");
                }
                else 
                {
                    Logger.e(TAG, "Fail to Schedule HeartBeatRecord job!");
                }
            }
            else
            {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, HeartbeatRecordReceiver.class);
                heartbeatIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3600000,
                    heartbeatIntent);
                registerConnectivityReceiver();

            }
        }

	/* --------------- overrides ---------------- */

	@Override
	protected void onEvent(Event event)
	{
		// Dispatches queued events on this thread; null is ignored and unknown types fall through.
		// Exceptions from any handler are logged with their stack trace and do not stop the
		// thread, but a failing usage tick posts no next tick.
		if (event == null)
		{
			return;
		}

		try
		{
			Logger.v(TAG, "onEvent:", event.getName());

			if (event instanceof ConnectionEvent)
			{
				onConnectionEvent((ConnectionEvent) event);
			}
			else if (event instanceof LocaleEvent)
			{
				onLocaleEvent((LocaleEvent) event);
			}
			else if (event instanceof ProvisionEvent)
			{
				onProvisionEvent((ProvisionEvent) event);
			}
			else if (event instanceof SpeedTestEvent)
			{
				onSpeedTestEvent((SpeedTestEvent) event);
			}
			else if (event instanceof UsageCounterEvent)
			{
				onUsageCounterEvent((UsageCounterEvent) event);
			}
			else if (event instanceof VpnActionEvent)
			{
				onVpnActionEvent((VpnActionEvent) event);
			}
			else if (event instanceof PerceptronEvent)
			{
				onPerceptronEvent((PerceptronEvent) event);
			}
			else if (event instanceof HeartBeatEvent)
			{
				onHeartBeatEvent((HeartBeatEvent) event);
			}
			else if (event instanceof FlightInfoEvent)
			{
				onFlightInfoEvent((FlightInfoEvent) event);
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Exception:", e.getMessage());
                        Logger.e(TAG, Logger.getStackTraceString(e));
		}
	}
        
        public void setLastKnownLocation(double lat, double lon)
        {
            // Needs lastKnownLocation from initialize; buildGeoRecord calls it with every fix it
            // reports.
            lastKnownLocation.setLatitude(lat);
            lastKnownLocation.setLongitude(lon);
        }

        public void updateDeviceRecord()
        {
            Logger.i(TAG, "Updating device record");
            // Picks up current activation, permission, battery optimization, carrier and profile
            // values from getDeviceRecord.
            deviceRecord = getDeviceRecord();
        }
        
        
}
