package com.fendatro.smartconnect.network;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.event.EventCenter;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumPreferenceType;
import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumSpeedTestMode;
import com.fendatro.smartconnect.PreferenceProfileProvider;
import com.fendatro.smartconnect.ConnectionQualityThresholds;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SpeedTestResult;
import com.fendatro.smartconnect.connection.speedtest.PingResult;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestController;
import com.sollevel.conn.ConnectionManagerSM.ConnectionSwitchListener;
import com.sollevel.conn.ConnectionManagerSM.EnumQoESCheckStatusCode;
import com.sollevel.conn.ConnectionManagerSM.QoEHandler;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMConnectivityEvent.EventSource;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActiveInterfaceMonitor;
import com.sollevel.util.Logger;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * EnvMonitor monitors the network environment: it measures cellular QoE, caches it per network type and compares the QoE
 * of a connection against the cached cellular QoE or the profile thresholds.
 */
class EnvironmentMonitor implements QoEHandler, ConnectionSwitchListener
{
	private ActiveInterfaceMonitor cellularMonitor;
	private ActiveInterfaceMonitor wifiMonitor;
	private SpeedTestController speedTestRunner;
	private ConnectivityReceiver connectivityReceiver;
	private ScreenEventReceiver screenReceiver;
	private static HandlerThread handlerThread;
	private final Context context;
	private boolean testRunning = false;
	ISMCPreferenceProfile preferenceProfile;
	int mdsNetworkType;
	Hashtable<Integer, SpeedTestResult> qoeCache = new Hashtable<Integer, SpeedTestResult>();
	private static MonitorHandler handler;
	private boolean screenOn = true;
	private static int pendingWhat;
	private long testStartTime;
	private final ConnectionController networkManager;

