/*
 * Job-scheduler counterpart of HeartbeatRecordReceiver. Each started job posts a forced location
 * request and then a heartbeat record event, and reports itself finished before onStartJob
 * returns.
 */
package com.sollevel.demeter;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.event.EventCenter;

import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.util.Logger;

public class HeartbeatRecordService extends JobService {
    private static String LOG_TAG = "HeartbeatRecordService";
    JobParameters jobParameters;

    /**
     * Constructor
     */
    public HeartbeatRecordService() {
        super();
    }

    private void broadcastHeartbeatEvent() {
        OMHeartBeatRecordEvent event = new OMHeartBeatRecordEvent();
        EventCenter.getInstance().broadcast(event);
    }

    private void broadcastLocationRequest() {
        OMLocationRequestEvent locationRequestEvent = new OMLocationRequestEvent(0, 0, true);
        locationRequestEvent.setForceUpdate(true);
        EventCenter.getInstance().broadcast(locationRequestEvent);
    }

    public void jobFinished () {
        Logger.i(LOG_TAG, "jobFinished...");
        // Hands back the parameters saved by onStartJob and passes true for wantsReschedule,
        // asking the scheduler to run the job again.
        jobFinished(jobParameters, true);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i(LOG_TAG, "onStartJob..");
        // Saved so that jobFinished() can pass the same parameters back to the scheduler.
        jobParameters = params;
        broadcastLocationRequest();
        broadcastHeartbeatEvent();

        jobFinished();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.i(LOG_TAG, "onStopJob..");
        // Returning true asks the scheduler to reschedule the job when it is stopped early.
        return true;
    }
}
