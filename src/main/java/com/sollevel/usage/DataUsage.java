/*
 * Holds a pair of cumulative tx/rx byte counts with an optional date label, which the per-app,
 * per-network and delta-tracking subclasses reuse; counts change through add, set, reset or a bulk
 * overwrite from the OS totals.
 */
package com.sollevel.usage;

import android.net.TrafficStats;
import android.os.Build;

import com.sollevel.util.Logger;

import java.io.Serializable;

/*
 * Base class holding tx and rx byte counts, optionally tagged with a date.
 * updateFromOs() loads the totals reported by the operating system.
 *
 */
public class DataUsage implements Serializable {

    private long bytesTx;
    private long bytesRx;
    private String date;

    public DataUsage() {
        // The date stays null with this constructor.
        this(0, 0);
    }

    public DataUsage(long bytesTx, long bytesRx) {
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public DataUsage(String date, long bytesTx, long bytesRx) {
        this.date = date;
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public void addBytesRx(long rx) {
        bytesRx += rx;
    }

    public void addBytesTx(long tx) {
        bytesTx += tx;
    }

    public long getBytesRx() { return bytesRx; }

    public long getBytesTx() { return bytesTx; }

    public String getDate() { return date; }

    public long getTotalBytes() { return bytesTx + bytesRx; }

    public void reset() {
        bytesTx = 0;
        bytesRx = 0;
    }

    public void setBytesRx(long rx) { bytesRx = rx; }

    public void setBytesTx(long tx) { bytesTx = tx; }

    public void updateFromOs() {
        // Overwrites both counts with device-wide TrafficStats totals since boot rather than
        // adding to them; below Froyo both counts keep their prior values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            bytesTx = TrafficStats.getTotalTxBytes();
            bytesRx = TrafficStats.getTotalRxBytes();
            Logger.verbose("OM.DataUsage", String.format("updateFromOS: tx/rx %d/%d", bytesTx, bytesRx));
        }
    }
}
