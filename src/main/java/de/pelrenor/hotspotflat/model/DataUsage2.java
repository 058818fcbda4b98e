package de.pelrenor.hotspotflat.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Bytes used on mobile and Wi-Fi in one sample, stamped in epoch milliseconds.
 */
public class DataUsage2 extends RealmObject {
    /**
     * Primary key with no setter, so each sample is fixed to its own millisecond once it is built.
     */
    @PrimaryKey
    private long timestamp;
    private long mobileUsage;
    private long wifiUsage;

    /**
     * Realm needs the public no-argument constructor to create managed instances.
     */
    public DataUsage2() {
    }

    public DataUsage2(long timestamp, long mobileUsage, long wifiUsage) {
        this.timestamp = timestamp;
        this.mobileUsage = mobileUsage;
        this.wifiUsage = wifiUsage;
    }

    public long getMobileUsage() {
        return mobileUsage;
    }

    public void setMobileUsage(long mobileUsage) {
        this.mobileUsage = mobileUsage;
    }

    public long getWifiUsage() {
        return wifiUsage;
    }

    public void setWifiUsage(long wifiUsage) {
        this.wifiUsage = wifiUsage;
    }
}
