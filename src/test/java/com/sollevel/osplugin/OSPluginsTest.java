/*
 * Checks that the OS plugins turn platform broadcasts and Play services results into events on
 * EventCenter. Each test registers the event types it expects on an OMEventRecorder. It then feeds
 * an Intent either through a receiver registered on the application or through an IntentService
 * built by Robolectric. Finally it awaits the recorded event and checks its fields. setUp
 * initializes EventCenter with the current test application before the recorder is made.
 */
package com.sollevel.osplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.Geofence;
import com.sollevel.constants.EnumActivityType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;
import com.sollevel.osplugin.activity.ActivityDetection;
import com.sollevel.osplugin.battery.OSBatteryReceiver;
import com.sollevel.osplugin.location.geofence.GeofenceReceiver;
import com.sollevel.osplugin.location.geofence.GeofenceTransitionType;
import com.sollevel.osplugin.location.geofence.OMGeofenceEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.event.EventCenter;

@RunWith(RobolectricTestRunner.class)
public class OSPluginsTest
{
    private Application app;
    /**
     * Collects the events each test listens for; await returns an event of the given type once one
     * has arrived.
     */
    private OMEventRecorder recorder;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        recorder = new OMEventRecorder();
    }

    @Test
    public void deviceBroadcastsBecomeEvents() throws Exception
    {
        // Listening starts before any receiver is registered or broadcast sent, so no event
        // produced by the broadcasts below is missed.
        recorder.listen(OMScreenEvent.class).listen(OMShutdownEvent.class).listen(OMLocaleEvent.class)
                .listen(OMBatteryStatusEvent.class);
        DeviceIntentHelper helper = DeviceIntentHelper.getInstance();
        helper.registerScreenReceiver(app, new OSScreenReceiver());
        helper.registerShutdownReceiver(app, new OSShutdownReceiver());
        helper.registerLocaleReceiver(app, new OSLocaleChangeReceiver());
        helper.registerBatteryReceiver(app, new OSBatteryReceiver(false));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Level 40 on a scale of 100 gives 40 / 100 × 100 = 40 percent, which the assertion below
        // checks to within 0.01. The CHARGING status is what makes isCharging true.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        // SCREEN_OFF must arrive as an event whose isScreenOn is false. The shutdown and locale
        // events are only awaited, because their arrival is all that is checked.
        assertFalse(recorder.await(OMScreenEvent.class).isScreenOn());
        recorder.await(OMShutdownEvent.class);
        recorder.await(OMLocaleEvent.class);
        OMBatteryStatusEvent battery = recorder.await(OMBatteryStatusEvent.class);
        assertEquals(40f, battery.getBatteryPercent(), 0.01f);
        assertTrue(battery.isCharging());
    }

    @Test
    public void activityResultBecomesEvent() throws Exception
    {
        recorder.listen(OMActivityUpdateEvent.class);
        com.google.android.gms.location.DetectedActivity walking =
                new com.google.android.gms.location.DetectedActivity(com.google.android.gms.location.DetectedActivity.WALKING, 80);
        // The result is stored under the extra key where ActivityRecognitionResult is looked up in
        // an Intent, so the service can read the walking activity with confidence 80.
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(walking, System.currentTimeMillis(), 1000L));

        // handleIntent hands the Intent straight to the service's intent handling on the test
        // thread, without a worker thread.
        Robolectric.buildIntentService(ActivityDetection.ActivityDetectionService.class, intent).create().handleIntent();

        OMActivityUpdateEvent event = recorder.await(OMActivityUpdateEvent.class);
        assertEquals(EnumActivityType.WALKING, event.getDetectedActivity().getActivityType());
        assertEquals(80, event.getDetectedActivity().getConfidence());
    }

    @Test
    public void detectionStoppedBeforeItConnectsCanStartAgain() throws Exception
    {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        ActivityDetection detection = ActivityDetection.getInstance(app);

        // Start, stop and start again must each return true. A stop issued straight after a start,
        // before detection has connected, must leave it able to start once more.
        assertTrue(detection.startDetection());
        assertTrue(detection.stopDetection());
        assertTrue(detection.startDetection());
    }

    @Test
    public void geofenceTransitionBecomesEvent() throws Exception
    {
        recorder.listen(OMGeofenceEvent.class);
        Geofence spot = new Geofence.Builder().setRequestId("spot-7").setCircularRegion(47.5, 8.25, 50f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) spot).writeToParcel(parcel, 0);
        ArrayList<byte[]> spots = new ArrayList<byte[]>();
        spots.add(parcel.marshall());
        // The transition extra says ENTER and the list holds the one geofence, which the receiver
        // must turn into an ENTRY event naming spot-7.
        Intent intent = new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", spots);

        Robolectric.buildIntentService(GeofenceReceiver.class, intent).create().handleIntent();

        OMGeofenceEvent event = recorder.await(OMGeofenceEvent.class);
        assertArrayEquals(new String[] { "spot-7" }, event.getGeofenceIds());
        assertEquals(GeofenceTransitionType.ENTRY, event.getTransitionType());
    }
}
