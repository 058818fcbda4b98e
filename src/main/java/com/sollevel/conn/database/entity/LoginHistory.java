/*
 * Holds one login attempt record that is stored in and read from the amionHistory table, and also
 * serialized with Gson.
 */
package com.sollevel.conn.database.entity;

import com.google.gson.annotations.SerializedName;

public class LoginHistory {

    private String ssid;
    private long timestamp;
    private long ttl;
    private int errorCode;
    /**
     * Gson reads and writes this field under the JSON name "cloc" instead of the field name.
     */
    @SerializedName("cloc")
    private String clocHash;
    /**
     * Gson reads and writes this field under the JSON name "kloc".
     */
    @SerializedName("kloc")
    private String klocHash;
    private String authMethod;


    /**
     * Argument order differs from field and column order; LoginHistoryDaoImpl relies on exactly
     * this order when it maps cursor rows.
     */
    public LoginHistory(String ssid, String authMethod, long timestamp, long ttl, int errorCode, String clocHash,String klocHash) {
        super();
        this.ssid = ssid;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.errorCode = errorCode;
        this.clocHash = clocHash;
        this.klocHash = klocHash;
        this.authMethod = authMethod;
    }

    public String getAuthMethod() {

        return authMethod;
    }

    public String getClocHash() {

        return clocHash;
    }

    public int getErrorCode() {

        return errorCode;
    }

    public String getKlocHash() {
        return klocHash;
    }

    public String getSsid() {
        return ssid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTtl() {
        return ttl;
    }

    @Override
    public String toString() {
        // Includes every field except timestamp.
        return "LoginHistory{" +
                "ttl=" + ttl +
                ", clocHash=\"" + clocHash + "\"" +
                ", klocHash=\"" + klocHash + "\"" +
                ", ssid=\"" + ssid + "\"" +
                ", errorCode=" + errorCode +
                ", authMethod=\"" + authMethod + "\"" +
                '}';
    }
}
