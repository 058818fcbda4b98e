/*
 * Handles a connection whose network request is blocked by device doze or app standby. On each
 * entry it registers a local broadcast receiver and reads the AuthServiceUrlEvent payload. When
 * the device is dozing, it schedules a job that needs any network, records the connection end in
 * the accumulators and broadcasts NETWORK_REQUEST_BLOCKED. Standby does the same without the job.
 * Otherwise it posts a TestAmIOnEvent. When the deferred-job broadcast arrives, the receiver
 * retries the connection in the payload's mode and unregisters itself.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.payload.AuthServiceUrlEvent;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.util.DeferredJobService;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.TimeUtils;

/**
 * Connection manager State machine state representing network request blocked.
 *
 */
@TargetApi(21)
public class NetworkRequestBlockedState extends BaseConnectionState {

    /**
     * Reads the payload when the broadcast arrives, not when the state is entered. It unregisters
     * itself after the retry, so each registration triggers at most one retry.
     */
    private BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthServiceUrlEvent event = (AuthServiceUrlEvent) getPayload();
            EnumConnectionMode connectionMode = event.getConnectionMode();
            ConnectionManagerSM.getInstance(appContext).retryConnection(connectionMode);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
        }
    };

    /**
     * @param connectionManager connection manager
     */
    public NetworkRequestBlockedState(ConnectionManagerSM connectionManager) {
        super("NetworkRequestBlockedState", connectionManager);
    }

    /**
     * Starts from the dozing code and switches to the standby code only when standby is detected.
     * The same end code goes into the auth accumulator and into the state's own status.
     */
    private void recordConnectionEnd(WiFiNetwork network) {
        // 19109: device dozing, 19110: app standby
        int endCode = 19109;
        if (isInStandByMode()) endCode = 19110;

        // Stores the end time twice, as a formatted time and as epoch milliseconds. The same two
        // leaf objects are added to both the auth accumulator and the state accumulator.
        LeafAccumulator leafEndTime = new
                LeafAccumulator("ConnectionEndTime",
                TimeUtils.getCurrentTime());
        LeafAccumulator leafEndTimeMillis = new
                LeafAccumulator("ConnectionEndTimeMillis",
                String.valueOf(System.currentTimeMillis()));

        CompositeAccumulator authAccumulator =
                createAuthAccumulator(network.getCurrentAuthRecord(),
                        "", connectionManager.getCurrentSessionId());

        // When createAuthAccumulator returns null, only the state-level status and leaves below
        // are recorded.
        if (authAccumulator != null) {
            setConnectionStatus(authAccumulator, 0, endCode);
            authAccumulator.addLeafAccumulator(leafEndTime);
            authAccumulator.addLeafAccumulator(leafEndTimeMillis);
        }

        setConnectionStatus(0, endCode);

        super.addLeafAccumulator(leafEndTime);
        super.addLeafAccumulator(leafEndTimeMillis);
    }

    /**
     * Posts a TestAmIOnEvent built from the payload's AmIOn URL list, mode and network, carrying
     * this state's accumulator forward.
     */
    private void logNetworkProperties() {
        ConnectionLog.i(ownerName, "postAmIOnEvent");
        AuthServiceUrlEvent origEvent = (AuthServiceUrlEvent) getPayload();
        EnumConnectionMode connectionMode = origEvent.getConnectionMode();
        WiFiNetwork network = (WiFiNetwork) origEvent.getNetwork();
        StateMachineEvent retEvent =
                new TestAmIOnEvent(origEvent.getAmIOnUrlList(), connectionMode, network);
        retEvent.setAccumulator(getAccumulator());
        super.postEvent(retEvent);
    }

    private void scheduleDeferredJob() {
        JobScheduler jobScheduler =
                (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is fixed, so scheduling again with the same id replaces a job that is still
        // pending instead of adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(
                9107,
                new ComponentName(appContext.getPackageName(),
                        DeferredJobService.class.getName()));

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // A missing JobScheduler service is reported as a failure, the same as a rejected
        // schedule.
        int scheduleResult = JobScheduler.RESULT_FAILURE;

        if (jobScheduler != null) {
            scheduleResult = jobScheduler.schedule(builder.build());
        }

        ConnectionLog.i(ownerName, "job schedule status:",
                scheduleResult == JobScheduler.RESULT_FAILURE ? "fail" : "success");
    }

    /**
     * When we enter into this state, check if the device is in Doze mode.
     * If so, create a job and schedule it to run as soon as network is available
     */
    @Override
    public void onEnter() {
        super.onEnter();

        boolean isPowerSaveModeEnabled = DozeUtil.isPowerSavingModeEnabled(appContext);
        ConnectivityFlags flags = buildCaptivePortalCapability(false);
        // The power-save flag travels with the broadcast connection event.
        flags.setPowerSaveMode(isPowerSaveModeEnabled);

        IntentFilter intentFilter = new IntentFilter("smc.intent.action.DEFERREDJOB");
        // Registered before the branch, so the receiver is in place in all three paths, including
        // the one that only posts TestAmIOnEvent.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(retryReceiver, intentFilter);

        AuthServiceUrlEvent event = (AuthServiceUrlEvent) getPayload();
        EnumConnectionMode connectionMode = event.getConnectionMode();
        WiFiNetwork network = (WiFiNetwork) event.getNetwork();
        EnumConnectionStatus connectionStatus = EnumConnectionStatus.NETWORK_REQUEST_BLOCKED;

        // Doze is checked first, so a device that is both dozing and in standby takes the
        // job-scheduling path with status 19109.
        if (isDeviceDozing()) {
            scheduleDeferredJob();
            int statusCode = 19109;
            recordConnectionEnd(network);
            broadcastConnectionEvent(connectionStatus, network,
                    statusCode, flags);
        } else if (isInStandByMode()) {
            int statusCode = 19110;
            recordConnectionEnd(network);
            broadcastConnectionEvent(connectionStatus, network,
                    statusCode, flags);
        } else {
            // Only when neither doze nor standby applies does the flow continue to the AmIOn test.
            logNetworkProperties();
        }
    }

    /**
     * Executed when exiting the state
     */
    @Override
    public void onExit() {
        super.onExit();
    }

}
