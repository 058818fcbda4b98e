package de.pelrenor.hotspotflat.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.pelrenor.hotspotflat.receivers.AlarmBroadcastReceiver;

import java.util.Calendar;

/**
 * Schedules the monthly alarm that re-arms the usage alert on the billing reset day.
 */
public class UsageHelper {

    public static void configureResetAlarm(Context context, int resetDay) {
        Calendar next = Calendar.getInstance();
        // Clamped to the month's length: a reset day of 31 in April gives the 30th.
        next.set(Calendar.DAY_OF_MONTH, Math.min(resetDay, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // Midnight local time; milliseconds are left as they were.
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        // If this month's reset midnight is now or past, the alarm moves to next month. For
        // example, on the 15th with reset day 15 it fires next month.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.MONTH, 1);
            // Re-clamped because the month added to a clamped day keeps the short day. From Feb 28
            // with reset day 31, adding a month gives Mar 28, and this sets Mar 31.
            next.set(Calendar.DAY_OF_MONTH, Math.min(resetDay, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }

        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // The same intent and request code 0 each time, so a new call replaces the pending alarm
        // instead of adding one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot alarm, not a repeating one; from API 19 the system may deliver it late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending);
    }
}
