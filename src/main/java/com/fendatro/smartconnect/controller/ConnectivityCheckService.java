package com.fendatro.smartconnect.controller;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.event.EventCenter;

import com.sollevel.events.OMConnectivityCheckEvent;
import com.sollevel.util.Logger;

/**
 * Runs on each periodic connectivity-check job and turns it into an OMConnectivityCheckEvent on
 * the event center.
 */
public class ConnectivityCheckService extends JobService {

    private static String TAG = "ConnectivityCheckService";
    JobParameters jobParameters;
    private void broadcastConnectivityCheck(){
        EventCenter.getInstance().broadcast(new OMConnectivityCheckEvent());
        jobFinished();
    }

    public void jobFinished(){
        Logger.i(TAG, "jobFinished...");
        // Passing false reports success so the job keeps its normal period; the job is reported finished as
        // soon as the event is broadcast.
        jobFinished(jobParameters, false);
    }
    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i(TAG, "onStartJob...");
        jobParameters = params;
        broadcastConnectivityCheck();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
