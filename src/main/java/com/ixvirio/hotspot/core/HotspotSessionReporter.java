/*
 * Keeps persistent byte counters for mobile and wifi traffic in one private preference file,
 * growing them from the deltas between fresh traffic counter readings and stored tracker readings.
 * getUpdatedCounterValues is the core refresh, and nearly every reporting method calls it first,
 * then derives its result from the refreshed totals. Wifi session values are snapshots of those
 * totals taken when a session starts, and last-report marks are snapshots taken at each mobile
 * report. Per-network-type mobile buckets and open or secure wifi buckets collect the differences,
 * and updateAggregateTrafficStats sends them to an analytics reporter. One static reentrant lock
 * serializes every counter update, and nested calls take it again on the same thread.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every instance reads and writes the same preference file under the same static lock, so all
 * instances share one set of counters. Instance fields hold only the registration flag, the
 * security and network-type flags, and the reporter.
 */
public class HotspotSessionReporter {
    private static final String TAG = "HotspotSessionReporter";

    /**
     * Name of the private preference file holding every counter, tracker, mark and session value
     * below. Each getter reads its key with 0 as the default (null for the session SSID), so a key
     * that was never written reads as an empty counter.
     */
    private static final String OFFLOAD_BUNDLE = "offload-bundle";
    private static final String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";
    private static final String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";
    private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
    private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g";
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g";
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK = "mobile-data-rx-aggregate-unk";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK = "mobile-data-tx-aggregate-unk";
    /**
     * Tracker keys store the raw traffic counter readings seen at the last refresh.
     * getUpdatedCounterValues subtracts them from the next readings to get the bytes since then.
     */
    private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
    private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";

    /**
     * These marks hold the mobile total as of the previous getSessionUpdateMobileRx or
     * getSessionUpdateMobileTx call. The difference between the current total and the mark is what
     * that call returns and credits to a network-type bucket.
     */
    private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report";
    private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report";
    /**
     * A second, independent pair of marks used only by the getAndUpdate...ByAggregateReport
     * methods. Aggregate reports and session updates therefore each see their own deltas from the
     * same mobile totals.
     */
    private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-rx-last-agg-report";
    private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-tx-last-agg-report";

    private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
    private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
    private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
    private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";

    private static final String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx";
    private static final String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx";
    private static final String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx";
    private static final String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx";

    /**
     * Stored as one comma-joined string of SSID text, BSSID and security flag;
     * setWifiSessionStartSsid writes it and getWifiSessionStartSsid parses it.
     */
    private static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
    private static final String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";

    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";
    /**
     * The wifi start values snapshot the running wifi totals when a session starts or ends. The
     * current total minus the start value gives the bytes of the session in progress.
     */
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
    /**
     * Holds the time passed to updateSessionStartValues, stored as given, and is set back to 0 by
     * sessionEnded.
     */
    private static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
    private static final String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";

    /* 4 values, each a long counter, for summary stats for each of the time periods */
    private static final String USAGE_SUMMARY_WEEKLY_MOBILE_RX = "usage-summary-weekly-mobile-rx";
    private static final String USAGE_SUMMARY_WEEKLY_MOBILE_TX = "usage-summary-weekly-mobile-tx";
    private static final String USAGE_SUMMARY_WEEKLY_WIFI_RX = "usage-summary-weekly-wifi-rx";
    private static final String USAGE_SUMMARY_WEEKLY_WIFI_TX = "usage-summary-weekly-wifi-tx";

    /**
     * Each period's four counters grow by the same deltas in updateUsageSummaryStats and are
     * zeroed only by the matching resetUsageSummary method, so the periods differ only in when
     * they were last reset.
     */
    private static final String USAGE_SUMMARY_DAILY_MOBILE_RX = "usage-summary-daily-mobile-rx";
    private static final String USAGE_SUMMARY_DAILY_MOBILE_TX = "usage-summary-daily-mobile-tx";
    private static final String USAGE_SUMMARY_DAILY_WIFI_RX = "usage-summary-daily-wifi-rx";
    private static final String USAGE_SUMMARY_DAILY_WIFI_TX = "usage-summary-daily-wifi-tx";

    private static final String USAGE_SUMMARY_MONTHLY_MOBILE_RX = "usage-summary-monthly-mobile-rx";
    private static final String USAGE_SUMMARY_MONTHLY_MOBILE_TX = "usage-summary-monthly-mobile-tx";
    private static final String USAGE_SUMMARY_MONTHLY_WIFI_RX = "usage-summary-monthly-wifi-rx";
    private static final String USAGE_SUMMARY_MONTHLY_WIFI_TX = "usage-summary-monthly-wifi-tx";

    /**
     * Static, so one lock serializes counter updates across all instances. It has to be reentrant:
     * public methods take it and then call getUpdatedCounterValues and setSharedPrefLongValue,
     * which take it again on the same thread. A non-reentrant lock would block there forever.
     */
    private static final Lock updateCountersLock = new ReentrantLock();

    private Context mContext;
    /**
     * Chooses whether session bytes go to the secure or the open wifi buckets in sessionEnded and
     * updateAggregateTrafficStats. It is set by setSecurityType and updateSessionStartValues.
     */
    private boolean mWifiDataIsSecure = false;
    /**
     * When false, the mobile and wifi session-update getters and both aggregate-report getters
     * return 0 at once, without refreshing counters or moving any marks.
     */
    private boolean mRegistered = false;
    /**
     * Three-state network type. Null credits mobile deltas to the unknown bucket, true to the 4G
     * bucket and false to the 3G bucket. It starts null and is changed by setMobile4G or
     * updateSessionStartValues.
     */
    private Boolean mMobileDataIs4g = null;

    /**
     * Non-static inner class holding the four running totals returned by getUpdatedCounterValues.
     * The code here assigns its fields only in the constructor, so each instance is a fixed
     * snapshot of one refresh.
     */
    public class UpdatedCounters{
        long mMobileRx;
        long mMobileTx;
        long mWifiRx;
        long mWifiTx;
        
