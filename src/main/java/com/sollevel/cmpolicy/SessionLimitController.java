/*
 * Schedules two wake-up alarms for a Wi-Fi session limit, a warning and a final timeout, and
 * tracks whether that control is running and whether the session has ended. startControl parses
 * the "hh:mm:ss" strings set through setSessionTimeout and setWarnbefore, using getTimeoutTime and
 * getAlertTime. It turns them into elapsed-realtime trigger times, saves the timeout in
 * ApplicationPrefs and hands both times to setAlarm. cancelAlert removes both alarms, and
 * handleDisconnect marks the session ended and asks ConnectionManagerSM to disconnect. Both
 * strings must be set before startControl runs, or no alarm is scheduled.
 */
package com.sollevel.cmpolicy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.util.Logger;

public class SessionLimitController {

    private String sessionTimeout;
    private Context context = null;
    private String warnBefore;
    private boolean sessionControlRunning = false;
    private boolean timeoutEnabled;
    private PendingIntent alertIntent;
    private PendingIntent timeoutIntent;
    private static SessionLimitController instance = null;
    private SessionNotifier sessionNotifier;
    private boolean sessionEnded;

    private SessionLimitController(Context context) {
        sessionEnded = false;
        this.context = context;
    }

    /**
     * Creates the single controller lazily and without locking; the context from the first call is
     * kept for all later alarm and preference work, and later contexts are ignored.
     */
    public static SessionLimitController getInstance(Context ctx) {
        if (instance == null) {
            instance = new SessionLimitController(ctx);
        }
        return instance;
    }

    public void setAlarmType(int inAlarmType) {
    }

    public void setWarningMessageId(String messageId) {
    }

    public void setWarntimeout(boolean warnTimeout) {
    }

    public void handleDisconnect() {
        // Both flags are set before the disconnect is requested, so isSessionControlRunning and
        // isSessionEnded already report the ended session while it is under way.
        sessionControlRunning = false;
        sessionEnded = true;
        Config.getInstance(context).disableSessionAutoConnect(true);
        ConnectionManagerSM.getInstance(context).disconnect(ConnectionManagerSM.Action.DISABLE, true,
                null);
    }

    public void cancelAlert() {
        Logger.d("OM.WIFISessionLimit", "scheduled alert canceled");
        sessionControlRunning = false;

        // Each PendingIntent is cancelled on its own because their different request codes make
        // them separate alarms; either is still null if startControl never ran.
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            if (alertIntent != null)
                mgr.cancel(alertIntent);
            if (timeoutIntent != null)
                mgr.cancel(timeoutIntent);
        }

