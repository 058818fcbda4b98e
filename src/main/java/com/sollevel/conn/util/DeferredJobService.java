/*
 * Runs as a scheduled job whose only work is to send a local broadcast with the deferred-job
 * action when the job starts; any components in the same process that registered a receiver for
 * that action do the actual work.
 */
package com.sollevel.conn.util;

import android.app.job.JobParameters;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.job.iPassJobService;
import com.sollevel.util.Logger;

public class DeferredJobService extends iPassJobService 
{ 
    private static String TAG = "Acme.DeferredJobService";

    @Override
    public void onCreate() 
    {
        super.onCreate();
        Logger.info(TAG, "service created");       
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        Logger.info(TAG, "service destroyed");        
    } 

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Logger.info(TAG, "onStartJob");
        Intent jobIntent = new Intent("smc.intent.action.DEFERREDJOB");
        LocalBroadcastManager.getInstance(this).sendBroadcast(jobIntent);
        // Returning false marks the job as finished once the broadcast is sent; it finishes
        // here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Logger.info(TAG, "onStopJob");
        // Reports the job as done without asking for a reschedule, and the false return also tells
        // the scheduler not to retry the stopped job.
        jobFinished(params, false);
        return false;
    }  
}
