/*
 * Models one Wi-Fi connection session as a Record that bundles network, scan, speed, access point,
 * usage, VPN, device and geo sub-records with a rating and a disconnect reason. fromJson rebuilds
 * a session from a JSONObject by handing each nested key to the matching sub-record's fromJson or
 * a private parse helper. Callers may supply cell usage and VPN lists that take the place of those
 * in the JSON. getJSONObject goes the other way: it calls each sub-record's getJSONObject, leaves
 * out keys for absent parts, and wraps usage in a UsageRecord built on the fly.
 */
package com.sollevel.demeter.records;

import com.sollevel.jsonlog.activation.ActivationLog;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent a Wifi connection session.
 */
public class SessionRecord extends Record
{
    private NetworkRecord networkRecord;
    private String baseSessionId;
    private List<ScanRecord> scanRecords;
    private List<SpeedRecord> speedRecords;
    private List<CellUsageRecord> cellUsageRecords;
    private List<VpnRecord> vpnRecords;
    /**
     * -1 marks a missing rating. It is also the builder default, and it makes getJSONObject skip
     * "ra".
     */
    private int rating = -1;
    private int wiFiDisconnectReason;
    private TrafficRecord wifiUsageRecord;
    private DeviceRecord deviceRecord;
    private GeoRecord geoRecord;
    private List<AccessPointRecord> apRecords;

    private SessionRecord(Builder builder)
    {
        super(builder);
        this.networkRecord = builder.networkRecord;
        this.baseSessionId = builder.baseSessionId;
        this.scanRecords = builder.scanRecords;
        this.speedRecords = builder.speedRecords;
        this.rating = builder.rating;
        this.cellUsageRecords = builder.cellUsageRecords;
        this.wifiUsageRecord = builder.wifiUsageRecord;
        this.wiFiDisconnectReason = builder.wiFiDisconnectReason;
        this.vpnRecords = builder.vpnRecords;
        this.deviceRecord = builder.deviceRecord;
        this.geoRecord = builder.geoRecord;
        this.apRecords = builder.apRecords;
    }

    /**
     * A null or empty array gives null rather than an empty list, so the session later omits
     * "aps". An entry that is not an object reaches AccessPointRecord.fromJson as null.
     */
    private static List<AccessPointRecord> parseApRecords(JSONArray jsonAps)
    {
        if (jsonAps != null && jsonAps.length() > 0)
        {
            List<AccessPointRecord> apRecords = new ArrayList<AccessPointRecord>();
            for (int i = 0; i < jsonAps.length(); i++)
            {
                apRecords.add(AccessPointRecord.fromJson(jsonAps.optJSONObject(i)));
            }
            return apRecords;
        }
        return null;
    }

    /**
     * Same shape as parseApRecords: a missing or empty array gives null, and there is one fromJson
     * call per index, so the list size equals the array length.
     */
    private static List<ScanRecord> parseScanRecords(JSONArray jsonScans)
    {
        if (jsonScans != null && jsonScans.length() > 0)
        {
            List<ScanRecord> scans = new ArrayList<ScanRecord>();
            for (int i = 0; i < jsonScans.length(); i++)
            {
                scans.add(ScanRecord.fromJson(jsonScans.optJSONObject(i)));
            }
            return scans;
        }

        return null;
    }

    /**
     * A non-object entry becomes null through SpeedRecord.fromJson, which returns null for null
     * input, so the list can hold null elements.
     */
    private static List<SpeedRecord> parseSpeedRecords(JSONArray jsonSpeeds)
    {
        if (jsonSpeeds != null && jsonSpeeds.length() > 0)
        {
            List<SpeedRecord> speeds = new ArrayList<SpeedRecord>();
            for (int i = 0; i < jsonSpeeds.length(); i++)
            {
                speeds.add(SpeedRecord.fromJson(jsonSpeeds.optJSONObject(i)));
            }
            return speeds;
        }

        return null;
    }

    /**
     * json must be non-null, since optLong is called on it directly. The cellRecords and
     * vpnRecordsVpns arguments take precedence over the JSON under the rules at each branch below.
     */
    public static SessionRecord fromJson(JSONObject json, List<CellUsageRecord> cellRecords,
            List<VpnRecord> vpnRecordsVpns)
    {
        List<VpnRecord> vpns = null;
        // The cast depends on RecordFactory mapping SESSION to SessionRecord.Builder.
        Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.SESSION);
        builder.addStartTimeStamp(json.optLong("st"));
        builder.addEndTimeStamp(json.optLong("et"));
        builder.addBaseSessionId(json.optString("bsid"));