        if (null != sessionNotifier)
            getSessionLimitNotification();

    }

    public boolean isSessionControlRunning() {
        return sessionControlRunning;
    }

    public boolean isSessionLimitExceed() {
        // The saved timeout trigger minus the warning gap gives the warning trigger time. For
        // example, a saved 10,000,000 ms with a 300,000 ms gap gives 9,700,000, so at
        // elapsedRealtime 9,800,000 this returns true. A result of zero or below returns false.
        long remainingTime = ApplicationPrefs.getInstance(context).getSessionLimitTimeout()
                - (getTimeoutTime() - getAlertTime());

        Logger.i("OM.WIFISessionLimit", String.format("timeout at = %d,  passed time = %d ", remainingTime,
                SystemClock.elapsedRealtime()));
        if (remainingTime > 0 && remainingTime < SystemClock.elapsedRealtime())
            return true;
        else
            return false;
    }

    public boolean isSessionEnded() {
        return sessionEnded;
    }

    public void setWarnbefore(String warnBefore) {
        this.warnBefore = warnBefore;
    }

    public String getWarnbefore() {
        return warnBefore;
    }

    public boolean isTimeoutEnabled() {
        return timeoutEnabled;
    }

    public void setTimeoutEnabled(boolean timeoutEnabled) {
        this.timeoutEnabled = timeoutEnabled;
    }

    public void setSessionTimeout(String timeout) {
        this.sessionTimeout = timeout;
    }

    public String getSessionTimeout() {
        return this.sessionTimeout;
    }

    public void startControl(Class receiver, boolean resetTimer) {
        Logger.i("OM.WIFISessionLimit", "Wifi session started");
        sessionEnded = false;
        // Clears alarms left from an earlier run and resets the running flag, so a repeat call
        // reschedules instead of adding a second pair.
        cancelAlert();

        setAlarmType(1);

        Intent intentWarning = new Intent();
        if (null != receiver)
            intentWarning.setComponent(new ComponentName(context, receiver));
        intentWarning.setAction("com.iPass.OpenMobile.util.Warning");

        // Both wrap the same warning intent and action; request codes 2 and 1 keep them distinct,
        // so each alarm can be set and cancelled separately.
        timeoutIntent = PendingIntent.getBroadcast(context, 2, intentWarning, 0);
        // below variable is alert time before session ends.
        alertIntent = PendingIntent.getBroadcast(context, 1, intentWarning, 0);

        long timeout = getTimeoutTime();

        long alertBefore = getAlertTime();

        long timoutATime = 0;
        long alertBeforeTime = 0;

        // Nothing is scheduled, and sessionControlRunning stays false, when either value is 0, for
        // example a null timeout string or a warning equal to the whole timeout.
        if ((0 != timeout) && (0 != alertBefore)) {

            if (resetTimer) {
                // With resetTimer, both triggers count from now and the new deadline is saved. For
                // example, "01:30:00" and "00:05:00" add 5,400,000 and 5,100,000 ms to
                // elapsedRealtime.
                timoutATime = timeout + SystemClock.elapsedRealtime();
                alertBeforeTime = alertBefore + SystemClock.elapsedRealtime();
                ApplicationPrefs.getInstance(context).setSessionLimitTimeout(timoutATime);
            } else {
                // Without a reset, the saved deadline is reused and the warning falls the warning
                // gap before it (saved value minus 300,000 ms in the example above), so a restart
                // keeps the original end time.
                timoutATime = ApplicationPrefs.getInstance(context).getSessionLimitTimeout();
                alertBeforeTime = timoutATime - (getTimeoutTime() - getAlertTime());
            }

            Logger.i("OM.WIFISessionLimit",
                    "Session time out time = " + String.format("%d", timoutATime)
                            + " , Session alert time = "
                            + String.format("%d", alertBeforeTime) + " , Current time = "
                            + String.format("%d", SystemClock.elapsedRealtime()));

            setAlarm(timoutATime, timeoutIntent);
            setAlarm(alertBeforeTime, alertIntent);
            sessionControlRunning = true;
        }
    }

    /**
     * Cancels any earlier alarm for the same PendingIntent, then sets an ELAPSED_REALTIME_WAKEUP
     * alarm, so triggerTime must be on the SystemClock.elapsedRealtime clock. From Android M the
     * exact idle-allowed variant is used, so the alarm can fire during Doze.
     */
    public void setAlarm(long triggerTime, PendingIntent pendingIntent) {
        Logger.i("OM.WIFISessionLimit",
                "WIFISEssionController setting an alarm and alarm type");
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
                        pendingIntent);
            else
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
        }

    }

    /**
     * Converts hours:minutes:seconds to milliseconds; for example "00:10:30" gives 630,000. Null
     * gives 0, and a non-numeric field is logged and gives 0. The string needs at least three
     * colon-separated fields, since only NumberFormatException is caught.
     */
    public long getTimeoutTime() {

        if (null == getSessionTimeout())
            return 0;

        String timeoutSplit[] = getSessionTimeout().split(":");
        long timeOutValue = 0;
        try {
            timeOutValue = (long) (Integer.valueOf(timeoutSplit[0]).intValue() * 60 * 60
                    * 1000)
                    + Integer.valueOf(timeoutSplit[1]).intValue() * 60 * 1000
                    + Integer.valueOf(timeoutSplit[2]).intValue() * 1000;
        } catch (NumberFormatException ex) {
            Logger.i("OM.WIFISessionLimit", "not a valid number formate");
        }

        return timeOutValue;
    }

    /**
     * Returns the offset from session start at which the warning fires, which is the timeout minus
     * the parsed warnBefore value; for example 5,400,000 − 300,000 = 5,100,000 ms. Null warnBefore
     * gives 0.
     */
    public long getAlertTime() {

        if (null == getWarnbefore())
            return 0;

        String timeoutSplit[] = getWarnbefore().split(":");
        long timeOutValue = 0;

        try {
            long warnBeforeValue = (long) (Integer.valueOf(timeoutSplit[0]).intValue() * 60 * 60
                    * 1000)
                    + Integer.valueOf(timeoutSplit[1]).intValue() * 60 * 1000
                    + Integer.valueOf(timeoutSplit[2]).intValue() * 1000;
            timeOutValue = getTimeoutTime() - warnBeforeValue;
        } catch (NumberFormatException ex) {
            Logger.i("OM.WIFISessionLimit", "not a valid number formate");
        }

        return timeOutValue;
    }

    public NotificationManager getSessionLimitNotification() {

        return sessionNotifier.getSessionNotification();

    }

    private class SessionNotifier {

        // No notifier is ever created, so this is never reached.
        public NotificationManager getSessionNotification() {
            throw null;
        }
    }
}