	EnvironmentMonitor(Context context, ConnectionController nm)
	{
		this.context = context;
		this.networkManager = nm;
		try
		{
			PreferenceProfileProvider spm = SolleVel.getSMCPreferenceProfileManager();
			if (spm != null)
				preferenceProfile = spm.getActive();
		} catch (SMCException e)
		{
			Logger.w(TAG, "Error in fetching preference profile", e.toString());
		}
		cellularMonitor = createCellularMonitor();
		wifiMonitor = createWifiMonitor();
		speedTestRunner = new SpeedTestController(this.context, false);
		connectivityReceiver = new ConnectivityReceiver();
		screenReceiver = new ScreenEventReceiver();

		// initialize handler
		handlerThread = new HandlerThread("SMCEnvironment_handler");
		handlerThread.start();
		handler = new MonitorHandler(handlerThread.getLooper());

		// The connectivity and screen receivers are only subscribed when the profile asks for
		// tests on bearer change. The profile change receiver is always subscribed.
		if (this.preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag())
		{
			EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
			EventCenter.getInstance().subscribe(OMScreenEvent.class, screenReceiver);
			// assume screen is ON while receiver is being registered
			Network network = networkManager.getActiveNetwork();
			if (network instanceof MobileNetwork)
			{
				// An initial cellular check runs at once if mobile is already active, because no
				// connectivity event will arrive for the current bearer.
				checkCellularQoE((MobileNetwork) network);
			}
		}
		EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, new ProfileChangeReceiver());
	}

	private boolean startLatencyTest()
	{
		// Only one test runs at a time. A second request while one is running is ignored, yet
		// still returns true.
		if (!testRunning)
		{
			testRunning = true;
			testStartTime = System.currentTimeMillis();
			speedTestRunner.startLatencyTest(new LatencyTestListener());
			Logger.i(TAG, "Start auto latency speed test on cellular");
		}
		return true;
	}

	/**
	 * 
	 * This function starts a speed test or a latency test based on mode.
	 * 
	 * @param mode
	 */
	private void runCellularTest(EnumSpeedTestMode mode)
	{
		switch (mode)
		{
		case FULL_TEST:
			startSpeedTest(EnumSpeedTestMode.FULL_TEST);
			break;
		case MINI_TEST:
			startSpeedTest(EnumSpeedTestMode.MINI_TEST);
			break;
		default:
			startLatencyTest();
			break;
		}
	}

	/**
	 * Based on speedTestResult cache latency and speed test result .
	 * 
	 * @param stats
	 */
	private void cacheSpeedTestStats(SMCSpeedTestStats stats)
	{
		// The result is stored under the current mdsNetworkType, which is the type set by the last
		// checkCellularQoE or onSpeedTestComplete call. The timestamp is the test start, not the
		// completion.
		qoeCache.put(mdsNetworkType, new SpeedTestResult(stats, testStartTime));
		// Each cached result restarts the recheck timer, so a new test follows one cache interval
		// later.
		scheduleQoERecheck();
	}

	/**
	 * Based on pingResult cache latency test result
	 * 
	 * @param stats
	 */
	private void cacheLatencyStats(PingResult stats)
	{
		qoeCache.put(mdsNetworkType, new SpeedTestResult(stats, testStartTime));
		scheduleQoERecheck();
	}

	/**
	 * Report cached speedTest result to network manager.
	 * 
	 * @param cachedResult
	 */
	private void reportCachedQoE(SpeedTestResult cachedResult)
	{
		// A full speed test result is passed on as stats. Anything else is passed on as a plain
		// ping event.
		PingResult stats = cachedResult.getTestStats();
		if (stats instanceof SMCSpeedTestStats)
		{
			networkManager.notifySpeedTestStats((SMCSpeedTestStats) stats);
		}
		else
		{
			networkManager.notifyPingResult(stats);
		}
	}

	/**
	 * checkQoE on cellular and call runCellularTest based on preference profile
	 * 
	 * @param mNwk
	 */
	private void checkCellularQoE(MobileNetwork mNwk)
	{
		mdsNetworkType = mNwk.getMdsNetworkType();
		Logger.d(TAG, String.format("Current mdsNetworkType network %d", mdsNetworkType));
		SpeedTestResult stats = qoeCache.get(mdsNetworkType);
		if (stats != null) // cached QoE if exists
		{
			long timeDiff = stats.getTimeStamp();
			// The cache interval from the profile is in hours. For example, 2 hours after a test
			// at time T means the entry expires at T plus 7,200,000 ms.
			long expiryTime = TimeUnit.HOURS.toMillis(preferenceProfile.getQoECacheIntervalCellular()) + timeDiff;

			// If qoE not expired, report use cached one and return
			if (expiryTime > System.currentTimeMillis())
			{
				Logger.i(TAG, "For this network Cellular QoE exist");
				reportCachedQoE(stats);
				return;
			}
			else
			{
				Logger.i(TAG, "Cellular QoE expired for network %d", mdsNetworkType);
				// The expired entry is dropped before retesting, so a failed test leaves no stale
				// result behind.
				qoeCache.remove(mdsNetworkType);
			}
		}
		// Perform speedTest if qoE not cached.
		runCellularTest(preferenceProfile.getSpeedTestModeOnCellular());
	}

	/**
	 * Set boolean screenOn to true if screen is not locked, used to check cellularQoE depends on ScreenOn or not.
	 * 
	 * @param screenOn
	 */
	private void setScreenOn(boolean screenOn)
	{
		this.screenOn = screenOn;
		if (screenOn)
		{
			// Only one message is remembered while the screen is off. A later deferred message
			// overwrites an earlier one, and zero means none is pending.
			if (pendingWhat != 0)
			{
				// if previous message from the handler was never processed (because it happened while screen was off);
				handler.sendEmptyMessage(pendingWhat);
				// next message will be queued regardless of the screen state
				pendingWhat = 0;
			}
		}
	}

	/**
	 * Check whether the connection state is connected or online
	 */
	private boolean isConnected(EnumConnectionState connectionState)
	{
		boolean result = true;
		if (connectionState != EnumConnectionState.CONNECTED && connectionState != EnumConnectionState.ONLINE)
		{
			result = false;
		}
		else
		{
			Logger.d(TAG, "connected");
		}
		return result;
	}

	/**
	 * Starts speed test unless a test is already running
	 * 
	 * @param mode
	 *            - type of speed test to be done
	 */
	private boolean startSpeedTest(EnumSpeedTestMode mode)
	{
		// Same single-test rule as the latency test. A request while busy is dropped and reports
		// true.
		if (!testRunning)
		{
			testRunning = true;
			// Set the start time to the current time and start the test on SpeedTestController
			testStartTime = System.currentTimeMillis();
			speedTestRunner.startTest(new SpeedTestListener(), mode);
			Logger.i(TAG, "Start auto speed test on cellular");
		}
		return true;
	}

	/**
	 * Cancel any running speedTest on environment monitor
	 */
	private void cancelSpeedTest()
	{
		if (testRunning)
		{
			speedTestRunner.cancel();
			// The flag is cleared here as well, since a cancelled test may never send a completed
			// or failed notification.
			testRunning = false;
		}
	}

	/**
	 * check cellular monitor has is active interface in use or not
	 * 
	 * @return
	 */
	private boolean isCellularIdle()
	{
		// With no monitor, because active interface monitoring is disabled in the profile, the
		// interface always counts as idle.
		return (cellularMonitor == null) || !cellularMonitor.isActiveInterfaceInUse();
	}

	/**
	 * check wifi monitor has is active interface in use or not
	 * 
	 * @return
	 */
	private boolean isWifiIdle()
	{
		return (wifiMonitor == null) || !wifiMonitor.isActiveInterfaceInUse();
	}

	private class SpeedTestListener implements SpeedTestController.SpeedTestListener
	{
		@Override
		public void onNotify(SMCSpeedTestStats rte)
		{
			String state = rte.getState();
			// Intermediate latency and download results are cached as they arrive. The test stays
			// running until upload completes or the test fails.
			if (state.equals(OM_LATENCY_TEST_COMPLETED) || state.equals(OM_DOWNLOAD_TEST_COMPLETED))
			{
				cacheSpeedTestStats(rte);
			}
			else if (state.equals(OM_UPLOAD_TEST_COMPLETED))
			{
				testRunning = false;
				Logger.i(TAG, "Speed test completed");
				cacheSpeedTestStats(rte);
			}
			else if (state.equals(OM_CONNECTION_TEST_FAILED))
			{
				testRunning = false;
				Logger.i(TAG, "Speed test failed");
			}
		}
	}

	private class LatencyTestListener implements com.fendatro.smartconnect.connection.speedtest.SpeedTestController.LatencyListener
	{
		@Override
		public void onNotify(PingResult rte)
		{
			String state = rte.getState();
			if (state.equals(OM_LATENCY_TEST_COMPLETED))
			{
				// Clearing the running flag before caching lets a recheck scheduled from the cache
				// start a new test.
				testRunning = false;
				Logger.i(TAG, "latency Speed test completed");
				cacheLatencyStats(rte);
			}
			else if (state.equals(OM_CONNECTION_TEST_FAILED))
			{
				testRunning = false;
				Logger.i(TAG, "Speed test failed");
			}
		}
	}

	private ActiveInterfaceMonitor createCellularMonitor()
	{
		// The monitor exists only when monitoring is on both globally and for cellular. Its
		// thresholds come from the profile and the last argument is 3000 ms.
		if (preferenceProfile != null && preferenceProfile.getIsActiveInterfaceMonitoring()
				&& preferenceProfile.getAIMForCellular().isEnabled())
		{
			return new ActiveInterfaceMonitor(preferenceProfile.getAIMForCellular().getInBytesThreshold(),
					preferenceProfile.getAIMForCellular().getOutBytesThreshold(), 1000 * 3);
		}
		else
		{
			return null;
		}
	}

	private ActiveInterfaceMonitor createWifiMonitor()
	{
		// The Wi-Fi monitor follows the same rule, using the Wi-Fi settings.
		if (preferenceProfile != null && preferenceProfile.getIsActiveInterfaceMonitoring() && preferenceProfile.getAIMForWiFi().isEnabled())
		{
			return new ActiveInterfaceMonitor(preferenceProfile.getAIMForWiFi().getInBytesThreshold(),
					preferenceProfile.getAIMForWiFi().getOutBytesThreshold(), 1000 * 3);
		}
		else
		{
			return null;
		}
	}

	void unregisterReceivers()
	{
		EventCenter.getInstance().unsubscribe(connectivityReceiver);
		EventCenter.getInstance().unsubscribe(screenReceiver);
	}

	private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent>
	{
		@Override
		public void onEvent(OMScreenEvent event)
		{
			if (event != null)
			{
				setScreenOn(event.isScreenOn());
			}
		}
	}

	void onSpeedTestComplete(OMSpeedTestCompleteEvent event, MobileNetwork nwk)
	{
		// Taking the start time and network type from the event makes the cache entry carry the
		// external test's timestamp and network.
		testStartTime = event.getStartTime();
		mdsNetworkType = nwk.getMdsNetworkType();
		EnumSpeedTestMode testModeFromEvent = event.getTestMode();
		SMCSpeedTestStats stats = event.getSMCSpeedTestStats();
		// A latency-only test is stored as a ping result, so the QoE check later takes the
		// latency-only path for it.
		if (testModeFromEvent == EnumSpeedTestMode.LATENCY_ONLY)
			cacheLatencyStats((PingResult)stats);
		else
			cacheSpeedTestStats(stats);
	}

	/**
	 * 
	 * This function check active interface is free or not.
	 * 
	 * @return true if it's free false otherwise
	 */
	public boolean checkActiveInterfaceFreeOrNot()
	{
		// While a test is running the interface is reported free, so the test's own traffic does
		// not block auto-connect.
		boolean result = true;
		if (testRunning)
		{
			result = true;
		}
		else
		{
			Network activeNetwork = networkManager.getActiveNetwork();
			if (activeNetwork instanceof MobileNetwork)
			{
				MobileNetwork mNwk = (MobileNetwork) activeNetwork;
				mdsNetworkType = mNwk.getMdsNetworkType();
				// An idle cellular interface can also trigger a cached-or-new QoE check before
				// auto-connect goes ahead.
				if (isCellularIdle())
				{
					if (preferenceProfile != null
						&& (preferenceProfile.getType() == EnumPreferenceType.ALWAYS_BEST_CONNECTED || preferenceProfile
								.getPerformSpeedTestOnBearerChangeFlag()))
					{
						checkCellularQoE(mNwk);
					}
					result = true;
				}
				else
				{
					Logger.i(TAG, "Active interface is use, will not auto-connect now");
					result = false;
				}
			}
			else if (activeNetwork instanceof WifiNetwork)
			{
				if (isWifiIdle())
				{
					result = true;
				}
				else
				{
					Logger.i(TAG, "Active interface in use, will not auto-connect now");
					result = false;
				}
			}
			else
			{
				// With no active network the result stays true.
				Logger.i(TAG, "No active network currently");
			}
		}
		return result;
	}

	/**
	 * This function check QoE of connection using speedTest result and return EnumQoESCheckStatusCode
	 */
	@Override
	public EnumQoESCheckStatusCode checkQoEofConnection(SMCSpeedTestStats testStats)
	{
		EnumQoESCheckStatusCode qoeResult = EnumQoESCheckStatusCode.NONE;
		if (preferenceProfile == null)
		{
			return qoeResult;
		}
		if (preferenceProfile.getType() == EnumPreferenceType.ALWAYS_BEST_CONNECTED)
		{
			// get cachedQoE on mdsNetworkType
			SpeedTestResult cachedRes = qoeCache.get(mdsNetworkType);
			double downloadKbps = testStats.getAverageDownloadRate();
			double uploadKbps = testStats.getAverageUploadRate();
			if (cachedRes != null)
			{
				float updatedCellQoE = cachedRes.getLatency() * preferenceProfile.getCellularLatencyPercentage() / 100;
				// The cellular latency is scaled by the profile percentage before comparing. For
				// example, a cached 200 ms at 80 percent gives 160, so Wi-Fi must measure 160 ms
				// or less.
				if ((updatedCellQoE >= testStats.getLatency())
					&& (cachedRes.getDownloadRate() < downloadKbps || cachedRes.getUploadRate() < uploadKbps))
				{
					// WiFi Speed is good
					Logger.i(TAG, "WiFi Network has better QoE than cellular, switching primary interface to WiFi");
					qoeResult = EnumQoESCheckStatusCode.ABOVE_CELLULAR;
				}
				else
				{
					Logger.i(
							TAG,
							String.format(
									"Cellular network %d  latency= %.01f, downloadRate= %.01f, uploadRate= %.01f has better quality than"
									+ "wifi network latency= %.01f downloadRate= %.01f, uploadRate= %.01f", mdsNetworkType, updatedCellQoE,
									cachedRes.getDownloadRate(), cachedRes.getUploadRate(),
									testStats.getLatency(), downloadKbps, uploadKbps));
					qoeResult = EnumQoESCheckStatusCode.LESS_THAN_CELLULAR;
				}
			}
			else
			{
				// no cellular QoE yet
				Logger.i(TAG, "Cellular Network QoE doesn't exist");
				qoeResult = EnumQoESCheckStatusCode.ABOVE_CELLULAR;
			}
		}
		else
		{
			if (preferenceProfile.getIsQoECheckWiFi())
			{
				ConnectionQualityThresholds qoeParams = preferenceProfile.getQoEWiFiParam();
				if (qoeParams != null)
				{
					double downloadRate = testStats.getAverageDownloadRate() * 0.000976562;
					double uploadRate = testStats.getAverageUploadRate() * 0.000976562;
					// Latency must be at or under the threshold, and either scaled rate must be
					// strictly above its threshold. A rate equal to the threshold does not pass.
					if (qoeParams.getLatencyThreshold() >= testStats.getLatency()
							&& (qoeParams.getDownloadSpeedThreshold() < downloadRate || qoeParams.getUploadSpeedThreshold() < uploadRate))
					{
						// WiFi Speed is good
						Logger.i(TAG, "WiFi Network has better QoE than threshold, switching primary interface to WiFi");
						qoeResult = EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
					}
					else
					{

						Logger.i(
								TAG,
								String.format(
										"QoE failed on current network because required latency= %d, downloadRate=%d, uploadRate=%d "
										+ " is better quality than actual latency= %.01f,"
								+ " downloadRate=%.01f, uploadRate=%.01f", qoeParams.getLatencyThreshold(),
								qoeParams.getDownloadSpeedThreshold(), qoeParams.getUploadSpeedThreshold(), testStats.getLatency(),
								downloadRate, uploadRate));
						qoeResult = EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD;
					}
				}
				else
				{
					// A profile with the check enabled but no parameters lets Wi-Fi pass instead
					// of failing it.
					Logger.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
					qoeResult = EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
				}
			}
			else
			{
				qoeResult = EnumQoESCheckStatusCode.NONE;
			}
		}
		return qoeResult;
	}

	/**
	 * This function check QoE of connection using pingResult and return EnumQoESCheckStatusCode
	 */
	@Override
	public EnumQoESCheckStatusCode checkQoEofConnection(PingResult pingResult)
	{
		EnumQoESCheckStatusCode qoeResult = EnumQoESCheckStatusCode.NONE;
		if (preferenceProfile != null)
		{
			// get cachedQoE on mdsNetworkType
			SpeedTestResult cachedRes = qoeCache.get(mdsNetworkType);
			if (preferenceProfile.getType() == EnumPreferenceType.ALWAYS_BEST_CONNECTED)
			{
				// if there is any qoe present for that cellular network
				if (cachedRes != null && cachedRes.getLatency() != 0)
				{
					// check if cellular currentLatency has higher latency
					float updatedCellQoE = cachedRes.getLatency() * preferenceProfile.getCellularLatencyPercentage() / 100;
					if (updatedCellQoE >= pingResult.getLatency())
					{
						Logger.i(TAG, "WiFi Network have better QoE, switching primary interface to WiFi");
						qoeResult = EnumQoESCheckStatusCode.ABOVE_CELLULAR;
					}
					else
					{
						Logger.i(TAG, String.format("Cellular network %d  latency= %.01f has better quality than wifi network latency= %.01f",
								mdsNetworkType, updatedCellQoE, pingResult.getLatency()));
						qoeResult = EnumQoESCheckStatusCode.LESS_THAN_CELLULAR;
					}
				}
				else
				{
					// no cellular QoE yet
					Logger.i(TAG, "Cellular QoE doesn't exist");
					qoeResult = EnumQoESCheckStatusCode.ABOVE_CELLULAR;
				}
			}
			else
			{
				// check qoE is enabled for WiFi and then check Qos with thresholds
				if (preferenceProfile.getIsQoECheckWiFi())
				{
					ConnectionQualityThresholds qoeParams = preferenceProfile.getQoEWiFiParam();
					// Only a Wi-Fi latency at or above the threshold reaches the cellular
					// comparison. Null parameters and lower latencies both fall to
					// ABOVE_THRESHOLD.
					if (qoeParams != null && qoeParams.getLatencyThreshold() <= pingResult.getLatency())
					{
						// if cellular cached QoE also exist check latency of cellular only
						if (cachedRes != null && cachedRes.getLatency() != 0 && cachedRes.getLatency() >= pingResult.getLatency())
						{
							Logger.i(TAG, "WiFi latency is lower than threshold but it's better than cellular network, switching primary interface to WiFi");
							qoeResult = EnumQoESCheckStatusCode.ABOVE_CELLULAR;
						}
						else
						{
							Logger.i(
									TAG,
									String.format("QoE failed on current network because required latency= %d is quality than actual latency= %.01f and current cellular latency",
									qoeParams.getLatencyThreshold(), pingResult.getLatency()));
							qoeResult = EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD;
						}
					}
					else
					{
						Logger.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
						qoeResult = EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
					}
				}
				else
				{
					qoeResult = EnumQoESCheckStatusCode.NONE;
				}
			}
		}
		return qoeResult;
	}

	/**
	 * This function get environment preference profile and return EnumSpeedTestMode
	 */
	@Override
	public EnumSpeedTestMode getSpeedTestMode()
	{
		EnumSpeedTestMode testMode = EnumSpeedTestMode.NONE;
		if (preferenceProfile == null)
		{
			return testMode;
		}
		// Always-best-connected tests the cellular side to build the cache. Other profile types
		// test Wi-Fi against thresholds.
		if (preferenceProfile.getType() == EnumPreferenceType.ALWAYS_BEST_CONNECTED)
		{
			testMode = preferenceProfile.getSpeedTestModeOnCellular();
		}
		else
		{
			testMode = preferenceProfile.getSpeedTestModeOnWiFi();
		}
		return testMode;
	}

	/**
	 * This function schedule QoE check again after the cellular QoE cache interval
	 * 
	 */
	private void scheduleQoERecheck()
	{
		if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag())
		{
			Logger.i(
					TAG,
					String.format("CellularMonitoring will be again performed after %d hours",
							preferenceProfile.getQoECacheIntervalCellular()));
			// Any earlier recheck is removed first so that only one delayed recheck is ever
			// queued.
			handler.removeMessages(MSG_CELLULAR_CHANGE);
			handler.sendEmptyMessageDelayed(MSG_CELLULAR_CHANGE, TimeUnit.HOURS.toMillis(preferenceProfile.getQoECacheIntervalCellular()));
		}
	}

	/**
	 * ProfileChangeReceiver gets called when the preference profile changes, and updates the profile in environment monitor
	 * 
	 */
	private class ProfileChangeReceiver extends OMEventReceiver<OMPreferenceProfileChangeEvent>
	{
		@Override
		public void onEvent(OMPreferenceProfileChangeEvent event)
		{
			try
			{
				PreferenceProfileProvider spm = SolleVel.getSMCPreferenceProfileManager();
				if (spm != null)
				{
					// The monitors are rebuilt from the new profile, so changed thresholds take
					// effect immediately.
					preferenceProfile = spm.getActive();
					cellularMonitor = createCellularMonitor();
					wifiMonitor = createWifiMonitor();
					if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag())
					{
						// Subscribing again on every qualifying profile change relies on the event
						// center tolerating a receiver that is already subscribed.
						EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
						EventCenter.getInstance().subscribe(OMScreenEvent.class, screenReceiver);
						Network network = networkManager.getActiveNetwork();
						if (network instanceof MobileNetwork)
						{
							checkCellularQoE((MobileNetwork) network);
						}
						return;
					}
				}
				Logger.i(TAG, "Updated profile doesn't required performing cellular QoE ");
				// A profile that no longer asks for tests, or a missing profile manager, stops
				// events and the scheduled rechecks. Pending test results are still cached.
				EventCenter.getInstance().unsubscribe(connectivityReceiver);
				EventCenter.getInstance().unsubscribe(screenReceiver);
				handler.removeMessages(MSG_CELLULAR_CHANGE);
			}
			catch (SMCException e)
			{
				Logger.w(TAG, "Error in PreferenceProfileChangeReceiver", e.toString());
			}

		}
	}

	/**
	 * @Override notifyConnectionSwitch and cancel any running speedTest
	 */
	@Override
	public void notifyConnectionSwitch()
	{
		// cancel any running speedTest
		cancelSpeedTest();
	}

	private static final String MODULE = "SMCEnvironmentMonitor";
	private static final String TAG = MODULE;
	private static final String OM_LATENCY_TEST_COMPLETED = "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED";
	private static final String OM_DOWNLOAD_TEST_COMPLETED = "com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED";
	private static final String OM_UPLOAD_TEST_COMPLETED = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
	private static final String OM_CONNECTION_TEST_FAILED = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
	/**
	 * Zero is reserved by pendingWhat to mean no pending message, so message codes must be
	 * non-zero.
	 */
	private static final int MSG_CELLULAR_CHANGE = 1; // Cellular QoE recheck after the cache interval
	private static final int MSG_CELLULAR_CHANGE_DELAY = 2; // Cellular QoE check after cellular connection came up

	/**
	 * Handles scheduled cellular QoE checks
	 */
	class MonitorHandler extends Handler
	{
		MonitorHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// process this message only if the screen is on and the cellular interface is idle
			// otherwise, put it into pending until screen is turned on
			if (screenOn && isCellularIdle())
			{
				Network network = null;
				switch (msg.what)
				{
				case MSG_CELLULAR_CHANGE_DELAY:
					// Scheduled after the OS reported a connected mobile network
					network = networkManager.getActiveNetwork();
					if (network != null && network instanceof MobileNetwork)
					{
						checkCellularQoE((MobileNetwork) network);
					}
					break;
				case MSG_CELLULAR_CHANGE:
					network = networkManager.getActiveNetwork();
					if (network != null && network instanceof MobileNetwork)
					{
						checkCellularQoE((MobileNetwork) network);
					}
					break;
				default:
					Logger.e(TAG, "received:", msg.what);
				}
			}
			else
			{
				// mark this a pending event - this particular event will be processed at the moment when the screen is
				// back on
				pendingWhat = msg.what;
			}
		}
	}

	private class ConnectivityReceiver extends OMEventReceiver<OMConnectivityEvent>
	{
		@Override
		public void onEvent(OMConnectivityEvent event)
		{
			// Only OS-sourced events count. Events raised by the app itself are ignored here.
			if (event != null && event.getSource() == EventSource.OS)
			{
				Logger.i(TAG, "received OS connectivity change event");
				String networkType = event.getNetworkType();
				EnumConnectionState state = event.getConnectionState();

				if (isConnected(state) && NetworkUtil.isMobileType(networkType))
				{
					// schedule performing test after 10sec
					handler.sendEmptyMessageDelayed(MSG_CELLULAR_CHANGE_DELAY, 10 * 1000);
				}
				else
				{
					// cancel any running speed test
					cancelSpeedTest();
				}
			}
		}
	}
}
