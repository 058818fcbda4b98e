/*
 * Drives periodic Wi-Fi scanning on this Handler with two delayed message codes: an active poll
 * asks WifiUtil to start a platform scan and then reschedules itself, and a passive poll
 * broadcasts the latest results as an OMWiFiScanResultEvent. Wi-Fi state events start or cancel
 * the cycle from construction onward, while screen, scan-request and scan-end events take effect
 * only after registerEvent. The shared field lastActiveScanInterval is set by scan-request events
 * and zeroed by scan-end events. While it is above zero, it replaces the default active interval.
 */
package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanEndRequestEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.osplugin.OSInitializer;
import com.sollevel.receiver.OMEventReceiver;

import app.event.EventCenter;

import java.util.List;

class WifiScanHandler extends Handler
{
    /**
     * Tag for every log entry written here.
     */
    private static String LOG_TAG = "OM.WifiHandler";
    /**
     * Value of Message.what for an active poll. handleMessage ignores any other code apart from
     * the passive one below.
     */
    private static final int POLLING_ACTIVE_SCAN = 0;
    private static final int POLLING_PASSIVE_SCAN = 1;
    /**
     * 15 000 ms is the passive fallback delay, and it is also the default active delay in passive
     * mode.
     */
    private static final long PASSIVE_SCAN_INTERVAL_MS = 15000;
    /**
     * When true, the active default is 15 s, no passive fallback is queued, and
     * removeFutureWifiScans leaves pending active messages in place.
     */
    private boolean passiveMode;
    /**
     * Interval in ms from the last scan request event. A value of 0 or less means no interval was
     * requested.
     */
    private long lastActiveScanInterval;
    private Context context;
    private ScreenReceiver screenReceiver;
    private ScanRequestReceiver scanRequestReceiver;
    private ScanEndReceiver scanEndReceiver;

