/*
 * Samples device-wide traffic totals from TrafficStats, charges them to WiFi or mobile according
 * to the current connection, and writes per-app and per-network-type counters through the database
 * helpers. The constructor detects the current connection, takes a first snapshot, subscribes to
 * connectivity, screen and shutdown events, loads cap settings and queues a one-minute poll on
 * pollHandler. Each poll or screen-on calls updateTrafficStats, which feeds process; process
 * updates the mobile cap monitor and app records and, on each new hour, flushes the previous
 * period, refreshes cap parameters on a billing change and checks for maintenance.
 */
package com.sollevel.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.event.EventCenter;

import app.resources.StringRes;

import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPreferences;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.database.UsageByAppHelper;
import com.sollevel.database.UsageByNetworkTypeHelper;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;
import com.sollevel.util.UsageData;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/*
 * Tracks data usage by app and by network type.
 *
 */
public class UsageHelper {

    /**
     * Built on the first getInstance call and returned by every later call.
     */
    private static UsageHelper instance = null;
    private final UsageByAppHelper appUsageDb;
    private final UsageByNetworkTypeHelper networkUsageDb;
    private final RecentConnectionHelper maintenanceDb;
    /**
     * Fed only with mobile totals from process, and re-seeded from the database by
     * setMdsCapParams.
     */
    private UsageCapMonitor capMonitor;
    private final Context context;
    /**
     * One reused snapshot of device-wide totals; each updateFromOs overwrites it before it is
     * passed to process as either the WiFi or the mobile argument.
     */
    private DataUsage osUsage;
    /**
     * Latest records from collectAppUsage, kept so writeCounters can flush them on shutdown; it is
     * non-null whenever lastDateString is no longer "undefined", because process sets it before
     * that string changes.
     */
    private ArrayList<ByApp> byAppUsage;
    private String remoteProcessName;
    private String networkType;
    /**
     * "undefined" marks that process has not yet crossed an hour boundary; a change in
     * lastHourString triggers the hourly flush.
     */
    private String lastDateString = "undefined";
    private String lastHourString = "undefined";
    /**
     * Billing period start last applied to the cap monitor; compared each hour to notice a new
     * billing period.
     */
    private String billingDateString = "undefined";
    /**
     * Kept mutually exclusive by updateConnectionFlags; they pick which argument of process
     * receives osUsage on each poll.
     */
    private boolean wifiConnected = false;
    private boolean mdsConnected = false;
    private ConnectivityReceiver connectivityReceiver;
    private ScreenReceiver screenReceiver;
    private ShutdownReceiver shutdownReceiver;

