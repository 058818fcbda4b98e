package com.sollevel.usageV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

/*
 * Base class for cell and wifi usage counters.
 * The subclasses select their source: first 'NetworkStatsManager', then statistics files or Androids 'TrafficStats'.
 */

class UsageCounter implements Serializable {

    /**
     * Set on every updateUsages; stays 0 until the first update.
     */
    private long endTimeStamp;

    enum Source {

        DEFAULT,
        NETWORK_STATS,
        INTERNAL_FILE,
        TRAFFIC_STATS
    }

    /**
     * DEFAULT means no source has been chosen yet; subclasses check it to decide whether to fall
     * back.
     */
    Source source = Source.DEFAULT;

    private long bytesTx = 0;
    private long bytesRx = 0;

    /**
     * -1 means no baseline; deltas are ignored until a positive counter has been recorded.
     */
    private long lastRxCounter = -1;
    private long lastTxCounter = -1;

    private long startTimeStamp = System.currentTimeMillis();

    /*
     * Reads a usage counter from the first line of the given file, returns -1 on failure
     */
    long readCounterFile(String path) {
        File usage_file = new File(path);
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new FileReader(usage_file));
            String line = reader.readLine();

            long usage_counter;
            usage_counter = Long.parseLong(line);

            return usage_counter;

        } catch (Exception e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }

            return -1;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /*
     * Increase a bytesRx
     */
    void addBytesRx(long val) {
        this.bytesRx += val;
    }

    /*
     * Increase a bytesTx
     */
    void addBytesTx(long val) {
        this.bytesTx += val;
    }

    /*
     * Get a bytesRx
     */
    protected long getBytesRx() {
        return bytesRx;
    }

    /*
     * Get a bytesTx
     */
    protected long getBytesTx() {
        return bytesTx;
    }

    public long getEndTimeStamp() {
        return endTimeStamp;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    /*
     * Set the current time stamp as start and reset bytesRx and bytesTx
     */
    protected void reset() {
        this.startTimeStamp = System.currentTimeMillis();
        this.bytesTx = 0;
        this.bytesRx = 0;
    }

    /*
     * Save the rx and tx counter values that the next usages are measured from.
     */
    protected void updateInitial(long tx, long rx) {
        this.lastRxCounter = rx;
        this.lastTxCounter = tx;
    }

    /*
     * Add the counter changes since the last update to the totals
     */
    protected void updateUsages(long txCounter, long rxCounter) {
        // Example: last 1000, now 1500 gives 500 bytes added. A counter that falls, e.g. after a
        // reboot, gives a negative delta that is dropped, and the new value becomes the baseline.
        long curBytesRx = rxCounter - lastRxCounter;
        long curBytesTx = txCounter - lastTxCounter;

        if (lastRxCounter != -1 && lastTxCounter != -1 && (curBytesTx >= 0 && curBytesRx >= 0)) {
            addBytesRx(curBytesRx);
            addBytesTx(curBytesTx);
        }

        // Zero or negative counters do not replace the baseline, so a temporary read failure does
        // not produce a large spike on the next update.
        if (txCounter > 0 && rxCounter > 0) {
            lastRxCounter = rxCounter;
            lastTxCounter = txCounter;
        }

        endTimeStamp = System.currentTimeMillis();
    }
}
