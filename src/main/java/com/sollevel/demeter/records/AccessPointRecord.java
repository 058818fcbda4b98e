/*
 * Converts a Wi-Fi access point's SSID, BSSID, link speed, frequency and signal strength to and
 * from a compact JSON object with the keys "s", "b", "ls", "fc" and "ss". fromJson fills an
 * AccessPointRecordBuilder obtained from RecordFactory and builds the record. getJSONObject writes
 * the fields back under the same keys, so the two methods must keep their key names in step.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class AccessPointRecord extends Record
{
    private String ssid;
    private String bssid;
    private String linkSpeed;
    private String frequency;
    private long signalStrength;

    public AccessPointRecord(AccessPointRecordBuilder builder)
    {
        super(builder);
        ssid = builder.ssid;
        bssid = builder.bssid;
        linkSpeed = builder.linkSpeed;
        frequency = builder.frequency;
        signalStrength = builder.signalStrength;
    }

    public static AccessPointRecord fromJson(JSONObject obj)
    {
        if (obj != null)
        {
            // The factory is asked for builder type WIFI_NETWORK, and the cast below assumes it returns an
            // AccessPointRecordBuilder.
            AccessPointRecordBuilder builder = (AccessPointRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.WIFI_NETWORK);
            // optString yields an empty string for a missing key, so an absent "s" or "b" becomes
            // "" and is written back as "" rather than dropped.
            builder.addSSID(obj.optString("s"));
            builder.addBSSID(obj.optString("b"));
            builder.addFrequency(obj.optString("fc"));
            // A missing or non-numeric "ss" is read as 0, and that 0 is written out again by
            // getJSONObject.
            builder.addSignalStrength(obj.optLong("ss"));
            String linkSpeed = obj.optString("ls");
            // Link speed is set only when non-empty, so otherwise it stays null. getJSONObject
            // then puts null for "ls", which org.json treats as removing the key, so an empty or
            // absent "ls" is left out of the output.
            if (!StringUtils.isNullOrEmpty(linkSpeed))
                builder.addLinkSpeed(linkSpeed);
            return builder.build();
        }
        return null;
    }
    
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("s", ssid);
            obj.put("b", bssid);
            obj.put("ls", linkSpeed);
            obj.put("fc", frequency);
            obj.put("ss", signalStrength);
        }
        catch (JSONException e)
        {
            // On a JSONException the partly filled object is still returned; keys added before the
            // failure remain.
            Logger.error("AccessPointRecord", "JSONException: " + e.getMessage());
        }
        return obj;
    }

    public static class AccessPointRecordBuilder extends RecordBuilder
    {
        private String ssid;
        private String bssid;
        private String linkSpeed;
        private String frequency;
        private long signalStrength;

        public AccessPointRecordBuilder addBSSID(String bssid)
        {
            this.bssid = bssid;
            return this;
        }

        public AccessPointRecordBuilder addFrequency(String frequency)
        {
            this.frequency = frequency;
            return this;
        }

        public AccessPointRecordBuilder addLinkSpeed(String linkSpeed)
        {
            this.linkSpeed = linkSpeed;
            return this;
        }

        public AccessPointRecordBuilder addSSID(String ssid)
        {
            this.ssid = ssid;
            return this;
        }

        public AccessPointRecordBuilder addSignalStrength(long signalStrength)
        {
            this.signalStrength = signalStrength;
            return this;
        }

        public AccessPointRecord build()
        {
            return new AccessPointRecord(this);
        }
    }

}
