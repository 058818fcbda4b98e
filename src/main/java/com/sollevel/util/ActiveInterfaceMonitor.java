/*
 * Reports whether network traffic is currently active by polling the TrafficStats totals while the
 * screen is on. The constructor subscribes to screen events: screen-on starts one background task
 * on the thread-pool executor, and screen-off cancels it and clears the flag. The task samples the
 * total rx and tx bytes, waits one poll interval, and sets the shared interfaceInUse flag from the
 * byte deltas, which isActiveInterfaceInUse then reads.
 */
package com.sollevel.util;

import android.net.TrafficStats;
import android.os.AsyncTask;

import app.event.EventCenter;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.receiver.OMEventReceiver;

public class ActiveInterfaceMonitor {

    private boolean interfaceInUse = false;

    private final long rxThreshold;
    private final long txThreshold;
    private final long pollIntervalMs;

    private MonitorActiveInterfaceTask monitorTask;

    public ActiveInterfaceMonitor(long rx, long tx, long pollInterval){
        this.rxThreshold = rx;
        this.txThreshold = tx;
        this.pollIntervalMs = pollInterval;

        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenEventReceiver());
    }

    public boolean isActiveInterfaceInUse() { return interfaceInUse; }

    private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent> {

        @Override
        public void onEvent(OMScreenEvent event) {

            if (event != null) {
                if (event.isScreenOn()) {
                    // A non-null task means one is already running, so repeated screen-on events
                    // do not start a second poller.
                    if (monitorTask == null) {
                        monitorTask = new MonitorActiveInterfaceTask(rxThreshold, txThreshold, pollIntervalMs);
                        monitorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Logger.i("ActiveInterfaceMonitorUtil", "MonitorActiveInterfaceTask is alredy running");
                    }
                } else {
                    if (monitorTask != null) {
                        // cancel(true) interrupts the worker; its wait throws
                        // InterruptedException, and the loop then sees isCancelled and ends.
                        monitorTask.cancel(true);
                        monitorTask = null;
                    }
                    interfaceInUse = false;
                }
            }
        }
    }

    class MonitorActiveInterfaceTask extends AsyncTask<Object, Object, Boolean> {

        private long lastRxBytes = 0;
        private long lastTxBytes = 0;

        private final long rxThreshold;
        private final long txThreshold;
        private final long pollIntervalMs;

        MonitorActiveInterfaceTask(long rx, long tx, long pollInterval){
            this.rxThreshold = rx;
            this.txThreshold = tx;
            this.pollIntervalMs = pollInterval;
        }

        @Override
        protected Boolean doInBackground(final Object... params) {

            while (!isCancelled()) {

                lastRxBytes = TrafficStats.getTotalRxBytes();
                lastTxBytes = TrafficStats.getTotalTxBytes();

                synchronized (this) {
                    try {
                        this.wait(pollIntervalMs);
                        long curRxBytes = TrafficStats.getTotalRxBytes() - lastRxBytes;
                        long curTxBytes = TrafficStats.getTotalTxBytes() - lastTxBytes;
                        // Traffic counts as in use when either delta reaches its threshold; for
                        // example, thresholds of rx 1000 and tx 500 with deltas of 1200 and 10 set
                        // the flag to true.
                        if (curRxBytes < rxThreshold && curTxBytes < txThreshold) {
                            Logger.d("ActiveInterfaceMonitorUtil","current interface rxBytes =",Long.toString(curRxBytes),
                                    " txBytes =",Long.toString(curTxBytes));
                            interfaceInUse = false;

                        } else {
                            interfaceInUse = true;
                        }

                    } catch (InterruptedException e) {
                        // After an interrupt the flag keeps its previous value for this round.
                        Logger.e("ActiveInterfaceMonitorUtil", "MonitorActiveInterfaceTask wait interrupted ");
                    }
                }
            }
            return interfaceInUse;
        }
    }
}