    public WifiScanHandler(Context context, boolean passiveMode)
    {
        this.context = context;
        this.passiveMode = passiveMode;
        this.lastActiveScanInterval =0;
        this.screenReceiver = new ScreenReceiver();
        this.scanRequestReceiver = new ScanRequestReceiver();
        this.scanEndReceiver = new ScanEndReceiver();
        // No field keeps this receiver, so unregisterEvent does not unsubscribe it.
        WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateReceiver);
        OSInitializer.getInstance(context).registerWifiIntents();
    }

    /**
     * Handles the incoming scanning request.
     */
    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        switch (msg.what)
        {
            case POLLING_ACTIVE_SCAN:
                JsonLog.ConnectionLog.v(LOG_TAG, "POLLING_ACTIVE_SCAN");
                pollScan(true);
                break;
            case POLLING_PASSIVE_SCAN:
                JsonLog.ConnectionLog.v(LOG_TAG, "POLLING_PASSIVE_SCAN");
                pollScan(false);
                break;
        }
    }

    /**
     * Check if the wifi is enabled. Clear all the future tasks and schedule next polling cycle
     */
    protected void startPeriodicWifiScan()
    {
        // Locks this handler so that the cancel, request and schedule steps of two callers do not
        // interleave.
        synchronized (this)
        {
            if (WifiUtil.getsInstance(context).isWifiEnabled())
            {
                // This removal is needed because schedulePassiveScan skips queuing while a passive
                // message exists, so an old one would otherwise keep its earlier time.
                removeFutureWifiScans();
                requestWifiScan();
                // Uses the default active interval, not lastActiveScanInterval.
                scheduleScans();
            }
        }
    }


    /**
     * Remove all the outstanding task in queue
     */
    public void removeFutureWifiScans()
    {
        if(!passiveMode)
        {
            cancelActiveScan();
        }
        cancelPassiveScan();
    }

    private void scheduleActiveScan(long intervalMs)
    {
        // Replacing any pending active message keeps at most one queued.
        cancelActiveScan();
        sendEmptyMessageDelayed(POLLING_ACTIVE_SCAN, intervalMs);
    }

    private void schedulePassiveScan(long intervalMs)
    {
        // At most one passive message is queued, and an already pending one keeps its original
        // delay.
        if(!hasMessages(POLLING_PASSIVE_SCAN))
        {
            sendEmptyMessageDelayed(POLLING_PASSIVE_SCAN, intervalMs);
        }
    }

    private void schedulePassiveFallback()
    {
        if(!passiveMode)
        {
            schedulePassiveScan(PASSIVE_SCAN_INTERVAL_MS);
        }
    }

    /**
     * For example, passiveMode false gives the next active poll in 60 000 ms, and true gives 15
     * 000 ms.
     */
    private void scheduleNextActiveScan()
    {
        // used when no active scan interval was requested
        long nextInterval = passiveMode ? PASSIVE_SCAN_INTERVAL_MS : 60000;
        scheduleActiveScan(nextInterval);
    }

    private void scheduleScans()
    {
        scheduleNextActiveScan();
        schedulePassiveFallback();
    }

    private boolean hasActiveScanInterval()
    {
        return lastActiveScanInterval > 0;
    }

    private void cancelActiveScan()
    {
        // The check only serves to log when a message is actually removed.
        if(hasMessages(POLLING_ACTIVE_SCAN))
        {
            JsonLog.ConnectionLog.i(LOG_TAG, "removing active scan message");
            removeMessages(POLLING_ACTIVE_SCAN);
        }
    }


    private void cancelPassiveScan()
    {
        if(hasMessages(POLLING_PASSIVE_SCAN))
        {
            JsonLog.ConnectionLog.i(LOG_TAG, "removing passive scan message");
            removeMessages(POLLING_PASSIVE_SCAN);
        }
    }

    /**
     * A scan is requested only while Wi-Fi is on. WifiUtil.startScan returns false within 60 000
     * ms of its last accepted call, so a FAILED log can mean the request was throttled, for
     * example one sent 15 000 ms after the previous accepted request.
     */
    private void requestWifiScan()
    {
        WifiUtil wifiUtil = WifiUtil.getsInstance(context);
        if(wifiUtil.isWifiEnabled())
        {
            boolean scanStarted = wifiUtil.startScan();
            if(!scanStarted)
            {
                JsonLog.ConnectionLog.e(LOG_TAG, "scan request FAILED");
            }
            else
            {
                JsonLog.ConnectionLog.d(LOG_TAG, "scan request succeeded");
            }
        }
        else
        {
            JsonLog.ConnectionLog.i(LOG_TAG, "wifi is disabled");
        }
    }

    /**
     * Request a wifi scan and, if an active scan interval is set, reschedule the
     * active scan with the given interval.
     */
    private void startActiveScan(long intervalMs)
    {
        // Called with the interval just stored. If that interval is 0 or less, only a scan is
        // requested and the existing schedule stays as it is.
        requestWifiScan();
        if(hasActiveScanInterval())
        {
            cancelActiveScan();
            scheduleActiveScan(intervalMs);
        }
    }

    /**
     * Wi-Fi on restarts the whole cycle, and Wi-Fi off drops the queued polls.
     */
    private void handleWifiState(boolean wifiEnabled)
    {
        if(wifiEnabled)
        {
            startPeriodicWifiScan();
        }
        else
        {
            removeFutureWifiScans();
        }
    }

    /**
     * Screen on restarts polling and screen off cancels it, using the same paths as Wi-Fi state.
     */
    private void handleScreenState(boolean screenState)
    {
        if(screenState)
        {
            startPeriodicWifiScan();
        }
        else
        {
            removeFutureWifiScans();
        }
    }

    private void broadcastScanResults()
    {
        List<ScanResult> scanResult = WifiUtil.getsInstance(context).getScanResult();
        // An empty list, which is what WifiUtil returns without location permission, is still
        // broadcast. Only null is skipped.
        if (scanResult != null)
        {
            OMWiFiScanResultEvent wifiScanEvent = new OMWiFiScanResultEvent(scanResult);
            EventCenter.getInstance().broadcast(wifiScanEvent);
        }
    }

    private void pollScan(boolean activeScan)
    {
        // If Wi-Fi is off, nothing is rescheduled, so this message chain ends until
        // startPeriodicWifiScan runs again.
        if(WifiUtil.getsInstance(context).isWifiEnabled())
        {
            if(activeScan) // request a scan
            {
                cancelActiveScan();
                requestWifiScan();
                // A requested interval takes priority over the default, for example 5000 ms from a
                // request event gives the next poll in 5 s.
                if(hasActiveScanInterval())
                {
                    scheduleActiveScan(lastActiveScanInterval);
                }
                else
                {
                    scheduleNextActiveScan();
                }
            }
            else // passive scans, does not request core wifi to start a scan
            {
                cancelPassiveScan(); // remove pending passive scans
                broadcastScanResults(); // broadcast the latest results
                // In passive mode this queues nothing, so the passive chain ends after one run.
                schedulePassiveFallback(); // schedule next fallback if applicable
            }
        }
    }

     /**
     * Event receiver that listens to wifi state changes. The wifi scanning
     * task will be executed if the wifi is turned on and removed if it is turned off.
     */
    private class WifiStateReceiver extends OMEventReceiver<OMWiFiStateChangeEvent>
    {
        public void onEvent(OMWiFiStateChangeEvent what)
        {
            if(what != null)
            {
                // Only ENABLED and DISABLED act. Transitional states such as ENABLING are ignored.
                int wifiState = what.getCurrentWiFiState();
                if (wifiState == WifiManager.WIFI_STATE_ENABLED)
                {
                    handleWifiState(true);
                }
                else if (wifiState == WifiManager.WIFI_STATE_DISABLED)
                {
                    handleWifiState(false);
                }
            }
        }
    }

    private class ScreenReceiver extends OMEventReceiver<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent what)
        {
            if(what != null)
            {
                boolean screenState = what.isScreenOn();
                handleScreenState(screenState);
            }
        }
    }

    /**
     * Event receiver that will be used to listen the scan request.
     */
    private class ScanRequestReceiver extends OMEventReceiver<OMActiveWiFiScanRequestEvent>
    {
        public void onEvent(OMActiveWiFiScanRequestEvent what)
        {
            synchronized (ScanRequestReceiver.this)
            {
                if(what != null)
                {
                    // The field must be set before startActiveScan, because that method reads it
                    // through hasActiveScanInterval.
                    lastActiveScanInterval = what.getInterval();
                    startActiveScan(lastActiveScanInterval);
                    JsonLog.ConnectionLog.d(LOG_TAG, "received scan request for interval: ", lastActiveScanInterval, " ms");
                }
            }
        }
    }

    /**
     * Clears the active scan interval when the scan request ends.
     */
    private class ScanEndReceiver extends OMEventReceiver<OMActiveWiFiScanEndRequestEvent>
    {
        public void onEvent(OMActiveWiFiScanEndRequestEvent what)
        {
            synchronized (ScanEndReceiver.this)
            {
                JsonLog.ConnectionLog.i(LOG_TAG, "received scan request end");
                // An already queued active poll keeps its old delay, and only the polls after it
                // fall back to the default interval.
                lastActiveScanInterval = 0;
            }
        }
    }

    /**
     * Subscribes the screen, scan-request and scan-end receivers created in the constructor.
     * unregisterEvent removes these three.
     */
    public void registerEvent() {
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenReceiver);
        EventCenter.getInstance().subscribe(OMActiveWiFiScanRequestEvent.class, scanRequestReceiver);
        EventCenter.getInstance().subscribe(OMActiveWiFiScanEndRequestEvent.class, scanEndReceiver);
    }

    public void unregisterEvent() {
        EventCenter.getInstance().unsubscribe(screenReceiver);
        EventCenter.getInstance().unsubscribe(scanRequestReceiver);
        EventCenter.getInstance().unsubscribe(scanEndReceiver);
    }
}