        public UpdatedCounters(long mobileRx, long mobileTx, long wifiRx, long wifiTx) {
            mMobileRx = mobileRx;
            mMobileTx = mobileTx;
            mWifiRx = wifiRx;
            mWifiTx = wifiTx;
        }
        
        public long getMobileRx() {
            return mMobileRx;
        }
        
        public long getMobileTx() {
            return mMobileTx;
        }
        
        public long getWifiRx() {
            return mWifiRx;
        }
        
        public long getWifiTx() {
            return mWifiTx;
        }
        
        @Override
        public String toString() {
            // Rx comes before tx in each pair, e.g. wifi rx 10, wifi tx 20, mobile rx 30 and
            // mobile tx 40 give WIFI:(10, 20); MOBILE:(30, 40).
            return "WIFI:(" + mWifiRx + ", " + mWifiTx + "); MOBILE:(" + mMobileRx + ", " + mMobileTx + ")";
        }
    }

    // ================ Instantiation ================
    private AnalyticsReporter mAnalyticsReporter = null;

    /**
     * Leaves the analytics reporter null. Of the methods here, only updateAggregateTrafficStats
     * uses the reporter.
     */
    public HotspotSessionReporter(Context context, boolean registered) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = null;
    }

    /**
     * The reporter given here receives every value sent by updateAggregateTrafficStats.
     */
    public HotspotSessionReporter(Context context, boolean registered, AnalyticsReporter analyticsReporter) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = analyticsReporter;
    }

    // ================ Private Methods ================

    private long getMobileRxValue() {
        // Each getter opens the same preference file and returns the stored long, or 0 if the key
        // was never written, so a fresh install reads every counter as zero.
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_RX, 0);
    }

    private long getMobileRxValueLastReport() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, 0);
    }

    private long getMobileRxValueLastReportedByAggregateReport() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
    }

    /**
     * The raw counter reading saved at the last refresh; the next refresh compares the new reading
     * against it.
     */
    private long getMobileRxValueTracker() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0);
    }

    private long getMobileSessionStartRxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, 0);
    }

    private long getMobileSessionStartTxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, 0);
    }

    private long getMobileTxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_TX, 0);
    }

    private long getMobileTxValueLastReport() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, 0);
    }

    private long getMobileTxValueLastReportedByAggregateReport() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
    }

    private long getMobileTxValueTracker() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0);
    }

    private long getOpenWifiRxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_OPEN_WIFI_DATA_RX, 0);
    }

    private long getOpenWifiTxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_OPEN_WIFI_DATA_TX, 0);
    }

    private long getSecureWifiConnections() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_SECURE_WIFI_CONNECTIONS, 0);
    }

    private long getSecureWifiRxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_SECURE_WIFI_DATA_RX, 0);
    }

    private long getSecureWifiTxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_SECURE_WIFI_DATA_TX, 0);
    }

    private long getWifiConnections() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_WIFI_CONNECTIONS, 0);
    }

    private long getWifiRxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_WIFI_DATA_RX, 0);
    }

    private long getWifiRxValueTracker() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0);
    }

    private long getWifiSessionStartRxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, 0);
    }

    private SSID getWifiSessionStartSsid() {
        SSID ssid = null; // do not change type without changing this code

        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        // Null when no session start has been stored, or after sessionEnded wrote null to mark
        // that no session is running.
        String ssidSec = countSharedPrefs.getString(OFFLOAD_WIFI_SESSION_START_SSID, null);
        if (null != ssidSec) {
            // The expected format is text,bssid,flag as written by setWifiSessionStartSsid, so
            // X,Y,true splits into exactly three parts. Any other part count yields null rather
            // than a partial SSID; SSID text containing a comma is one such case.
            String[] parts = ssidSec.split(",");
            if (3 == parts.length) {
                ssid = new SSID(parts[0], parts[1]);
                // A third part of null matches neither branch, so setSecurity is not called and
                // the SSID keeps whatever security state its constructor gave it.
                if (parts[2].equals("true"))
                    ssid.setSecurity(true);
                else if (parts[2].equals("false"))
                    ssid.setSecurity(false);
            }
        }

        return ssid;
    }

    private long getWifiSessionStartTime() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_WIFI_SESSION_START_TIME, 0);
    }

    private long getWifiSessionStartTxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, 0);
    }

    private long getWifiTxValue() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_WIFI_DATA_TX, 0);
    }

    private long getWifiTxValueTracker() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0);
    }

    /**
     * Every use in this class pairs it with unLockUpdateCounter in try/finally, so an exception
     * inside a locked section does not leave the static lock held.
     */
    private void lockUpdateCounter() {
        updateCountersLock.lock();
    }

    /**
     * The single-argument setters wrap the two-argument ones and always commit synchronously. The
     * two-argument forms let a caller batch several writes with apply and commit only the last
     * one.
     */
    @Deprecated
    private void setMobileRxValue(long value) {
        setMobileRxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX, value, isCommit);
    }

    @Deprecated
    private void setMobileRxValueAggregate3G(long value) {
        setMobileRxValueAggregate3G(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate3G(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, value, isCommit);
    }

    @Deprecated
    private void setMobileRxValueAggregate4G(long value) {
        setMobileRxValueAggregate4G(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate4G(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, value, isCommit);
    }

    @Deprecated
    private void setMobileRxValueAggregateUnknown(long value) {
        setMobileRxValueAggregateUnknown(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregateUnknown(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, value, isCommit);
    }

    @Deprecated
    private void setMobileRxValueLastReport(long value) {
        setMobileRxValueLastReport(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReport(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, value, isCommit);
    }

    @Deprecated
    private void setMobileRxValueLastReportedByAggregateReport(long value) {
        setMobileRxValueLastReportedByAggregateReport(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReportedByAggregateReport(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, value, isCommit);
    }

    @Deprecated
    private void setMobileRxValueTracker(long value) {
        setMobileRxValueTracker(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueTracker(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_TRACKER, value, isCommit);
    }

    @Deprecated
    private void setMobileSessionStartRxValue(long value) {
        setMobileSessionStartRxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartRxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_RX, value, isCommit);
    }

    @Deprecated
    private void setMobileSessionStartTxValue(long value) {
        setMobileSessionStartTxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartTxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_TX, value, isCommit);
    }

    @Deprecated
    private void setMobileTxValue(long value) {
        setMobileTxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX, value, isCommit);
    }

    @Deprecated
    private void setMobileTxValueAggregate3G(long value) {
        setMobileTxValueAggregate3G(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate3G(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, value, isCommit);
    }

    @Deprecated
    private void setMobileTxValueAggregate4G(long value) {
        setMobileTxValueAggregate4G(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate4G(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, value, isCommit);
    }

    @Deprecated
    private void setMobileTxValueAggregateUnknown(long value) {
        setMobileTxValueAggregateUnknown(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregateUnknown(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, value, isCommit);
    }

    @Deprecated
    private void setMobileTxValueLastReport(long value) {
        setMobileTxValueLastReport(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReport(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, value, isCommit);
    }

    @Deprecated
    private void setMobileTxValueLastReportedByAggregateReport(long value) {
        setMobileTxValueLastReportedByAggregateReport(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReportedByAggregateReport(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, value, isCommit);
    }

    @Deprecated
    private void setMobileTxValueTracker(long value) {
        setMobileTxValueTracker(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueTracker(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_TRACKER, value, isCommit);
    }

    @Deprecated
    private void setOpenWifiRxValue(long value) {
        setOpenWifiRxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiRxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_RX, value, isCommit);
    }

    @Deprecated
    private void setOpenWifiTxValue(long value) {
        setOpenWifiTxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiTxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_TX, value, isCommit);
    }

    @Deprecated
    private void setSecureWifiConnections(long value) {
        setSecureWifiConnections(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiConnections(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_CONNECTIONS, value, isCommit);
    }

    @Deprecated
    private void setSecureWifiRxValue(long value) {
        setSecureWifiRxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiRxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_RX, value, isCommit);
    }

    @Deprecated
    private void setSecureWifiTxValue(long value) {
        setSecureWifiTxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiTxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_TX, value, isCommit);
    }

    /**
     * Every counter write passes through here. A negative value, such as a difference of -5, is
     * stored as 0, so stored counters never go negative. The session start time and the usage
     * summaries call setSharedPrefLongValue directly, so they are stored without this clamp.
     */
    private void setSharedPrefCountValue(String prefName, long value, boolean isCommit) {
        if (0 > value) {
            value = 0; // handle overflow/wrap
        }
        setSharedPrefLongValue(prefName, value, isCommit);
    }

    /**
     * Takes the counter lock around each single write. A caller that holds no lock still gets each
     * write done under the lock, and a caller that already holds it re-enters.
     */
    @SuppressLint("CommitPrefEdits")
    private void setSharedPrefLongValue(String prefName, long value, boolean isCommit) {
        lockUpdateCounter();

        try {
            SharedPreferences preferences = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putLong(prefName, value);

            // apply updates the in-memory preferences at once and writes to disk later, while
            // commit writes synchronously. All calls share one preference file, so reads in
            // between already see applied values, and a later commit writes the file with the
            // earlier applied edits included.
            if (isCommit)
                edit.commit();
            else
                edit.apply();
        } finally {
            unLockUpdateCounter();
        }
    }

    @Deprecated
    private void setWifiConnections(long value) {
        setWifiConnections(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiConnections(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_WIFI_CONNECTIONS, value, isCommit);
    }

    @Deprecated
    private void setWifiRxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, value, isCommit);
    }

    @Deprecated
    private void setWifiRxValueTracker(long value) {
        setWifiRxValueTracker(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValueTracker(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX_TRACKER, value, isCommit);
    }

    @Deprecated
    private void setWifiSessionStartRxValue(long value) {
        setWifiSessionStartRxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartRxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_RX, value, isCommit);
    }

    @Deprecated
    private void setWifiSessionStartSsid(SSID value) {
        setWifiSessionStartSsid(value, true);
    }

    /**
     * Writes without taking the counter lock, unlike the long setters. The two callers shown,
     * sessionEnded and updateSessionStartValues, call it while they hold the lock.
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartSsid(SSID value, boolean isCommit) {
        SharedPreferences preferences = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        // only string ok...
        String str = null;
        // A null SSID stores a null string, which getWifiSessionStartSsid reads back as null.
        // Otherwise the security flag is written as true, false or the text null, e.g. secure()
        // true gives X,Y,true.
        if (null != value) {
            Boolean secure = value.secure();
            str = String.format("%s,%s,%s", value.getString(), value.getBssid(),
                    (null == secure) ? "null" : (secure) ? "true" : "false");
        }
        edit.putString(OFFLOAD_WIFI_SESSION_START_SSID, str);

        if (isCommit)
            edit.commit();
        else
            edit.apply();
    }

    @Deprecated
    private void setWifiSessionStartTime(long value) {
        setWifiSessionStartTime(value, true);
    }

    /**
     * Goes through setSharedPrefLongValue, so the time is stored exactly as given, without the
     * clamp applied to counters.
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTime(long value, boolean isCommit) {
        setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, value, isCommit);
    }

    @Deprecated
    private void setWifiSessionStartTxValue(long value) {
        setWifiSessionStartTxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_TX, value, isCommit);
    }

    @Deprecated
    private void setWifiTxValue(long value) {
        setWifiTxValue(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValue(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX, value, isCommit);
    }

    @Deprecated
    private void setWifiTxValueTracker(long value) {
        setWifiTxValueTracker(value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValueTracker(long value, boolean isCommit) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX_TRACKER, value, isCommit);
    }

    private void unLockUpdateCounter() {
        updateCountersLock.unlock();
    }

    /**
     * Adds the deltas from one refresh to the daily, weekly and monthly counters. deltaI and
     * deltaI2 are mobile rx and tx, and deltaJ and deltaJ2 are wifi rx and tx. For example, daily
     * wifi rx 1000 plus deltaJ 250 stores 1250. It is called only from getUpdatedCounterValues,
     * under that method's lock.
     */
    private void updateUsageSummaryStats(long deltaI, long deltaI2, long deltaJ, long deltaJ2){
        final long dailyMobileRXOld = getUsageSummaryDailyMobileRX();
        final long dailyMobileTXOld = getUsageSummaryDailyMobileTX();
        final long dailyWifiRXOld = getUsageSummaryDailyWifiRX();
        final long dailyWifiTXOld = getUsageSummaryDailyWifiTX();

        final long dailyMobileRXNew = dailyMobileRXOld + deltaI;
        final long dailyMobileTXNew = dailyMobileTXOld + deltaI2;
        final long dailyWifiRXNew = dailyWifiRXOld + deltaJ;
        final long dailyWifiTXNew = dailyWifiTXOld + deltaJ2;
        
        
        final long weeklyMobileRXOld = getUsageSummaryWeeklyMobileRX();
        final long weeklyMobileTXOld = getUsageSummaryWeeklyMobileTX();
        final long weeklyWifiRXOld = getUsageSummaryWeeklyWifiRX();
        final long weeklyWifiTXOld = getUsageSummaryWeeklyWifiTX();
        
        final long weeklyMobileRXNew = getUsageSummaryWeeklyMobileRX() + deltaI;
        final long weeklyMobileTXNew = getUsageSummaryWeeklyMobileTX() + deltaI2;
        final long weeklyWifiRXNew = getUsageSummaryWeeklyWifiRX() + deltaJ;
        final long weeklyWifiTXNew = getUsageSummaryWeeklyWifiTX() + deltaJ2;

        final long monthlyMobileRXOld = getUsageSummaryMonthlyMobileRX();
        final long monthlyMobileTXOld = getUsageSummaryMonthlyMobileTX();
        final long monthlyWifiRXOld = getUsageSummaryMonthlyWifiRX();
        final long monthlyWifiTXOld = getUsageSummaryMonthlyWifiTX();

        final long monthlyMobileRXNew = getUsageSummaryMonthlyMobileRX() + deltaI;
        final long monthlyMobileTXNew = getUsageSummaryMonthlyMobileTX() + deltaI2;
        final long monthlyWifiRXNew = getUsageSummaryMonthlyWifiRX() + deltaJ;
        final long monthlyWifiTXNew = getUsageSummaryMonthlyWifiTX() + deltaJ2;

        // The first eleven writes use apply and the twelfth commits, so all twelve period counters
        // reach disk in one synchronous write.
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, dailyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, dailyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, dailyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, dailyWifiTXNew, false);

        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, weeklyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, weeklyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, weeklyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, weeklyWifiTXNew, false);

        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, monthlyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, monthlyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, monthlyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, monthlyWifiTXNew, true);

        Hotspot.hotspotLog(TAG, "updateUsageSummaryStats dailyWifiTXNew: " + dailyWifiTXNew + ", dailyWifiRXNew: " + dailyWifiRXNew + ", wifiTxDelta: " + deltaJ2 + ", wifiRxDelta: " + deltaJ);
    }

    // ================ Public Methods ================

    public void clearAggregateSessionStats() {
        // Zeroes the open and secure wifi byte buckets, both connection counts and the six mobile
        // network-type buckets in one lock hold with one final commit. Running totals, trackers,
        // session start values and last-report marks are left untouched.
        lockUpdateCounter();
        try {
            setOpenWifiRxValue(0, false);
            setOpenWifiTxValue(0, false);
            
            setSecureWifiRxValue(0, false);
            setSecureWifiTxValue(0, false);
            setSecureWifiConnections(0, false);
            setWifiConnections(0, false);
            
            setMobileRxValueAggregateUnknown(0, false);
            setMobileTxValueAggregateUnknown(0, false);
            setMobileRxValueAggregate3G(0, false);
            setMobileTxValueAggregate3G(0, false);
            setMobileRxValueAggregate4G(0, false);
            setMobileTxValueAggregate4G(0, true);
       } finally {
            unLockUpdateCounter();
        }

    }

    /**
     * Returns the mobile rx bytes since the previous aggregate report and moves the aggregate mark
     * to the current total. For example, total 9000 and mark 7500 return 1500 and set the mark to
     * 9000. Equal values return 0 and write nothing.
     */
    public long getAndUpdateMobileRxSessionDataByAggregateReport(){
        if (!mRegistered)
            return 0;
        
        lockUpdateCounter();
        long value = 0;
        
        try {
            // Refreshes the totals first so the difference covers bytes up to now. The returned
            // snapshot is not used, because the total is reread from preferences just below.
            getUpdatedCounterValues(false);

            long mobileReceivedLR = 0;
            long mobileReceived = getMobileRxValue();

            value = mobileReceived - getMobileRxValueLastReportedByAggregateReport();
            // A total below the mark, e.g. total 300 after resetStats zeroed the totals while the
            // mark was 7500, returns the whole total 300 and sets the mark to 300.
            if (0 > value) {
                value = getMobileRxValue();
                mobileReceivedLR = value;
                setMobileRxValueLastReportedByAggregateReport(mobileReceivedLR, true);                
            }
            else if (0 < value) {
                // The value plus the old mark equals the total read above, so in both branches the
                // mark ends at the current total.
                mobileReceivedLR = value + getMobileRxValueLastReportedByAggregateReport();
                setMobileRxValueLastReportedByAggregateReport(mobileReceivedLR, true);                
            }

        } finally {
            unLockUpdateCounter();
        }

        return value;
    }

    /**
     * Same scheme as the rx version, applied to transmitted bytes, except that any exception is
     * logged and 0 is returned. The lock is still released by finally.
     */
    public long getAndUpdateMobileTxSessionDataByAggregateReport(){
        if (!mRegistered)
            return 0;
        
        lockUpdateCounter();
        long value = 0;
        
        try {
            getUpdatedCounterValues(false);

            long mobileSentLR = 0;
            long mobileSent = getMobileTxValue();

            value = mobileSent - getMobileTxValueLastReportedByAggregateReport();
            if (0 > value) {
                value = getMobileTxValue();
                mobileSentLR = value;
                setMobileTxValueLastReportedByAggregateReport(mobileSentLR, true);                
            }
            else if (0 < value) {
                mobileSentLR = value + getMobileTxValueLastReportedByAggregateReport();
                setMobileTxValueLastReportedByAggregateReport(mobileSentLR, true);                
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getAndUpdateMobileTxSessionDataByAggregateReport: " + e.toString());
            return 0;
        } finally {
            unLockUpdateCounter();
        }

        return value;
    }

    /**
     * These network-type buckets are filled by getSessionUpdateMobileRx and
     * getSessionUpdateMobileTx and zeroed by clearAggregateSessionStats.
     */
    public long getMobileRxValueAggregate3G() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, 0);
    }

    public long getMobileRxValueAggregate4G() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, 0);
    }

    public long getMobileRxValueAggregateUnknown() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, 0);
    }

    public long getMobileTxValueAggregate3G() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, 0);
    }

    public long getMobileTxValueAggregate4G() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, 0);
    }

    public long getMobileTxValueAggregateUnknown() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, 0);
    }

    /**
     * Builds a header of the form startTime ssid bssid rx tx for the running wifi session. For
     * example, start time 42 with 4096 bytes received and 512 sent gives 42 <ssid> <bssid> 4096
     * 512. With no stored session both SSID fields read (null) and the time reads 0. An empty
     * string is returned if anything throws.
     */
    public String getSessionEndHeader(){
        lockUpdateCounter();
        try {
            getUpdatedCounterValues(false);

            long value = getWifiRxValue() - getWifiSessionStartRxValue();
            long value2 = getWifiTxValue() - getWifiSessionStartTxValue();
    
            long lastTime = getWifiSessionStartTime();
    
            SSID lastWifiSsid = getWifiSessionStartSsid();
            // The rx and tx differences here are not clamped and there is no registration check,
            // unlike in getSessionUpdateRx and getSessionUpdateTx.
            String ret = "" + lastTime + " " + ((null != lastWifiSsid) ? lastWifiSsid.toString() : "(null)") + " " + ((null != lastWifiSsid) ? lastWifiSsid.getBssid() : "(null)") + " " + value + " " + value2;
            return ret;
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionEndHeader: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
        
        return "";
    }

    /**
     * Returns the running session's wifi rx and tx as rx tx, e.g. 4096 512, after a refresh. It
     * returns an empty string if anything throws and does not check registration.
     */
    public String getSessionUpdateHeader(){
        lockUpdateCounter();
        
        try {
            getUpdatedCounterValues(false);

            return "" + (getWifiRxValue() - getWifiSessionStartRxValue()) + " " + (getWifiTxValue() - getWifiSessionStartTxValue());
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateHeader: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
        
        return "";
    }

    /**
     * Returns the mobile rx bytes since the previous session update and adds them to the bucket of
     * the current network type. The last-report mark moves to the current total, so each byte is
     * credited once between marks. On any exception it logs and returns 0, and finally still
     * releases the lock.
     */
    public long getSessionUpdateMobileRx(){
        if (!mRegistered)
            return 0;
        
        long value = 0;
        lockUpdateCounter();
        try {
            getUpdatedCounterValues(false);

            long mobileReceivedLR = 0;
            long mobileReceived = getMobileRxValue();
            
            
            // For example, total 5000 and mark 4200 give 800 and a new mark of 5000. A total below
            // the mark, e.g. 100 after resetStats, gives 100 and a mark of 100. Equal values give
            // 0 and leave the mark as it is.
            value = mobileReceived - getMobileRxValueLastReport();
            if (0 > value) {
                value = getMobileRxValue();
                mobileReceivedLR = value;
                setMobileRxValueLastReport(mobileReceivedLR, false);                
            }
            else if (0 < value) {
                mobileReceivedLR = value + getMobileRxValueLastReport();
                setMobileRxValueLastReport(mobileReceivedLR, false);                
            }

            // The bucket is picked from the three-state flag: null goes to unknown, true to 4G and
            // false to 3G. A zero value still rewrites the chosen bucket with its unchanged sum.
            if (null == mMobileDataIs4g) {
                long receivedUnk = getMobileRxValueAggregateUnknown() + value;
                setMobileRxValueAggregateUnknown(receivedUnk, false);
            }
            else if (mMobileDataIs4g) {
                long received4g = getMobileRxValueAggregate4G() + value;
                setMobileRxValueAggregate4G(received4g, false);
            }
            else {
                long received3g = getMobileRxValueAggregate3G() + value;
                setMobileRxValueAggregate3G(received3g, true);
            }

        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileRx: " + e.toString());
            return 0;
        }
        finally {
            unLockUpdateCounter();
        }

        return value;
    }

    /**
     * Transmit counterpart of getSessionUpdateMobileRx, with its own last-report mark and the tx
     * buckets. setMobile4G calls both methods before it changes the network type.
     */
    @SuppressLint("Unused")
    public long getSessionUpdateMobileTx(){
        if (!mRegistered)
            return 0;
        
        long value = 0;
        lockUpdateCounter();
        try {
            getUpdatedCounterValues(false);

            long mobileReceivedLR = 0;
            long mobileReceived = getMobileTxValue();
            
            
            value = mobileReceived - getMobileTxValueLastReport();
            if (0 > value) {
                value = getMobileTxValue();
                mobileReceivedLR = value;
                setMobileTxValueLastReport(mobileReceivedLR, false);                
            }
            else if (0 < value) {
                mobileReceivedLR = value + getMobileTxValueLastReport();
                setMobileTxValueLastReport(mobileReceivedLR, false);                
            }

            if (null == mMobileDataIs4g) {
                long sentUnk = getMobileTxValueAggregateUnknown() + value;
                setMobileTxValueAggregateUnknown(sentUnk, false);
            }
            else if (mMobileDataIs4g) {
                long sent4g = getMobileTxValueAggregate4G() + value;
                setMobileTxValueAggregate4G(sent4g, false);
            }
            else {
                long received3g = getMobileTxValueAggregate3G() + value;
                setMobileTxValueAggregate3G(received3g, true);
            }
            
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileTx: " + e.toString());
            return 0;
        } finally {
            unLockUpdateCounter();
        }

        return value;
    }

    /**
     * Bytes received in the running wifi session: the refreshed wifi total minus the session start
     * value, clamped at 0. For example, total 50000 and start 42000 give 8000. It returns 0
     * without refreshing when unregistered.
     */
    public long getSessionUpdateRx(){
        if (!mRegistered)
            return 0;
        
        lockUpdateCounter();
        long value = 0;
        
        try {
            getUpdatedCounterValues(false);
            value = getWifiRxValue() - getWifiSessionStartRxValue();
            if (0 > value) 
                value = 0;
        }
        finally {
            unLockUpdateCounter();
        }
        
        return value;
    }

    /**
     * Transmit counterpart of getSessionUpdateRx, with the same refresh, subtraction and clamp at
     * 0.
     */
    public long getSessionUpdateTx(){
        if (!mRegistered)
            return 0;
        
        lockUpdateCounter();
        long value = 0; 
        
        try {
            getUpdatedCounterValues(false);
            value = getWifiTxValue() - getWifiSessionStartTxValue();
            if (0 > value) 
                value = 0;
        }
        finally {
            unLockUpdateCounter();
        }
        
        return value;
    }

    /**
     * Core refresh. It reads the stored totals and trackers, takes current traffic readings, adds
     * each reading's growth since its tracker to the matching total, saves the readings as new
     * trackers and feeds the deltas to the usage summaries. For example, mobile rx total 200,
     * tracker 1000 and reading 1500 give delta 500, total 700 and tracker 1500. force makes the
     * wifi totals grow even when the wifi check reports not connected.
     */
    public UpdatedCounters getUpdatedCounterValues(boolean force) {
        lockUpdateCounter();
        
        try
        {
            // A new reader is made on each call. The code treats its four readings as counters
            // that only grow until they restart.
            TrafficStats hStats = new TrafficStats();
            // Its result decides, together with force, whether the wifi deltas are added to the
            // wifi totals below.
            boolean connected = CoreUtils.isWifiConnected(mContext, null);
    
            // load existing values from preferences
            long mo_r = getMobileRxValue();
            long mo_s = getMobileTxValue();
            long wi_r = getWifiRxValue();
            long wi_s = getWifiTxValue();
    
            // load existing trackers
            long mt_r = getMobileRxValueTracker();
            long mt_s = getMobileTxValueTracker();
            long wt_r = getWifiRxValueTracker();
            long wt_s = getWifiTxValueTracker();
    
            // read current traffic counters
            long mhR = hStats.getMobileRxBytes();
            long mhS = hStats.getMobileTxBytes();
            long whR = hStats.getWifiRxBytes();
            long whS = hStats.getWifiTxBytes();
            
            Hotspot.hotspotLog(TAG, "CURRENT STATS VALUES " + mhR + " " + mhS + " " + whR + " " + whS);
    
            // debug
            Hotspot.hotspotLog(TAG, "SAVED STATS VALUES " + mo_r + " " + mo_s + " " + wi_r + " " + wi_s);
    
            // counters went backwards (e.g. reset), count from zero
            if (mhR < mt_r) {
                // A reading below its tracker is treated as a restarted counter. Zeroing the
                // tracker counts the whole new reading as the delta, e.g. tracker 1500 and reading
                // 300 give delta 300 rather than -1200.
                Hotspot.hotspotLog(TAG, "mobileReceived < mRxt: " + mhR + " " + mt_r);
                mt_r = 0;
            }
            if (mhS < mt_s) {
                Hotspot.hotspotLog(TAG, "mobileSent < mTxt: " + mhS + " " + mt_s);
                mt_s = 0;
            }
            if (whR < wt_r) {
                Hotspot.hotspotLog(TAG, "wifiReceived < wRxt: " + whR + " " + wt_r);
                wt_r = 0;
            }
            if (whS < wt_s) {
                Hotspot.hotspotLog(TAG, "wifiSent < wTxt: " + whS + " " + wt_s);
                wt_s = 0;
            }
    
            // take delta to matching trackers
            long deltaI = mhR - mt_r;
            // After the resets above, each delta is a reading minus a tracker no larger than it,
            // so no delta is negative when the readings are non-negative.
            long deltaI2 = mhS - mt_s;
            long deltaJ = whR - wt_r;
            long deltaJ2 = whS - wt_s;
    
            // set new tracker values
            mt_r = mhR;
            mt_s = mhS;
            wt_r = whR;
            wt_s = whS;
    
            // new value = old value + delta
            mo_r = mo_r + deltaI;
            mo_s = mo_s + deltaI2;
    
            // When wifi is not connected and force is false, the wifi totals stay put while the
            // wifi trackers below still move to the current readings. The bytes of that interval
            // therefore never enter the wifi totals.
            if (connected || force) {
                wi_r = wi_r + deltaJ;
                wi_s = wi_s + deltaJ2;
                setWifiRxValue(wi_r, false);
                setWifiTxValue(wi_s, true);
            }
    
    
            // Mobile totals and all four trackers are written on every refresh, and the last
            // tracker write commits the whole batch.
            setMobileRxValue(mo_r, false);
            setMobileTxValue(mo_s, false);
    
            setMobileRxValueTracker(mt_r, false);
            setMobileTxValueTracker(mt_s, false);
    
            setWifiRxValueTracker(wt_r, false);
            setWifiTxValueTracker(wt_s, true);

            // The summaries receive all four deltas, including wifi deltas that were left out of
            // the wifi totals above when not connected.
            updateUsageSummaryStats(deltaI, deltaI2, deltaJ, deltaJ2);
            
            Hotspot.hotspotLog(TAG, "ADJUSTED STATS VALUES " + mo_r + " " + mo_s + " " + wi_r + " " + wi_s);
    
            // A snapshot of the new totals. Callers in this class ignore it and reread preferences
            // instead.
            return new UpdatedCounters(mo_r, mo_s, wi_r, wi_s);
        }
        
        finally {
            unLockUpdateCounter();
        }
    }
    
    /**
     * Period counters that updateUsageSummaryStats reads before adding deltas; each reads 0 until
     * the first refresh after its reset.
     */
    public long getUsageSummaryDailyMobileRX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_DAILY_MOBILE_RX, 0);
    }

    public long getUsageSummaryDailyMobileTX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_DAILY_MOBILE_TX, 0);
    }

    public long getUsageSummaryDailyWifiRX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_DAILY_WIFI_RX, 0);
    }

    public long getUsageSummaryDailyWifiTX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_DAILY_WIFI_TX, 0);
    }

    public long getUsageSummaryMonthlyMobileRX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0);
    }

    public long getUsageSummaryMonthlyMobileTX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0);
    }

    public long getUsageSummaryMonthlyWifiRX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0);
    }

    public long getUsageSummaryMonthlyWifiTX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0);
    }

    public long getUsageSummaryWeeklyMobileRX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0);
    }

    public long getUsageSummaryWeeklyMobileTX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0);
    }

    public long getUsageSummaryWeeklyWifiRX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0);
    }

    public long getUsageSummaryWeeklyWifiTX() {
        SharedPreferences countSharedPrefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        return countSharedPrefs.getLong(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0);
    }

    /**
     * Records the bytes seen since the last refresh. It uses the normal wifi-connected check
     * rather than force.
     */
    public void onShutDown() {
        Hotspot.hotspotLog(TAG, "onShutDown");
        getUpdatedCounterValues(false);
    }

    /**
     * Zeroes the four running totals and moves the trackers to the current readings, so the next
     * refresh counts only bytes from now on. The method takes no lock of its own; each write locks
     * separately. Session start values and last-report marks keep their old values, so the next
     * mobile report finds the total below its mark and returns the whole new total.
     */
    public void resetStats() {
        // reset counters to zero and trackers to the current traffic values
        TrafficStats hStats = new TrafficStats();

        setWifiRxValue(0, false);
        setWifiTxValue(0, false);
        setMobileRxValue(0, false);
        setMobileTxValue(0, true);
        
        setWifiRxValueTracker(hStats.getWifiRxBytes(), false);
        setWifiTxValueTracker(hStats.getWifiTxBytes(), false);
        setMobileRxValueTracker(hStats.getMobileRxBytes(), false);
        setMobileTxValueTracker(hStats.getMobileTxBytes(), true);
    }

    /**
     * Zeroes the four daily summary counters; the weekly and monthly counters keep growing.
     */
    public void resetUsageSummaryDaily() {
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, 0, true);
    }

    /**
     * Zeroes the four monthly summary counters; the daily and weekly counters are unaffected.
     */
    public void resetUsageSummaryMonthly() {
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0, true);
    }

    /**
     * Zeroes the four weekly summary counters; the daily and monthly counters are unaffected.
     */
    public void resetUsageSummaryWeekly() {
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0, true);
    }

    /**
     * Closes the running wifi session. The forced refresh counts wifi bytes even if wifi already
     * reports disconnected. The session's rx and tx are computed, the stored SSID and time are
     * cleared, and the bytes are added to the secure or open bucket chosen by mWifiDataIsSecure.
     * Any exception is logged and the lock is released.
     */
    public void sessionEnded() {
        lockUpdateCounter();
        try {
            getUpdatedCounterValues(true);

            long value = getWifiRxValue() - getWifiSessionStartRxValue();
            long value2 = getWifiTxValue() - getWifiSessionStartTxValue();

            setWifiSessionStartSsid(null, false);
            setWifiSessionStartTime(0, true);
            
            if (mWifiDataIsSecure) {
                long newSecureTx = getSecureWifiTxValue() + value2;
                setSecureWifiTxValue(newSecureTx, true);
                long newSecureRx = getSecureWifiRxValue() + value;
                setSecureWifiRxValue(newSecureRx, true);
            }
            else {
                long newOpenTx = getOpenWifiTxValue() + value2;
                setOpenWifiTxValue(newOpenTx, false);
                long newOpenRx = getOpenWifiRxValue() + value;
                setOpenWifiRxValue(newOpenRx, true);
            }
            // Moving the start values to the current totals makes later session differences start
            // at 0. For example, a total of 50000 stops the 8000 just credited from showing up
            // again in getSessionUpdateRx.
            setWifiSessionStartTxValue(getWifiTxValue(), false);
            setWifiSessionStartRxValue(getWifiRxValue(), true);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in sessionEnded: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
    }
    
    /**
     * Counters are refreshed before the flag changes, with bytes counted up to this point. Mobile
     * bytes pending since the last session report are credited to the bucket of the old network
     * type by getSessionUpdateMobileRx and getSessionUpdateMobileTx.
     */
    public void setMobile4G(boolean is4g){
        Hotspot.hotspotLog(TAG, "setMobile4G " + is4g);

        // When unregistered, both calls return 0 without moving the marks, so the pending bytes
        // are credited later under the new type instead.
        getSessionUpdateMobileRx();
        getSessionUpdateMobileTx();
        
        mMobileDataIs4g = is4g;
    }

    /**
     * Only stores the flag. Later calls to the mobile, wifi session-update and aggregate-report
     * getters check it on entry.
     */
    public void setRegistration(boolean registered){
        mRegistered = registered;
    }

    /**
     * Decides which wifi buckets the next sessionEnded or updateAggregateTrafficStats call adds
     * to. updateSessionStartValues also overwrites it.
     */
    public void setSecurityType(boolean isSecure) {
        mWifiDataIsSecure = isSecure;
    }

    /**
     * Refreshes the counters, adds the running session's wifi rx and tx to the secure or open
     * bucket, then sends the bucket totals, connection counts and mobile figures to the analytics
     * reporter. chargeOnly limits the mobile figures to the aggregate-report deltas. Any exception
     * is logged, and the lock is released in finally.
     */
    public void updateAggregateTrafficStats(boolean chargeOnly){
        lockUpdateCounter();
        try {
            getUpdatedCounterValues(false);

            long value = getWifiRxValue() - getWifiSessionStartRxValue();
            long value2 = getWifiTxValue() - getWifiSessionStartTxValue();

            if (mWifiDataIsSecure) {
                long newSecureTx = getSecureWifiTxValue() + value2;
                setSecureWifiTxValue(newSecureTx, false);
                long newSecureRx = getSecureWifiRxValue() + value;
                setSecureWifiRxValue(newSecureRx, true);
            }
            else {
                long newOpenTx = getOpenWifiTxValue() + value2;
                setOpenWifiTxValue(newOpenTx, false);
                long newOpenRx = getOpenWifiRxValue() + value;
                setOpenWifiRxValue(newOpenRx, true);
            }

            // Their return values are discarded. When registered, these calls only repeat the
            // counter refresh.
            getSessionUpdateRx();
            getSessionUpdateTx();

            // updated values

            mAnalyticsReporter.setValue("srorx",getOpenWifiRxValue());
            // The values sent are the buckets and connection counts read back from preferences
            // after the additions above.
            mAnalyticsReporter.setValue("srotx",getOpenWifiTxValue());
            mAnalyticsReporter.setValue("srsrx",getSecureWifiRxValue());
            mAnalyticsReporter.setValue("srstx",getSecureWifiTxValue());
            mAnalyticsReporter.setValue("sroct",getWifiConnections());
            mAnalyticsReporter.setValue("srsct",getSecureWifiConnections());

            // Both branches advance the aggregate-report marks through the two getAndUpdate calls.
            // The full branch then sets srmurx and srmutx again with the unknown-type buckets and
            // adds the 3G and 4G buckets.
            if (chargeOnly) {
                mAnalyticsReporter.setValue("srmurx",getAndUpdateMobileRxSessionDataByAggregateReport()); // also updates last values
                mAnalyticsReporter.setValue("srmutx",getAndUpdateMobileTxSessionDataByAggregateReport()); // also updates last values            
            }
            else {
                mAnalyticsReporter.setValue("srmurx",getAndUpdateMobileRxSessionDataByAggregateReport()); // also updates last values
                mAnalyticsReporter.setValue("srmutx",getAndUpdateMobileTxSessionDataByAggregateReport()); // also updates last values
                
                mAnalyticsReporter.setValue("srmurx",getMobileRxValueAggregateUnknown());
                mAnalyticsReporter.setValue("srmutx",getMobileTxValueAggregateUnknown());
    
                mAnalyticsReporter.setValue("srm3rx",getMobileRxValueAggregate3G());
                mAnalyticsReporter.setValue("srm3tx",getMobileTxValueAggregate3G());
    
                mAnalyticsReporter.setValue("srm4rx",getMobileRxValueAggregate4G());
                mAnalyticsReporter.setValue("srm4tx",getMobileTxValueAggregate4G());
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in updateAggregateTrafficStats: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Starts a new wifi session. It stores the SSID and start time, snapshots the wifi totals as
     * start values, sets the security and network-type flags and counts one more secure or open
     * connection.
     */
    public void updateSessionStartValues(long startTime, SSID ssid, boolean isSecure, boolean allowNoBssid, boolean isMobile4G){
        // A null SSID returns before any state changes or counter refresh.
        if (null == ssid) {
            Hotspot.hotspotLog(TAG, "ssid AND bssid null, bypassing updateSessionStartValues");
            return;
        }
        
        SSID startSsid = getWifiSessionStartSsid();
        // Unless allowNoBssid is set, a stored session that compareTo with SSID.MODE_ALL matches
        // is left running unchanged: no refresh, no new start values and no extra connection
        // count. This check runs before the lock is taken.
        if ((!allowNoBssid) && null != startSsid) {
            if (ssid.compareTo(startSsid, SSID.MODE_ALL)) { // same network as the running session
                return;
            }
        }

        lockUpdateCounter();
        try {
            // The forced refresh credits the bytes seen so far to the wifi totals before they
            // become the new start values, so the new session's difference starts at 0.
            getUpdatedCounterValues(true);

            setWifiSessionStartSsid(ssid, false);
            setWifiSessionStartTime(startTime, false);

            setWifiSessionStartTxValue(getWifiTxValue(), false);
            setWifiSessionStartRxValue(getWifiRxValue(), true);
            mWifiDataIsSecure = isSecure;
            mMobileDataIs4g = isMobile4G;
            // Each accepted start adds exactly one to either the secure or the open connection
            // count, chosen by isSecure.
            if (mWifiDataIsSecure) {
                long aValue = getSecureWifiConnections() + 1;
                setSecureWifiConnections(aValue, true);
            }
            else {
                long aValue = getWifiConnections() + 1;
                setWifiConnections(aValue, true);
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in updateSessionStartValues: " + e.toString());
        } finally {
            unLockUpdateCounter();
        }
    }
}