        try
        {
            // getInt throws when "ra" is missing or not a number, and the empty catch keeps the
            // builder's -1 so the key stays absent on output. Example: {"ra":4} gives 4, and {}
            // gives -1.
            builder.addRating(json.getInt("ra"));

        }
        catch (JSONException e)
        {
            // rating not found
        }

        builder.addNetworkRecord(NetworkRecord.fromJson(json.optJSONObject("net")));

        // add the parsed scan results
        builder.addScanRecords(parseScanRecords(json.optJSONArray("scans")));

        // add the parsed speed records
        builder.addSpeedRecords(parseSpeedRecords(json.optJSONArray("spds")));

        // add the parsed access point records
        builder.addAPRecords(parseApRecords(json.optJSONArray("aps")));

        // read in the usage record
        JSONObject jsonUsage = json.optJSONObject("usg");
        // Cell usage is only set inside this block, so a caller's cellRecords list is dropped when
        // the json has no "usg" object.
        if (jsonUsage != null)
        {
            // add the parsed wifi usage
            builder.addWiFiUsageRecord(TrafficRecord.fromJson(jsonUsage.optJSONObject("wifiusg")));
            // use the given cell records, else read them from the usage json
            builder.addCellUsageRecord(cellRecords == null ? CellUsageRecord.fromJson(jsonUsage
                    .optJSONArray("cellusg")) : cellRecords);
        }
        // A null or empty caller list falls back to "vpns" in the json, and non-object entries are
        // skipped. If that array is missing or empty, vpnRecords stays null.
        if (vpnRecordsVpns == null || vpnRecordsVpns.size() == 0)
        {
            JSONArray vpnsJson = json.optJSONArray("vpns");
            if (vpnsJson != null && vpnsJson.length() > 0)
            {
                vpns = new ArrayList<VpnRecord>();
                for (int i = 0; i < vpnsJson.length(); ++i)
                {
                    JSONObject vpnJson = vpnsJson.optJSONObject(i);
                    if (vpnJson != null)
                    {
                        vpns.add(VpnRecord.fromJson(vpnJson));
                    }
                }
                // Only a non-empty array reaches here, but the list can still be empty if every
                // entry was skipped. getJSONObject then treats it like null.
                builder.addVpnRecord(vpns);
            }
        }
        else
        {
            builder.addVpnRecord(vpnRecordsVpns);
        }
        builder.addDeviceRecord(DeviceRecord.fromJson(json.optJSONObject("dv")));
        builder.addGeoRecord(GeoRecord.fromJson(json.optJSONObject("gp")));
        // a missing "dr" gives a disconnect reason of 0
        builder.addWiFiDisconnectReason(json.optInt("dr"));
        return builder.build();
    }

    @Override
    public JSONObject getJSONObject()
    {
        // "st", "bsid", "dr" and "et" are written every time; every other part is written only
        // when present. A JSONException is logged and the partly filled object is still returned.
        JSONObject json = new JSONObject();
        try
        {
            json.put("st", startTimeStamp);
            if (networkRecord != null)
            {
                json.put("net", networkRecord.getJSONObject());
            }
            json.put("bsid", baseSessionId);
            if (scanRecords != null)
            {
                JSONArray jsonScans = new JSONArray();
                for (int i = 0; i < scanRecords.size(); i++)
                {
                    JSONObject jsonScan = scanRecords.get(i).getJSONObject();
                    jsonScans.put(jsonScan);
                }
                // An empty scanRecords list leaves "scans" out, matching parseScanRecords, which
                // turns an empty array back into null.
                if (jsonScans.length() > 0)
                {
                    json.put("scans", jsonScans);
                }
            }
            if (speedRecords != null)
            {
                JSONArray jsonSpeeds = new JSONArray();
                for (int i = 0; i < speedRecords.size(); i++)
                {
                    JSONObject jsonSpeed = speedRecords.get(i).getJSONObject();
                    jsonSpeeds.put(jsonSpeed);
                }
                if (jsonSpeeds.length() > 0)
                {
                    json.put("spds", jsonSpeeds);
                }
            }
            if (rating != -1)
            { // we will not insert the rating key if no rating was specified
                json.put("ra", rating);
            }
            if (wifiUsageRecord != null || cellUsageRecords != null)
            {
                // The cast depends on RecordFactory mapping USAGE to
                // UsageRecord.UsageRecordBuilder. Usage is nested under "usg", the same key
                // fromJson reads "wifiusg" and "cellusg" from.
                UsageRecord.UsageRecordBuilder builder = (UsageRecord.UsageRecordBuilder) RecordFactory.createBuilder(RecordFactory.USAGE);
                if (wifiUsageRecord != null)
                {
                    builder.setWifiUsageRecord(wifiUsageRecord);
                }
                if (cellUsageRecords != null)
                {
                    builder.setCellUsageRecord(cellUsageRecords);
                }
                json.put("usg", builder.build().getJSONObject());
            }
            if (vpnRecords != null && vpnRecords.size() > 0)
            {
                JSONArray vpns = new JSONArray();
                for (VpnRecord record : vpnRecords)
                {
                    vpns.put(record.getJSONObject());
                }
                json.put("vpns", vpns);
            }
            if (deviceRecord != null)
            {
                json.put("dv", deviceRecord.getJSONObject());
            }
            if (geoRecord != null)
            {
                json.put("gp", geoRecord.getJSONObject());
            }
            if (apRecords != null && apRecords.size() > 0)
            {
                JSONArray aps = new JSONArray();
                for (AccessPointRecord record : apRecords)
                {
                    aps.put(record.getJSONObject());
                }
                json.put("aps", aps);
            }
            // The disconnect reason is always written, so a session parsed without "dr" goes back
            // out with 0.
            json.put("dr", wiFiDisconnectReason);
            json.put("et", endTimeStamp);

        }
        catch (JSONException e)
        {
            ActivationLog.error("SessionRecord", "JSONException", e.getMessage());
        }
        return json;
    }

    /**
     * Defaults mirror the record: rating -1, disconnect reason 0, and every list or sub-record
     * null. Each add method replaces its field with the given reference rather than appending to
     * it, and returns the builder for chaining.
     */
    public static class Builder extends RecordBuilder
    {
        private NetworkRecord networkRecord;
        private String baseSessionId;
        private List<ScanRecord> scanRecords;
        private List<SpeedRecord> speedRecords;
        private List<CellUsageRecord> cellUsageRecords;
        private List<AccessPointRecord> apRecords;
        private int rating = -1;
        private int wiFiDisconnectReason;
        private TrafficRecord wifiUsageRecord;
        private List<VpnRecord> vpnRecords;
        private DeviceRecord deviceRecord;
        private GeoRecord geoRecord;

        public Builder addAPRecords(List<AccessPointRecord> apRecords)
        {
            this.apRecords = apRecords;
            return this;
        }

        public Builder addBaseSessionId(String baseSessionId)
        {
            this.baseSessionId = baseSessionId;
            return this;
        }

        public Builder addCellUsageRecord(List<CellUsageRecord> cellUsageRecords)
        {
            this.cellUsageRecords = cellUsageRecords;
            return this;
        }

        public Builder addDeviceRecord(DeviceRecord deviceRecord)
        {
            this.deviceRecord = deviceRecord;
            return this;
        }

        public Builder addGeoRecord(GeoRecord geoRecord)
        {
            this.geoRecord = geoRecord;
            return this;
        }

        public Builder addNetworkRecord(NetworkRecord network)
        {
            this.networkRecord = network;
            return this;
        }

        public Builder addRating(int rating)
        {
            this.rating = rating;
            return this;
        }

        public Builder addScanRecords(List<ScanRecord> scans)
        {
            this.scanRecords = scans;
            return this;
        }

        public Builder addSpeedRecords(List<SpeedRecord> speeds)
        {
            this.speedRecords = speeds;
            return this;
        }

        public Builder addVpnRecord(List<VpnRecord> vpnRecords)
        {
            this.vpnRecords = vpnRecords;
            return this;
        }

        public Builder addWiFiDisconnectReason(int wiFiDisconnectReason)
        {
            this.wiFiDisconnectReason = wiFiDisconnectReason;
            return this;
        }

        public Builder addWiFiUsageRecord(TrafficRecord wifiUsageRecord)
        {
            this.wifiUsageRecord = wifiUsageRecord;
            return this;
        }

        public SessionRecord build()
        {
            return new SessionRecord(this);
        }
    }
}
