/*
 * Singleton that connects a GoogleApiClient with the Activity Recognition API and turns detected
 * activities into OMActivityUpdateEvent broadcasts. startDetection builds the client and starts an
 * asynchronous connect. The onConnected callback then requests periodic updates, which go through
 * a PendingIntent to the nested ActivityDetectionService. That service copies each result into the
 * app's own DetectedActivity type and broadcasts it through EventCenter. stopDetection removes the
 * updates and disconnects; it and startDetection are synchronized around the detectionRunning
 * flag.
 */
package com.sollevel.osplugin.activity;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.mazuma.wifi.R;

import app.event.EventCenter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief - ActivityDetection
 * * Detect user activity using GoogleActivityRecognitionAPI
 */
public class ActivityDetection implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Static and replaced on every successful startDetection; it stays null until the first start.
     */
    private static GoogleApiClient googleApiClient;
    /**
     * Created in onConnected, so it is null until the first connection succeeds; stopDetection
     * skips update removal while it is null.
     */
    private PendingIntent pendingIntent;
    /**
     * The resource is read as seconds and scaled to milliseconds, e.g. 30 becomes 30000.
     */
    private final int detectionIntervalMs;
    /**
     * Set once connect() has been called, not once the connection is made. With empty failure
     * callbacks, a failed connection leaves it true until stopDetection runs.
     */
    private boolean detectionRunning;
    private final Context context;
    private static ActivityDetection instance = null;

    private ActivityDetection(Context context)
    {
        // The context from the first getInstance call is kept for the singleton's lifetime.
        this.context = context;
        this.detectionIntervalMs = context.getResources().getInteger(R.integer.activity_detection_interval) * 1000;
    }

    /**
     * isGoogleApiConnected
     * verifies if google api is connected
     *
     * @return true if google api is connected.
     */
    private boolean isGoogleApiConnected()
    {
        // Before any start the client is null; the exception is caught and logged, and the method
        // returns false.
        try {
            return googleApiClient.isConnected();
        } catch (Exception e) {
            Logger.e("OM.ActivityDetection", e.getMessage());
        }

        return false;
    }

	/*
	 * Returns the singleton instance of {@link com.sollevel.osplugin.activity.ActivityDetection}
	 *
	 *  @return instance of {@link com.sollevel.osplugin.activity.ActivityDetection}
	 */

    public static ActivityDetection getInstance(Context context)
    {
        // Contexts passed on later calls are ignored once the instance exists.
        if (instance == null) {
            instance = new ActivityDetection(context);
        }
        return instance;
    }

    /**
     * startDetection
     * <p/>
     * API to starts the activity detection. Returns false if any of the below conditions fail
     * - Activity detection is already running
     * - App activated state is not 2
     *
     * @return a boolean.
     */
    public synchronized boolean startDetection()
    {

        if (detectionRunning) {
            return false;
        }
        int appActivatedState = ApplicationPrefs.getInstance(context).getAppActivatedState();
        // Any activated state other than 2 refuses to start.
        if (appActivatedState != 2)
        {
            return false;
        }

        try
        {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(ActivityRecognition.API)
                    .build();
            // The connection is asynchronous, so activity updates are requested in onConnected,
            // not here.
            googleApiClient.connect();
            Logger.info("OM.ActivityDetection", "Starting ActivityDetection!");
            detectionRunning = true;
            return true;
        }
        catch (Exception e)
        {
            Logger.e("OM.ActivityDetection", e.getMessage());
            return false;
        }
    }

    /**
     * stopDetection
     * <p/>
     * Stop GoogleActivity detection
     *
     * @return True, if stopped successfully
     */
    public synchronized boolean stopDetection()
    {
        if (detectionRunning) {
            try {
                // Updates are removed only if the client is connected and a PendingIntent exists;
                // otherwise the client is just disconnected.
                if (isGoogleApiConnected() && pendingIntent != null) {
                    ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, pendingIntent);
                }
                googleApiClient.disconnect();
                Logger.info("OM.ActivityDetection", "Stopping ActivityDetection");
                // The flag is cleared only on success. An exception leaves it true, so stop can be
                // retried but start keeps returning false.
                detectionRunning = false;
                return true;
            }
            catch (Exception e) {
                Logger.e("OM.ActivityDetection", e.getMessage());
                return false;
            }
        }
        // Returns false when detection is not running.
        return false;
    }


    @Override
    public void onConnected(Bundle bundle)
    {
        Logger.info("OM.ActivityDetection", "Connected!!");
        try
        {
            if (isGoogleApiConnected())
            {
				Intent intent = new Intent(context, ActivityDetectionService.class);
                // Request code 0 with FLAG_UPDATE_CURRENT makes repeated connections reuse the
                // same PendingIntent instead of creating new ones.
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient,
                        detectionIntervalMs, pendingIntent);
            }
        }
        catch (Exception e)
        {
            Logger.e("OM.ActivityDetection", e.getMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    	// TODO: what to do when connection is suspended?
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    	// TODO: what to do when connection failed?
    }

    /**
     * Receives the update intents sent by the PendingIntent; IntentService handles each one on its
     * worker thread, one at a time.
     */
    public static class ActivityDetectionService extends IntentService
    {
        public ActivityDetectionService()
        {
            super("OM.ActivityDetectionService");
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            try {
                // Intents without a recognition result are ignored.
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                    List<DetectedActivity> probableActivity = result.getProbableActivities();

                    Logger.info("OM.ActivityDetectionService", result.toString());
                    com.sollevel.util.DetectedActivity activity = new com.sollevel.util.DetectedActivity
                            (mostProbableActivity.getType(), mostProbableActivity.getConfidence());

                    List<com.sollevel.util.DetectedActivity> probableActivities = new ArrayList<>();

                    // Each probable activity's type and confidence is copied into the app's own
                    // type, keeping the API's order.
                    for(int i = 0; i < probableActivity.size(); i++) {
                        DetectedActivity da = probableActivity.get(i);
                        probableActivities.add(new com.sollevel.util.DetectedActivity(da.getType(), da.getConfidence()));
                    }

                    // Example: wall clock 1,000,000, elapsed realtime 500,000, result elapsed
                    // 490,000 gives currentTime 990,000.
                    long currentTime = System.currentTimeMillis();
                    long elapsedRealTime = SystemClock.elapsedRealtime();
                    // wall-clock time at which the activity result was detected
                    currentTime = currentTime - (elapsedRealTime - result.getElapsedRealtimeMillis());
                    // The event carries both the result's own time and the wall-clock time derived
                    // above.
                    OMActivityUpdateEvent event = new OMActivityUpdateEvent(activity, probableActivities, result.getTime(), currentTime);
                    // The plain broadcast is used, so delivery starts from the service's worker
                    // thread.
                    EventCenter.getInstance().broadcast(event);

                }
            } catch (Exception e) {
                Logger.e("OM.ActivityDetectionService", e.getMessage());
            }
		}
    }
}
