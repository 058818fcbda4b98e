/*
 * Runs Wi-Fi quality-of-experience checks as a single shared instance. It listens on EventCenter
 * for connection progress, Wi-Fi RSSI, preference-profile changes and (below Nougat) screen
 * events, and posts test requests to SpeedTestHandler on a background HandlerThread. Test results
 * are compared with the active preference profile's thresholds; a failure disconnects the network,
 * and a pass posts the next test after the profile's interval. Shared state ties the pieces
 * together: speedTestRunning allows one test at a time, rssiDisconnectPending holds tests back
 * during a low-signal grace period, and lastMessageWhat stores a dropped request that is replayed
 * when a connectivity check passes. getInstance must run first, because the constructor starts the
 * thread and subscribes the receivers.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.event.EventCenter;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumSpeedTestMode;
import com.fendatro.smartconnect.PreferenceProfileProvider;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.ConnectionQualityThresholds;
import com.fendatro.smartconnect.connection.speedtest.PingResult;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestController;
import com.fendatro.smartconnect.network.ConnectionController;
import com.fendatro.smartconnect.network.Network;
import com.fendatro.smartconnect.network.WifiNetwork;
import com.sollevel.aid.AidRecordManager;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActiveInterfaceMonitor;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SmcController {
    private static final int MSG_RUN_FULL_SPEED_TEST = 1;
    private static final int MSG_RUN_MINI_SPEED_TEST = 2;
    private static final int MSG_RUN_LATENCY_TEST = 3;
    /**
     * Posted after the RSSI lag time so the signal is checked again before disconnecting.
     */
    private static final int MSG_CHECK_RSSI_AFTER_DELAY = 10;

    /**
     * Created on the first call to getInstance.
     */
    private static SmcController instance;
    private final Context context;
    private final SpeedTestController speedTestManager;
    private final ConnectionController networkManager;
    /**
     * Set by startSpeedTest and startLatencyTest and cleared by the listeners or onDisconnected;
     * while true, no second test starts.
     */
    private boolean speedTestRunning = false;
    /**
     * True while a low-RSSI recheck is queued; shouldRunSpeedTest defers tests while it is set.
     */
    private boolean rssiDisconnectPending = false;
    /**
     * Starts true and changes only through screen events, which are subscribed below Nougat only,
     * so on newer devices it stays true.
     */
    private boolean screenOn = true;
    /**
     * Latest reported RSSI, read later by disconnectOnLowRssi when the delayed recheck fires.
     */
    private int rssi = 0;
    /**
     * Milliseconds since the epoch; 0 means the first interval comparison always passes.
     */
    private long lastConnectivityTestTime = 0;
    private ConnectionProgressReceiver connectionProgressReceiver;
    private WifiRssiReceiver wifiRssiReceiver;
    private ScreenEventReceiver screenEventReceiver;
    private WifiNetwork currentNetwork;
    private ISMCPreferenceProfile preferenceProfile;
    private PreferenceProfileChangeReceiver preferenceChangeReceiver;
    private ActiveInterfaceMonitor activeInterfaceMonitor;
    /**
     * Starts as USER_CONN, which makes shouldRunQoeCheck skip checks until a Wi-Fi connected event
     * supplies the real mode.
     */
    private EnumConnectionMode connectionMode;
    private static final Object lock = new Object();
    /**
     * Message codes of delayed tests, kept so cancelPendingMessages can remove them; guarded by
     * lock.
     */
    private static ArrayList<Integer> pendingMessageIds;
    /**
     * The what of a test request dropped because the screen was off or a connectivity check had to
     * run first; 0 means none. ConnectionProgressReceiver replays it on CONNECTIVITY_CHECK_PASSED.
     */
    static private int lastMessageWhat;

    private static SpeedTestHandler handler;
    static private HandlerThread handlerThread;

    /**
     * Receives speed-test progress; acts on the upload-completed and failed states and ignores the
     * rest.
     */
    private class SpeedTestStatsListener implements SpeedTestController.SpeedTestListener {
        @Override
        public void onNotify(SMCSpeedTestStats stats) {
            String state = stats.getState();
            // Any result clears the stored replay request, because a test has just reported.
            SmcController.lastMessageWhat = 0;
            if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                speedTestRunning = false;
                Logger.i("SMCController", "Speed test completed");
                handleSpeedTestStats(stats, true);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                speedTestRunning = false;
                // A failed test that still measured a positive latency is judged on latency alone
                // (download=false).
                if (stats.getLatency() > 0) {
                    handleSpeedTestStats(stats, false);
                } else {
                    Logger.i("SMCController", "Speed test failed");
                }
            }
        }
    }

    /**
     * Receives latency-test results; a failure falls back to a connectivity test instead of a
     * disconnect.
     */
    private class LatencyTestListener implements SpeedTestController.LatencyListener {
        @Override
        public void onNotify(PingResult pingResult) {
            SmcController.lastMessageWhat = 0;
            String state = pingResult.getState();
            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                speedTestRunning = false;
                Logger.i("SMCController", "latency Speed test completed");
                handleLatencyTestResult(pingResult);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                speedTestRunning = false;
                Logger.i("SMCController", "Speed test failed, check connectivity");
                networkManager.testConnectivity();
            }
        }
    }

    class SpeedTestHandler extends Handler {
        SpeedTestHandler(Looper looper) {
            super(looper);
        }

        /**
         * Three gates, checked in this order, decide whether a test message runs. With the screen
         * off, the request is stored for replay and dropped. When deferIfInUse is set and more
         * than 5 minutes (300000 ms) have passed since the last connectivity test, a connectivity
         * test runs first and the request is stored; a passing check replays it. If the interface
         * is busy or an RSSI disconnect is pending, the same code is posted again 60 s later.
         * Example: with lastConnectivityTestTime still 0, the first full test always triggers a
         * connectivity check first.
         */
        private boolean shouldRunSpeedTest(Message msg, boolean deferIfInUse) {
            if (!screenOn) {
                SmcController.lastMessageWhat = msg.what;
                return false;
            }
            if (deferIfInUse && (System.currentTimeMillis() > lastConnectivityTestTime + 300000L)) {
                Logger.i("SMCController", "testConnectivity before running speed test");
                networkManager.testConnectivity();
                lastConnectivityTestTime = System.currentTimeMillis();
                SmcController.lastMessageWhat = msg.what;
                return false;
            }
            if ((activeInterfaceMonitor != null && activeInterfaceMonitor.isActiveInterfaceInUse()) ||
                    rssiDisconnectPending) {
                // The re-post is an empty message, so any msg.obj is lost; a deferred mini test
                // therefore runs later with deferIfInUse true.
                SmcController.handler.sendEmptyMessageDelayed(msg.what, 60000L);
                Logger.i("SMCController", "Active interface is busy defer Speed Test for time being");
                return false;
            }
            return true;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RUN_FULL_SPEED_TEST:
                    if (shouldRunSpeedTest(msg, true)) {
                        Logger.i("SMCController", "Start full Speed Test");
                        startSpeedTest(EnumSpeedTestMode.FULL_TEST);
                    }
                    break;
                case MSG_RUN_MINI_SPEED_TEST:
                    // deferIfInUse is true when obj is missing or not a Boolean, and otherwise the
                    // Boolean's value. onConnected sends FALSE so the first test after connecting
                    // skips the connectivity pre-check; a profile change sends an empty message,
                    // so it gets true.
                    if (shouldRunSpeedTest(msg, (msg.obj == null || !(msg.obj instanceof Boolean)) || (Boolean) msg.obj)) {
                        Logger.i("SMCController", "Start mini Speed Test");
                        startSpeedTest(EnumSpeedTestMode.MINI_TEST);
                    }
                    break;
                case MSG_RUN_LATENCY_TEST:
                    if (shouldRunSpeedTest(msg, true)) {
                        Logger.i("SMCController", "Start latency Speed Test");
                        startLatencyTest();
                    }
                    break;
                case MSG_CHECK_RSSI_AFTER_DELAY:
                    Logger.i("SMCController", "checking for RSSI above than threshold or not");
                    // There is no break, so the default error log is also written for this
                    // message.
                    disconnectOnLowRssi();
                    // falls through to the default log
                default:
                    Logger.e("SMCController", "received:", msg.what);
            }
        }
    }


    /**
     * The order matters: the handler thread starts before its looper is read, and the profile is
     * loaded before createActiveInterfaceMonitor, which depends on it. The receivers subscribe
     * only after the handler exists, because they post to it.
     */
    private SmcController(Context context, ConnectionController networkManager) {
        this.context = context;
        this.speedTestManager = new SpeedTestController(context, false);
        this.networkManager = networkManager;
        connectionMode = EnumConnectionMode.USER_CONN;

        screenEventReceiver = new ScreenEventReceiver();
        connectionProgressReceiver = new ConnectionProgressReceiver();
        wifiRssiReceiver = new WifiRssiReceiver();
        preferenceChangeReceiver = new PreferenceProfileChangeReceiver();
        pendingMessageIds = new ArrayList<>();

        handlerThread = new HandlerThread("SMCController_handler");
        handlerThread.start();
        SmcController.handler = new SpeedTestHandler(handlerThread.getLooper());
        try {
            PreferenceProfileProvider manager = SolleVel.getSMCPreferenceProfileManager();
            if (manager != null)
                preferenceProfile = manager.getActive();
        } catch (SMCException e) {
            e.printStackTrace();
        }
        activeInterfaceMonitor = createActiveInterfaceMonitor();
        AidRecordManager.getInstance().initialize(context);
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, preferenceChangeReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);

        // Don't listen to change screen on/off on Nougat
        if(DeviceInfo.getAndroidSdkVersion()< Build.VERSION_CODES.N) {
            EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventReceiver);
        }
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, wifiRssiReceiver);
        scheduleConnectivityCheckJob();

    }

    /**
     * Runs on Nougat and later only. It schedules job 101 for ConnectivityCheckService every 7
     * minutes (420000 ms) with a 3-minute (180000 ms) flex. The job is persisted across device
     * reboots. Scheduling the same id again replaces the job already scheduled.
     */
    void scheduleConnectivityCheckJob() {
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
            ComponentName componentName = new ComponentName(context, ConnectivityCheckService.class);

            JobInfo.Builder builder = new JobInfo.Builder(101, componentName);
            builder.setPersisted(true);
            builder.setRequiresCharging(false);
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
                builder.setPeriodic(420000L, 180000L);
            } else {
                builder.setPeriodic(420000L);
            }
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = jobScheduler.schedule(builder.build());
            if (result == JobScheduler.RESULT_SUCCESS) {
                Logger.i("SMCController", "Connectivity Check job scheduled!");
            } else {
                Logger.e("SMCController", "Fail to Schedule Connectivity Check job!");
            }
        }
    }

    /**
     * Reloads the active profile and rebuilds the interface monitor from it. If Wi-Fi QoE is
     * enabled, no test is running and the active network is Wi-Fi, it asks for a mini test with no
     * obj, so the connectivity pre-check applies.
     */
    private class PreferenceProfileChangeReceiver extends OMEventReceiver<OMPreferenceProfileChangeEvent> {
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event) {
            try {
                Logger.w("SMCController", "Preference profile is changed");
                PreferenceProfileProvider manager = SolleVel.getSMCPreferenceProfileManager();
                if (manager != null) {
                    preferenceProfile = manager.getActive();
                    activeInterfaceMonitor = createActiveInterfaceMonitor();
                    Network activeNetwork = networkManager.getActiveNetwork();
                    if (preferenceProfile != null && preferenceProfile.getIsQoECheckWiFi() && !speedTestRunning && activeNetwork != null && activeNetwork instanceof WifiNetwork) {
                        SmcController.handler.sendEmptyMessage(MSG_RUN_MINI_SPEED_TEST);
                    }
                }
            } catch (SMCException e) {
                Logger.e("SMCController", "PreferenceProfileChangeReceiver exception ", e.toString());
            }
        }
    }

    /**
     * Handles Wi-Fi events only. DISCONNECTED, RE_LOGIN and CONNECTED_WALLED are all treated as
     * losing the network.
     */
    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            Logger.d("SMCController", "OMConnectionProgressEvent " + event.getStatus().toString());
            if (event.getNetworkType() == EnumOMNetworkType.WIFI) {
                if (event.getStatus() == EnumConnectionStatus.CONNECTED) {
                    onConnected(event);
                } else if (event.getStatus() == EnumConnectionStatus.DISCONNECTED
                        || event.getStatus() == EnumConnectionStatus.RE_LOGIN
                        || event.getStatus() == EnumConnectionStatus.CONNECTED_WALLED) {
                    onDisconnected();
                } else if (event.getStatus() == EnumConnectionStatus.CONNECTIVITY_CHECK_PASSED) {
                    if (SmcController.lastMessageWhat != 0) {
                        // Replays the request stored by shouldRunSpeedTest, then clears it so it
                        // runs only once.
                        SmcController.handler.sendEmptyMessage(SmcController.lastMessageWhat);
                        SmcController.lastMessageWhat = 0;
                    }
                }
            }
        }
    }

    private class WifiRssiReceiver extends OMEventReceiver<OMWiFiRssiEvent> {
        @Override
        public void onEvent(OMWiFiRssiEvent event) {
            onRssiChanged(event.getRssi());
        }
    }

    private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent> {
        @Override
        public void onEvent(OMScreenEvent event) {
            if (event != null)
                onScreenStateChanged(event.isScreenOn());
        }
    }

    /**
     * A screen-on event runs a connectivity test only when more than 2 minutes (120000 ms) have
     * passed since the last one. Example: 90 s after the last test, nothing runs; 150 s after it,
     * a test runs and the timestamp moves. The shared timestamp also pushes back the 5-minute
     * pre-test check.
     */
    private void onScreenStateChanged(boolean state) {
        screenOn = state;
        // Don't test connectivity on every screen unlock, test only if interval is met.
        if (state && (System.currentTimeMillis() > (lastConnectivityTestTime + 120000L))) {
            Logger.i("SMCController", "testConnectivity onScreenEvent when time elapsed");
            networkManager.testConnectivity();
            lastConnectivityTestTime = System.currentTimeMillis();
        }
    }

    /**
     * download is true for a completed full or mini test and false for a failed test that still
     * has a latency. The method returns early for non-Wi-Fi networks or when shouldRunQoeCheck
     * says to skip. A pass posts the next test in the profile's mode after the interval; a failure
     * disconnects with reason code 21.
     */
    private void handleSpeedTestStats(SMCSpeedTestStats stats, boolean download) {
        int disconnectCode;
        Network activeNetwork = networkManager.getActiveNetwork();
        if (activeNetwork == null || !(activeNetwork instanceof WifiNetwork))
            return;
        currentNetwork = (WifiNetwork) activeNetwork;
        if (!shouldRunQoeCheck(currentNetwork, connectionMode))
            return;
        try {
            Logger.i("SMCController", "Speed test stats ::", stats.toString());
            if (preferenceProfile != null) {
                ConnectionQualityThresholds connectionQualityThresholds = preferenceProfile.getQoEWiFiParam();
                if (!preferenceProfile.getIsQoECheckWiFi() || connectionQualityThresholds == null) {
                    Logger.i("SMCController", "QoE check is not enabled for this preference profile or this network");
                    return;
                }
                // Converts the measured rates to the unit of the profile thresholds
                double downloadRate = (stats.getAverageDownloadRate() * 0.000976562);
                double uploadRate = (stats.getAverageUploadRate() * 0.000976562);
                // On the latency-only path the average RTT fails when it is equal to or above the
                // threshold. On the download path a latency equal to the threshold passes.
                if (!download && connectionQualityThresholds.getLatencyThreshold() <= stats.getAverageRttTime()) {
                    Logger.i("SMCController", String.format(
                            "QoE failed on current network because required latency= %d is better quality " +
                                    "than actual average latency= %.01f disconnecting from network=%s",
                            connectionQualityThresholds.getLatencyThreshold(), stats.getAverageRttTime(),
                            (currentNetwork != null) ? currentNetwork.getSsid() : ""));
                    // QoE failure reason code
                    disconnectCode = 21;
                } else {
                    // With download false, the RTT is already known to be below the threshold, so
                    // the test passes without any rate check. Otherwise the latency must be within
                    // the threshold and at least one rate must meet its threshold.
                    if (!download || (connectionQualityThresholds.getLatencyThreshold() >= stats.getLatency() &&
                            (downloadRate >= connectionQualityThresholds.getDownloadSpeedThreshold()
                            || uploadRate >= connectionQualityThresholds.getUploadSpeedThreshold()))) {
                        Logger.i("SMCController", "Current network pass QoE threshold");
                        // An interval of zero or less stops periodic testing after a pass.
                        if (preferenceProfile.getQoECheckIntervalWiFi() > 0) {
                            switch (preferenceProfile.getSpeedTestModeOnWiFi()) {
                                case FULL_TEST:
                                    addPendingMessage(MSG_RUN_FULL_SPEED_TEST);
                                    handler.sendEmptyMessageDelayed(MSG_RUN_FULL_SPEED_TEST,
                                            TimeUnit.SECONDS.toMillis(preferenceProfile.getQoECheckIntervalWiFi()));
                                    break;
                                case MINI_TEST:
                                    addPendingMessage(MSG_RUN_MINI_SPEED_TEST);
                                    handler.sendEmptyMessageDelayed(MSG_RUN_MINI_SPEED_TEST,
                                            TimeUnit.SECONDS.toMillis(preferenceProfile.getQoECheckIntervalWiFi()));
                                    break;
                                case LATENCY_ONLY:
                                    addPendingMessage(MSG_RUN_LATENCY_TEST);
                                    handler.sendEmptyMessageDelayed(MSG_RUN_LATENCY_TEST,
                                            TimeUnit.SECONDS.toMillis(preferenceProfile.getQoECheckIntervalWiFi()));
                                    break;

                                default:
                                    Logger.w("SMCController", "Unknown Speed test mode");
                            }
                        }
                        return;
                    }
                    Logger.i("SMCController", String.format("QoE failed on current network because required latency= %d, " +
                                    "downloadRate=%d, uploadRate=%d  is better quality " +
                                    "than actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f " +
                                    "disconnecting from network= %s", connectionQualityThresholds.getLatencyThreshold(),
                            connectionQualityThresholds.getDownloadSpeedThreshold(),
                            connectionQualityThresholds.getUploadSpeedThreshold(),
                            stats.getLatency(), downloadRate, uploadRate,
                            (currentNetwork != null) ? currentNetwork.getSsid() : "")
                    );
                    // QoE failure reason code
                    disconnectCode = 21;
                }
                // Reached only from the two failure branches; both set disconnectCode first.
                networkManager.disconnect(currentNetwork, true, disconnectCode);
            } else {
                Logger.w("SMCController", "Preference profile doesn't exist");
            }
        } catch (SMCException e) {
            Logger.w("SMCController", e.toString());
        }
    }

    /**
     * Fails only when the screen is on and the latency is strictly above the threshold. Example:
     * with a threshold of 200, a latency of 250 disconnects with code 21, while 200 passes. With
     * the screen off the result counts as a pass and the next latency test is scheduled.
     */
    private void handleLatencyTestResult(PingResult result) {
        int disconnectCode;
        Network activeNetwork = networkManager.getActiveNetwork();
        if (activeNetwork == null || !(activeNetwork instanceof WifiNetwork))
            return;
        currentNetwork = (WifiNetwork) activeNetwork;
        if (!shouldRunQoeCheck(currentNetwork, connectionMode))
            return;
        try {
            Logger.i("SMCController", "Latency Speed test stats ::", Float.toString(result.getLatency()));
            if (preferenceProfile != null) {
                ConnectionQualityThresholds connectionQualityThresholds = preferenceProfile.getQoEWiFiParam();
                if (!preferenceProfile.getIsQoECheckWiFi() || connectionQualityThresholds == null) {
                    Logger.i("SMCController", "QoE check is not enabled for this preference profile");
                    return;
                }
                if (screenOn && preferenceProfile.getQoEWiFiParam().getLatencyThreshold() < result.getLatency()) {
                    Logger.i("SMCController", String.format(
                            "QoE failed on current network because required latency= %d is better quality " +
                                    "than actual latency= %.01f disconnecting from network=%s",
                            connectionQualityThresholds.getLatencyThreshold(), result.getLatency(),
                            (currentNetwork != null) ? currentNetwork.getSsid() : ""));
                    // QoE failure reason code
                    disconnectCode = 21;
                    networkManager.disconnect(currentNetwork, true, disconnectCode);
                } else {
                    Logger.i("SMCController", "Current network pass QoE threshold or screen off");
                    if (preferenceProfile.getQoECheckIntervalWiFi() > 0) {
                        addPendingMessage(MSG_RUN_LATENCY_TEST);
                        handler.sendEmptyMessageDelayed(MSG_RUN_LATENCY_TEST,
                                TimeUnit.SECONDS.toMillis(preferenceProfile.getQoECheckIntervalWiFi()));
                    }
                }
            } else {
                Logger.w("SMCController", "Preference profile doesn't exist");
            }
        } catch (SMCException e) {
            Logger.w("SMCController", e.toString());
        }
    }

    /**
     * Returns false (skip) for a non-null network in three cases: it is neither auto-connectable
     * nor managed, the connection mode is USER_CONN, or it is preferred but not managed. Example:
     * a managed, preferred network connected in another mode is checked. A null network returns
     * true.
     */
    static boolean shouldRunQoeCheck(WifiNetwork currentNetwork, EnumConnectionMode connectionMode) {
        if (currentNetwork != null && ((!currentNetwork.isAutoConnectable() && !currentNetwork.getManagedQoEFlag())
                || connectionMode == EnumConnectionMode.USER_CONN
                || (currentNetwork.getPreferredFlag() && !currentNetwork.getManagedQoEFlag()))) {
            Logger.i("SMCController", String.format(
                    "Don't perform QoE check because current network is user " +
                            "initiated or preferred network, having managed = %b", currentNetwork.getManagedQoEFlag()));
            return false;
        }

        return true;
    }

    /**
     * Duplicates can build up; this causes no problem, because removeMessages drops every queued
     * message with that code.
     */
    private void addPendingMessage(int msgWhat) {
        synchronized (lock) {
            pendingMessageIds.add(msgWhat);
        }
    }

    /**
     * The value is stored before the profile check, so disconnectOnLowRssi always reads the latest
     * value. Below the threshold with a known network, a busy interface switches networks at once
     * with code 24. An idle interface sets the pending flag and posts a recheck after the lag time
     * instead, once for each low reading. A reading at or above the threshold cancels the pending
     * recheck. Example: with a threshold of -80 and a lag of 10 s, a reading of -85 queues a
     * recheck in 10000 ms; a reading of -70 before then removes it.
     */
    private void onRssiChanged(int rssi) {
        this.rssi = rssi;
        if (preferenceProfile == null)
            return;
        if (rssi < preferenceProfile.getDefaultDisconnectRSSIThreshold() && currentNetwork != null) {
            try {
                if (activeInterfaceMonitor != null && activeInterfaceMonitor.isActiveInterfaceInUse()) {
                    Logger.w("SMCController", String.format("Disconnecting from %s because RSSI is low", currentNetwork.getSsid()));
                    // low RSSI reason code while the interface is in use
                    networkManager.switchNetwork(ConnectionManagerSM.Action.NONE, new Integer(24));
                } else {
                    rssiDisconnectPending = true;
                    handler.sendEmptyMessageDelayed(MSG_CHECK_RSSI_AFTER_DELAY, TimeUnit.SECONDS.toMillis(preferenceProfile.getDefaultRSSIDisconnectLagTime()));
                }
            } catch (SMCException e) {
                Logger.e("SMCController", e.toString());
            }
        } else {
            if (rssiDisconnectPending) {
                rssiDisconnectPending = false;
                handler.removeMessages(MSG_CHECK_RSSI_AFTER_DELAY);
            }
        }
    }

    private void disconnectOnLowRssi() {
        // Cleared first so that deferred tests can run again whatever the outcome.
        rssiDisconnectPending = false;
        if (preferenceProfile == null || rssi >= preferenceProfile.getDefaultDisconnectRSSIThreshold()) {
            Logger.i("SMCController", String.format("RSSI is above than threshold currently = %d", rssi));
            return;
        }

        try {
            if (currentNetwork != null) {
                Logger.w("SMCController", String.format("Disconnecting from %s because RSSI is low", currentNetwork.getSsid()));
                // low RSSI reason code after the lag time
                networkManager.switchNetwork(ConnectionManagerSM.Action.NONE, new Integer(23));
            }
        } catch (SMCException e) {
            Logger.e("SMCController", e.toString());
        }
    }

    /**
     * Drops all work tied to the lost network: the RSSI recheck, queued tests, the stored replay
     * request, the current network and any running test.
     */
    private void onDisconnected() {
        if (rssiDisconnectPending) {
            handler.removeMessages(MSG_CHECK_RSSI_AFTER_DELAY);
        }
        cancelPendingMessages();
        lastMessageWhat = 0;
        currentNetwork = null;

        if (speedTestRunning) {
            speedTestRunning = false;
            Logger.i("SMCController", "Received disconnect event in between Speed test");
            speedTestManager.cancel();
        }
    }

    /**
     * removeMessages removes every queued message with each code, including deferred re-posts that
     * were never added to the list.
     */
    private void cancelPendingMessages() {
        synchronized (lock) {
            for (Integer id : pendingMessageIds) {
                handler.removeMessages(id);
            }
            pendingMessageIds.clear();
        }
    }

    /**
     * Only iPass or managed networks get a test after connecting, posted with obj FALSE to skip
     * the connectivity pre-check. The connection mode is updated only when the active network is
     * Wi-Fi; shouldRunQoeCheck reads it when the result arrives.
     */
    private void onConnected(OMConnectionProgressEvent connectEvent) {
        Logger.i("SMCController", "Received connected event");
        Network activeNetwork = networkManager.getActiveNetwork();
        if ((activeNetwork != null) && (activeNetwork instanceof WifiNetwork)) {
            currentNetwork = (WifiNetwork) activeNetwork;
            if (currentNetwork.isIpassNetwork() || currentNetwork.getManagedQoEFlag()) {
                Message message = new Message();
                message.what = MSG_RUN_MINI_SPEED_TEST;
                message.obj = Boolean.FALSE;
                handler.sendMessage(message);
            } else {
                Logger.i("SMCController", "Don't perform Speed test, current network is not managed network");
            }
            connectionMode = connectEvent.getConnectionMode();
        }
    }

    /**
     * Returns null unless a profile exists, monitoring is on and Wi-Fi monitoring is enabled. A
     * null monitor makes shouldRunSpeedTest and onRssiChanged treat the interface as idle.
     */
    private ActiveInterfaceMonitor createActiveInterfaceMonitor() {
        if ((preferenceProfile != null) && (preferenceProfile.getIsActiveInterfaceMonitoring()) &&
                (preferenceProfile.getAIMForWiFi().isEnabled())) {
            return new ActiveInterfaceMonitor(preferenceProfile.getAIMForWiFi().getInBytesThreshold(),
                    preferenceProfile.getAIMForWiFi().getOutBytesThreshold(),
                    3000L);
        } else {
            return null;
        }
    }

    /**
     * Only the first call creates the instance; the arguments of any later call are ignored.
     */
    public static SmcController getInstance(Context context, ConnectionController networkManager) {
        if (instance == null) {
            instance = new SmcController(context, networkManager);
        }
        return instance;
    }

    /**
     * Does nothing while a test is running or with no current network; each test gets a new
     * listener.
     */
    private void startSpeedTest(EnumSpeedTestMode speedTestMode) {
        if (!speedTestRunning && currentNetwork != null) {
            speedTestRunning = true;
            speedTestManager.startTest(new SpeedTestStatsListener(), speedTestMode);
        }
    }

    private void startLatencyTest() {
        if (!speedTestRunning && currentNetwork != null) {
            speedTestRunning = true;
            speedTestManager.startLatencyTest(new LatencyTestListener());
        }
    }

    /**
     * Restores what onSuspendState removed. The connection-progress and screen receivers stay
     * subscribed throughout.
     */
    public void onResumeState() {
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, preferenceChangeReceiver);
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, wifiRssiReceiver);
        activeInterfaceMonitor = createActiveInterfaceMonitor();

    }

    /**
     * Removes queued tests and stops profile and RSSI updates. Connection events still arrive, so
     * a connect while suspended can still post a test, which then runs with no interface monitor.
     */
    public void onSuspendState() {
        cancelPendingMessages();
        EventCenter.getInstance().unsubscribe(preferenceChangeReceiver);
        EventCenter.getInstance().unsubscribe(wifiRssiReceiver);
        activeInterfaceMonitor = null;
    }
}
