/*
 * Base for the speed-test async tasks, which take URLs and produce a SpeedTestResult. Subclasses
 * start through executeOnExecutor(Params...), which on Honeycomb and later runs them on one static
 * pool shared by all these tasks so several can run at once. getDeltaProgress splits the remaining
 * progress percentage.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.sollevel.util.Logger;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class ConnectionQualityTask <Params, Progress, Result> extends AsyncTask<URL, Integer, SpeedTestResult> {
	private static String TAG = "OM.ConnectionQualityAsync";
	
	/*
	 * These values are for executing AsyncTask in parallel
	 * */
	private static final int CORE_POOL_SIZE = 20;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    /**
     * The pool keeps up to 20 core threads, then queues up to 10 tasks, then adds threads up to
     * 128 that time out after 1 second idle; when all are full, ThreadPoolExecutor's default
     * policy rejects further tasks with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue =
            new LinkedBlockingQueue<Runnable>(10);

    private static final Executor threadPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, workQueue);
	
	/**
	 * Do clean up after the task is either completed of canceled
	 *
	 */
	public void doCleanUp() {
	}

	/**
	 * Executes AsyncTask in parallel based on the SDK version being running
	 * @param params
	 * @return AsyncTask<URL, Integer, SpeedTestResult>
	 */
	@SuppressLint("NewApi") protected AsyncTask<URL, Integer, SpeedTestResult> executeOnExecutor(Params... params) {
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return executeOnExecutor(threadPool, (URL[])params);
		} else {			
			return execute((URL[])params);
		}
	}

	protected int getDeltaProgress(int totNoOfTasks, int currentProgress) {
		int	noOfTasks = 100;		
		// Spreads the remaining percent evenly: 4 tasks at 20 percent give 80/4 + 20 = 40; one
		// task or fewer gives 100.
		if (totNoOfTasks > 1) {
			noOfTasks = (100-currentProgress)/totNoOfTasks + currentProgress; 
		} 
		Logger.debug(TAG,"Tasks: " + totNoOfTasks + " total percent: " + noOfTasks);
		return noOfTasks;
	}


	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.info(TAG, "task canceled");		
	}

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