    private UsageHelper(Context context) {

        this.context = context;

        // initialize string labels
        UnitLabelLoader labels = new UnitLabelLoader(context);

        // initialize database helpers
        appUsageDb = UsageByAppHelper.getInstance(context);
        // The database helpers are shared instances and outlive this object's constructor.
        networkUsageDb = UsageByNetworkTypeHelper.getInstance(context);
        maintenanceDb = RecentConnectionHelper.getInstance(context);

        // create the cap monitor
        capMonitor = new UsageCapMonitor(context);

        // load the unit labels; the values are not kept
        String dummy;
        dummy = this.context.getResources().getString(StringRes.bite);
        dummy = this.context.getResources().getString(StringRes.kilobyte);
        dummy = this.context.getResources().getString(StringRes.megabyte);
        dummy = this.context.getResources().getString(StringRes.gigabyte);
        dummy = this.context.getResources().getString(StringRes.terabyte);
        dummy = this.context.getResources().getString(StringRes.petabyte);
        dummy = this.context.getResources().getString(StringRes.exabyte);
        dummy = this.context.getResources().getString(StringRes.zetabyte);

        UsageData usageData = new UsageData();

        networkType = "";

        // Either check may throw; the failure is only logged, networkType stays empty and both
        // flags stay false, so polls process nothing until a connectivity event sets them.
        try {
            boolean isWifiConnected = WifiUtil.getsInstance(context).isConnected();
            boolean isMdsConnected = MdsUtil.isMdsConnected(this.context);

            // WiFi is checked first, so when both report connected the device is treated as on
            // WiFi.
            if (isWifiConnected) {
                networkType = "wifi";
                updateConnectionFlags(networkType, EnumConnectionState.ONLINE);

            } else if (isMdsConnected) {
                networkType = "mobile";
                updateConnectionFlags(networkType, EnumConnectionState.ONLINE);
            }
        } catch (Exception e) {
            Logger.error("OM.UsageHelper", e.getMessage());
        }
        // the remote service process is filtered out of the usage by app records
        remoteProcessName = this.context.getPackageName() + ":remote";

        // bootstrap the usage records
        osUsage = new DataUsage();
        // First snapshot, so a connectivity event that arrives before the first poll has totals to
        // charge and baseline against.
        osUsage.updateFromOs();

        // receivers for connectivity, screen and shutdown events
        connectivityReceiver = new ConnectivityReceiver();
        screenReceiver = new ScreenReceiver();
        shutdownReceiver = new ShutdownReceiver();
        EventCenter eCenter = EventCenter.getInstance();
        // From here on events can arrive, so osUsage and capMonitor must already exist.
        eCenter.subscribe(OMConnectivityEvent.class, connectivityReceiver);
        eCenter.subscribe(OMScreenEvent.class, screenReceiver);
        eCenter.subscribe(OMShutdownEvent.class, shutdownReceiver);

        // Needs capMonitor, created above; seeds the bucket from the database without resetting
        // the persisted warned flags, so warnings already sent survive a restart.
        applyCapFromPrefs(context);

        // pollHandler is a field initializer, which Java runs before the constructor body, so it
        // exists here and the first poll is queued one minute out.
        schedulePoll();
    }

    /**
     * Turns a process name into a display label: the app label if the package has a label
     * resource, otherwise the segment after the last '.' up to the last ':'. For "a.b.mail:sync"
     * the lastIndexOf('.') is 3 so max is 4, the ':' is at 8, and the result is "mail"; "system"
     * has neither character and is returned whole.
     */
    private String resolveAppLabel(String processName) {

        ApplicationInfo applicationInfo = null;
        try {

            // The process name is passed as a package name; NameNotFoundException leaves
            // applicationInfo null and the fallback below trims the name instead.
            applicationInfo = context.getPackageManager().getApplicationInfo(processName, PackageManager.GET_META_DATA);

            // an app without a label resource is treated as unresolved
            if (applicationInfo.labelRes == 0) {
                applicationInfo = null;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.verbose("OM.UsageHelper", "Exception: " + e.getMessage());
        }

        if (applicationInfo != null) {
            processName = applicationInfo.loadLabel(context.getPackageManager()).toString();
        } else {

            // the process name may just have the package name, we still want the last segment of the
            // package name for (pseudo) human consumption
            // get the max index of a '.' or 0
            int max = processName.lastIndexOf('.');
            // With no '.', the segment starts at index 0; otherwise it starts just past the last
            // '.'.
            if (max == -1) {
                max = 0;
            } else {
                max += 1;
            }

            // terminate at the end of the string or the last ':'
            int suffix = processName.lastIndexOf(':');
            if (suffix == -1) {
                suffix = processName.length();
            }

            // Trims only when the last ':' falls after the segment start; for "a:b.c" max is 4 and
            // suffix 1, so the name comes back unchanged.
            if (suffix > max) {
                processName = processName.substring(max, suffix);
            }
        }

        return processName;
    }

    // Use a background thread to manage the task of purging stale records
    // and consolidating raw counters, only when maintenance is due.
    private void runDbMaintenance() {

        // Final so the Runnable below can capture it.
        final ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);

        // check to see if it is time to run db maintenance
        if (prefs.isDbMaintenanceRequired()) {

            Runnable maintenanceTask = new Runnable() {

                @Override
                public void run() {

                    try {
                        Logger.info("OM.UsageHelper", new Object[]{"checkDbMaintenance: purging/consolidating db"});

                        maintenanceDb.purge(500);
                        appUsageDb.purge(40);
                        networkUsageDb.purge(200);

                        // Consolidation uses the date at the moment the background thread runs,
                        // after the purges.
                        String dateString = UsageClock.getCurrentDateString();
                        appUsageDb.consolidate(dateString);
                        networkUsageDb.consolidate(dateString);

                        // record when maintenance last ran
                        prefs.setLastDbMaintenanceTs();
                    } catch (SQLException e) {
                        // Only SQLException is caught; in that case the last-maintenance timestamp
                        // is not updated.
                        Logger.error("OM.UsageHelper", e.getMessage());
                    }
                }
            };

            // runDbMaintenance returns at once without waiting for this thread.
            NamedThread t = new NamedThread(maintenanceTask, "OM.UsageHelper.DbMaintenance");
            t.start();
        }
    }

