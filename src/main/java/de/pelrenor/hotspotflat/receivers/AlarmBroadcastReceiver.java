/*
 * When this receiver fires, it clears the stored alert-shown flag and then schedules the reset
 * alarm again from the stored reset day of the month, both through the app-wide shared settings.
 */
package de.pelrenor.hotspotflat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.helpers.UsageHelper;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedSettings settings = IPassApplication.getSharedPref();
        settings.setAlertShown(false);
        UsageHelper.configureResetAlarm(context, settings.getResetDayOfMonth());
    }
}
