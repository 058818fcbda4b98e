package com.sollevel.usage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.Logger;

/*
 * Used to manage the usage threshold monitoring and warning.
 *
 */
public class UsageCapMonitor {

    private Context context;
    private long cap;
    private boolean warn;
    private int startDate;
    /**
     * Kept in descending order; process() relies on this to fire the highest threshold crossed and
     * mark the lower ones as warned.
     */
    private CapThreshold[] thresholds;

    // this is a special traffic counter used to independently 
    // manage the usage cap "bucket"
    private TrafficCounter counter = new TrafficCounter("MDS", "usage cap");

    private class CapThreshold {

        public int percent;
        public boolean warned;

        /**
         * Runs from the outer constructor, after the context assignment, so it reads the warned
         * flag through the outer context field.
         */
        public CapThreshold(int percent) {
            this.percent = percent;
            // re-hydrate from persistent store
            warned = ApplicationPrefs.getInstance(context).getWarned(this.percent);
        }

        public void setWarned(boolean warned) {
            this.warned = warned;
            // Every change is persisted at once, so the warned state survives a restart.
            ApplicationPrefs.getInstance(context).setWarned(this.percent, warned);
        }
    }

    public UsageCapMonitor(Context context) {
        this.context = context;
        thresholds = new CapThreshold[] {
            new CapThreshold(100),
            new CapThreshold(90),
            new CapThreshold(75),
            new CapThreshold(50)
        };
    }

    public long getCap() { return cap; }

    public int getStartDate() { return startDate; }

    public boolean getWarn() { return warn; }

    public void process(DataUsage current) {

        // update the running total
        counter.updateCounters(current);

        // check to see if we should send a warning
        long runningTotal = counter.getTotalBytes();

        Logger.verbose("OM.UsageCap", "running total " + Long.toString(runningTotal));

        // A zero or negative cap disables warnings, which also avoids dividing by zero.
        if (warn && cap > 0) {

            // calculate current percent
            int currPercent = (int) (runningTotal * 100 / cap);

            // check the percentages in order and decide
            // if we have gone over a threshold
            for (int i = 0; i < thresholds.length; i++) {

                if (!thresholds[i].warned && currPercent >= thresholds[i].percent) {
                   
                    thresholds[i].setWarned(true);
                    
                    // if this threshold goes off, any threshold below it must have
                    // been triggered already
                    for (int j = i; j < thresholds.length; j++) {
                        // Starts at i, so the crossed threshold and every lower one are marked;
                        // jumping from 40% to 95% sends only the 90 alert.
                        thresholds[j].setWarned(true);
                    }

                    // create the intent
                    Intent intent = new Intent();
                    intent.setAction("com.iPass.OpenMobile.Usage.Alert");
                    intent.putExtra("threshold", thresholds[i].percent);
                    
                    // send through the local broadcast manager
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    // don't send more than one warning per update
                    Logger.info("OM.UsageCap", new Object[]{ String.format("sending intent %s %d%%", "com.iPass.OpenMobile.Usage.Alert", currPercent)});
                    // Only one alert per call; a higher threshold crossed later is reported on a
                    // later update.
                    break;
                }
            }
        }
    }

    public void resetWarnings() {

        for (int i = 0; i < thresholds.length; i++) {
            thresholds[i].setWarned(false);
        }
    }

    public void setLastCounters(DataUsage current) {
        counter.setLastCounters(current);
    }

    // parms "seed the bucket" with the running total over the cap period
    public void setParameters(boolean warn, long cap, long runningTotal, int startDate) {

        Logger.info("OM.UsageCap", new Object[]{ String.format("warn=%s cap=%d runnningTotal=%d startDate=%d", 
                Boolean.toString(warn), cap, runningTotal, startDate)});

        this.warn = warn;
        this.cap = cap;
        
        // The whole seeded total goes into tx and rx is zeroed, so getTotalBytes() equals
        // runningTotal.
        counter.setBytesTx(runningTotal);
        counter.setBytesRx(0);             
        
        this.startDate = startDate;
    }   
}
