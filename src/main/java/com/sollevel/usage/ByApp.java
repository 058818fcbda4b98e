package com.sollevel.usage;

import java.io.Serializable;

/*
 * An object used to record how much data a particular app has
 * sent/received.
 *
 */
public class ByApp extends DataUsage  implements Serializable {

    private String appName;
    private String packageName;
    private int pid;
    // process id can be recycled but probably won't
    // happen over an app period

    public ByApp(ByApp other) {
        // Copies the date and both byte counts through the getters, so the copy starts with the
        // same totals as the source record.
        super(other.getDate(), other.getBytesTx(),other.getBytesRx());
        this.appName = other.appName;
        this.packageName = other.packageName;
        this.pid = other.pid;
    }

    public ByApp(String date, String appName, String packageName, int pid, long bytesTx, long bytesRx) {
        super(date, bytesTx, bytesRx);
        this.appName = appName;
        this.packageName = packageName;
        this.pid = pid;
    }

    public String getAppName() { return appName; }

    /**
     * The key joins the app name and pid, for example "Maps:1234", so two processes with the same
     * label stay separate.
     */
    public String getKey() { return appName + ":" + Integer.toString(pid); }

    public String getPackageName() { return packageName; }

    public int getPid() { return pid; }

    @Override
    public String toString() {
        // Yields "name:package:pid tx=N rx=N", using the resolved label first and the raw process
        // name second.
        return String.format("%s:%s:%d tx=%d rx=%d", appName, packageName, pid, getBytesTx(), getBytesRx());
    }
}