    private void applyCapFromPrefs(Context context) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        // Passes false so the warned flags already restored by UsageCapMonitor keep their values.
        setMdsCapParams(prefs.isMdsUsageWarningEnabled(), prefs.getMdsUsageLimitBytes(), prefs.getMdsUsageStartDate(), false);
    }

    private boolean isMobileOnline(String networkType, EnumConnectionState connectionState) {
        // Mobile counts only when ONLINE, while isWifiActive also accepts CONNECTED.
        return NetworkUtil.isMobileType(networkType) && connectionState == EnumConnectionState.ONLINE;
    }

    private void stopPolling() {
        // Removing message 1 leaves the handler idle until schedulePoll queues it again, as on
        // screen-on.
        if (pollHandler != null) {
            if (pollHandler.hasMessages(1)) {
                Logger.info("OM.UsageHelper", new Object[]{"stop poll - Traffic stats"});
                pollHandler.removeMessages(1);
            }
        }
    }

    /**
     * Picks the argument from networkType rather than the flags; the connectivity receiver calls
     * this before setNetworkType, so traffic since the last baseline is charged to the network
     * that was active until now. The context parameter is not read.
     */
    private void refreshUsage(Context context) {
        osUsage.updateFromOs();
        if (NetworkUtil.isWiFiType(networkType)) {
            process(osUsage, null);
        } else if (NetworkUtil.isMobileType(networkType)) {
            process(null, osUsage);
        }
    }

    private void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    private boolean isWifiActive(String networkType, EnumConnectionState connectionState) {
        return NetworkUtil.isWiFiType(networkType) && (connectionState == EnumConnectionState.CONNECTED
                || connectionState == EnumConnectionState.ONLINE);
    }

    private void schedulePoll() {
        Logger.info("OM.UsageHelper", new Object[]{"polling - Traffic stats"});
        // The hasMessages check keeps at most one pending poll, so a screen-on plus the handler's
        // own reschedule never stack; the delay is 60000 ms, one minute.
        if (pollHandler != null && !pollHandler.hasMessages(1)) {
            pollHandler.sendEmptyMessageDelayed(1, 60000L);
        }
    }

    private void updateConnectionFlags(String networkType, EnumConnectionState connectionState) {
        // Any state other than CONNECTED or ONLINE clears both flags, stopping processing on
        // polls; a CONNECTED or ONLINE event for a type that is neither WiFi nor mobile leaves
        // them as they were.
        if (connectionState == EnumConnectionState.CONNECTED || connectionState == EnumConnectionState.ONLINE) {
            if (NetworkUtil.isWiFiType(networkType)) {
                wifiConnected = true;
                mdsConnected = false;
            } else if (NetworkUtil.isMobileType(networkType)) {
                mdsConnected = true;
                wifiConnected = false;
            }
        } else {
            wifiConnected = false;
            mdsConnected = false;
        }
    }

    // builds usage records for the running processes that have sent or received data
    private ArrayList<ByApp> collectAppUsage() {
        List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        ArrayList<ByApp> appUsage = new ArrayList<>();
        // getRunningAppProcesses can return null, in which case an empty list is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo != null && !StringUtils.isNullOrEmpty(processInfo.processName)
                        && !processInfo.processName.equals(remoteProcessName)) {
                    // Counts are per uid and cumulative, so processes sharing a uid each get the
                    // same totals.
                    long txBytes = TrafficStats.getUidTxBytes(processInfo.uid);
                    long rxBytes = TrafficStats.getUidRxBytes(processInfo.uid);
                    // Skips processes with no traffic, including the -1 that TrafficStats returns
                    // for unsupported counts.
                    if (txBytes <= 0 && rxBytes <= 0) {
                        continue;
                    }
                    appUsage.add(new ByApp("now", resolveAppLabel(processInfo.processName), processInfo.processName,
                            processInfo.pid, txBytes, rxBytes));
                }
            }
        }
        return appUsage;
    }

    /**
     * current carries WiFi totals and any carries mobile totals; the callers pass osUsage as
     * exactly one of them and null as the other. Only mobile totals reach the cap monitor, so WiFi
     * traffic never counts toward the cap.
     */
    public void process(DataUsage current, DataUsage any) {

        // update the cap monitor
        if (any != null) {
            capMonitor.process(any);
        }

        // get usage by app records
        byAppUsage = collectAppUsage();

        // update usage by app DB
        appUsageDb.updateCounters(byAppUsage);

        // update usage by network type db
        networkUsageDb.updateCounters(current, any);

        String dateString = UsageClock.getCurrentDateString();
        String hourString = UsageClock.getCurrentDateHourString();

        // The first call also enters because lastHourString starts as "undefined", but the inner
        // check skips the flush since no earlier period exists.
        if (!this.lastHourString.equals(hourString)) {

            Logger.info("OM.UsageHelper", new Object[]{"writing usage records to DB"});

            // release the records
            if (!this.lastHourString.equals("undefined")) {

                // Flushes under the date saved when the previous hour began, so an hour that ends
                // after midnight is written to the earlier day.
                appUsageDb.handleTimeBoundary(this.lastDateString, byAppUsage);

                networkUsageDb.handleTimeBoundary(this.lastDateString);
            }

            // record the change in time period
            this.lastDateString = dateString;
            this.lastHourString = hourString;

            // update the cap parameters when the billing date changes or on first call
            if (!this.billingDateString.equals(UsageClock.getStartBillingDateString(capMonitor.getStartDate()))) {

                // set the Mds cap parms and, unless this is the first call, reset the warnings
                setMdsCapParams(capMonitor.getWarn(), capMonitor.getCap(), capMonitor.getStartDate(), !this.billingDateString.equals("undefined"));

                // update to the new billing date
                this.billingDateString = UsageClock.getStartBillingDateString(capMonitor.getStartDate());
            }

            // check whether db maintenance is due
            runDbMaintenance();
        }
    }

    /**
     * Baselines the network-type mobile counters and the cap bucket at the same totals, so their
     * next deltas start from the same point.
     */
    public void setLastMdsCounters(DataUsage dataUsage) {
        networkUsageDb.setLastMdsCounters(dataUsage);
        // initialize cap monitor counters at the bucket count
        capMonitor.setLastCounters(dataUsage);
    }

    public void setLastWifiCounters(DataUsage dataUsage) {
        networkUsageDb.setLastWifiCounters(dataUsage);
    }

    public ByNetworkType getNetworkUsage(String startDateString, String endDateString, String networkTypeString) {

        // usage for the network type between startDateString and endDateString
        return networkUsageDb.getNetworkUsage(startDateString, endDateString, networkTypeString);
    }

    /**
     * Seeds the bucket's tx count with all mobile usage since the billing start. With cap 1000 and
     * a stored total of 800, the next process computes 80%; scanning 100, 90, 75, 50, the first
     * unwarned threshold met is 75, so 75 and 50 are marked warned and one 75% alert is sent.
     */
    public void setMdsCapParams(boolean warn, long cap, int startDate, boolean resetWarnings) {
        Logger.info("OM.UsageHelper", new Object[]{"setMdsCapParams"});

        // read the running total from the db
        DataUsage runningTotal = getNetworkUsage(UsageClock.getStartBillingDateString(startDate),
                UsageClock.getCurrentDateString(), "MDS");

        // If the database returns null, the monitor keeps its previous parameters and warnings are
        // not reset.
        if (runningTotal != null) {

            capMonitor.setParameters(warn, cap, runningTotal.getTotalBytes(), startDate);

            // force the warnings into the default state
            if (resetWarnings) {
                capMonitor.resetWarnings();
            }
        }
    }

    // called on each poll and when the screen turns on
    public void updateTrafficStats() {
        osUsage.updateFromOs();

        // Chooses by the connection flags, not networkType; if neither flag is set, the snapshot
        // is taken but nothing is processed.
        if (wifiConnected) {
            process(osUsage, null);
        } else if (mdsConnected) {
            process(null, osUsage);
        }
    }

    public void writeCounters() {

        // "undefined" means process never crossed an hour boundary, so there is nothing to flush
        // and byAppUsage may still be null.
        if (!lastDateString.equals("undefined")) {

            appUsageDb.handleTimeBoundary(lastDateString, byAppUsage);
            networkUsageDb.handleTimeBoundary(lastDateString);
        }
    }

    public static UsageHelper getInstance(Context context) {

        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new UsageHelper(context);
        }
        return instance;
    }


    // Handler that polls the OS traffic stats once a minute.
    Handler pollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Handler() binds to the Looper of the thread that builds UsageHelper, so polls run
            // there. Message 1 is the poll: it processes, then re-queues itself, continuing until
            // stopPolling removes the pending message.
            switch (msg.what) {
                case 1:
                    Logger.verbose("OM.UsageHelper", "POLLING_TRAFFIC_STATS");
                    updateTrafficStats();
                    schedulePoll();
                    break;
                default:
                    break;
            }
        }
    };

    private class ConnectivityReceiver extends OMEventReceiver<OMConnectivityEvent> {

        @Override
        public void onEvent(OMConnectivityEvent event) {

            if (event != null) {

                EnumConnectionState connectionState = event.getConnectionState();
                String networkType = event.getNetworkType();

                // Flags change on every event, including disconnects, while the re-baseline below
                // runs only for active WiFi or online mobile.
                updateConnectionFlags(networkType, connectionState);

                // Listen for connectivity events from WiFi or MDS
                boolean isWifiActive = isWifiActive(networkType, connectionState);
                
                boolean isMobileOnline = isMobileOnline(networkType, connectionState);                

                if (isWifiActive || isMobileOnline) {

                    // The order matters: refreshUsage charges pending traffic to the old
                    // networkType, setNetworkType then switches, and setLastCounters baselines the
                    // new network at the same snapshot so that traffic is not counted twice.
                    refreshUsage(context);
                    setNetworkType(networkType);

                    // charge any traffic to this counter
                    setLastCounters();
                }
            }
        }
    }

    private void setLastCounters() {
        // Does nothing when networkType is neither WiFi nor mobile.
        if (NetworkUtil.isWiFiType(networkType)) {
            setLastWifiCounters(osUsage);
        } else if (NetworkUtil.isMobileType(networkType)) {
            setLastMdsCounters(osUsage);
        }
    }

    private class ScreenReceiver extends OMEventReceiver<OMScreenEvent> {

        @Override
        public void onEvent(OMScreenEvent event) {
            if (event != null) {
                // Screen on processes at once and restarts polling; screen off drops the pending
                // poll.
                if (event.isScreenOn()) {
                    updateTrafficStats();
                    schedulePoll();
                } else {
                    stopPolling();
                }
            }
        }
    }

    private class ShutdownReceiver extends OMEventReceiver<OMShutdownEvent> {

        @Override
        public void onEvent(OMShutdownEvent event) {
            Logger.info("OM.UsageHelper", new Object[]{"write counters"});
            // Flushes the current period's records so they are written before shutdown.
            writeCounters();
        }
    }

    /*
     * Private comparator used to sort in descending order
     */
    private Comparator<ByApp> appByTotalBytesComparator = new Comparator<ByApp>() {

        @Override
        public int compare(ByApp app1, ByApp app2) {

            // Larger totals sort first; 500 against 200 returns -1. Comparing instead of
            // subtracting avoids the overflow a long difference cast to int could cause.
            if (app1.getTotalBytes() > app2.getTotalBytes()) {
                return -1;
            } else if (app1.getTotalBytes() < app2.getTotalBytes()) {
                return 1;
            } else {
                return 0;
            }
        }
    };
}
