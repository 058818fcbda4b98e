/*
 * Turns battery-changed and power-save-mode broadcasts into OMBatteryStatusEvent. Battery updates
 * are throttled to one per 30 minutes of elapsed realtime. In single-update mode the receiver
 * instead unregisters itself from the application context and handles just the broadcast that
 * triggered it. Power-save changes are forwarded every time, with no throttling.
 */
package com.sollevel.osplugin.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.osplugin.OSEventReceiver;
import com.sollevel.util.Logger;

/**
 *	Broadcast receiver for Battery changed event and Power Save mode
 *
 */

public class OSBatteryReceiver extends OSEventReceiver
{
    /**
     * Holds the elapsedRealtime of the last handled battery update; 0 means none has been handled
     * yet, so the first broadcast always passes.
     */
    private long lastUpdateTime = 0;
    /**
     * When true, the first battery broadcast makes the receiver unregister itself.
     */
    private boolean singleUpdate = false;
    public OSBatteryReceiver(boolean singleUpdate) {
        this.singleUpdate = singleUpdate;
    }
    /**
     *  Parse sticky broadcast & broadcast new battery status
     *
     * @param intent <code>Intent</code>
     */

    private void handleBatteryChanged(Intent intent)
    {
    	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    	// A full battery counts as charging.
    	boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // Casting to float first avoids integer division, e.g. level 45 with scale 100 gives 45.0.
        float batteryPct = (float)intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                	intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100;

        Logger.v("OM.OSBatteryReceiver", "battery percent: " + batteryPct + " isCharging: " + isCharging + " status: " + status);
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        Logger.v("OM.OSBatteryReceiver", "voltage Level: " + voltage + " temperature: " + temp);

        broadcastStatus(isCharging, batteryPct, status, plugType, voltage, temp);
    }

    /**
     * Broadcast power save mode status
     *
     * @param isEnabled   boolean
     */

    private void broadcastStatus(boolean isEnabled) {
        broadcastEvent(new OMBatteryStatusEvent(isEnabled));
    }

    /**
     * Broadcast battery status
     *
     * @param isCharging boolean
     * @param batteryLevel float
     * @param status     int
     * @param plugged    int
     * @param voltage    int
     * @param temperature int
     */

    private void broadcastStatus(boolean isCharging, float batteryLevel, int status,
                                 int plugged, int voltage, int temperature)
    {
        broadcastEvent(new OMBatteryStatusEvent(isCharging, batteryLevel, status, plugged, voltage, temperature));
    }

    @Override
    @TargetApi(21)
    public void onReceive(Context context, Intent intent)
    {
    	super.onReceive(context, intent);
    	if (intent != null)
    	{
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // 30 minutes
                long monitorBattStatusThreshold = 1800000L;
                // elapsedRealtime is used so that changes to the wall clock do not affect the
                // throttle.
                long duration = SystemClock.elapsedRealtime();
                long elapsedTime = duration - lastUpdateTime;
                // Example: with the last update at 1,000,000, an update at 2,500,000 is skipped
                // (1,500,000 < 1,800,000), and one at 2,800,000 is handled.
                if (singleUpdate || (lastUpdateTime == 0) || elapsedTime >= monitorBattStatusThreshold) {
                    if (singleUpdate) {
                        try{
                            // Unregistering happens before handling; if it throws, the error is
                            // logged and the status is still broadcast.
                            context.getApplicationContext().unregisterReceiver(this);
                        }catch (Exception e) {
                            Logger.e("OM.OSBatteryReceiver", e.getMessage());
                        }
                    }
                    handleBatteryChanged(intent);
                    // The timestamp is taken after handling, so the next 30-minute window starts
                    // from here.
                    lastUpdateTime = SystemClock.elapsedRealtime();
                }
            }
            else if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                // The TargetApi(21) annotation covers the power-save action and isPowerSaveMode
                // used on this path.
                PowerManager powerManager = (PowerManager) context.getSystemService (Context.POWER_SERVICE);
                broadcastStatus(powerManager.isPowerSaveMode());
            }
        }
    }
}
