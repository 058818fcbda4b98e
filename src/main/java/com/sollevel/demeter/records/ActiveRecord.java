/*
 * Combines a start record, network, auth and geo-point records, lists of speed-test and scan
 * records, and a disconnect-reason code into one nested JSON object. ActiveRecordBuilder collects
 * the parts, and the constructor copies the references into the record. getJSONObject calls each
 * part's own getJSONObject and adds a key only when that part is present. Only "et", the inherited
 * end timestamp, is written unconditionally.
 */
package com.sollevel.demeter.records;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

public class ActiveRecord extends Record
{

    private static String logTag = "OM.ActiveRecord";

    private List<ScanRecord> scanRecords;

    private List<SpeedRecord> speedTestRecords;

    private ActiveStartRecord startRecord;

    private NetworkRecord networkRecord;

    private GeoRecord geoPointRecord;

    private AuthRecord authRecord;

    /**
     * The value -1 means "no reason" and suppresses "dr". The builder leaves this at 0 unless
     * addWiFiDisconnectReason is called, so by default "dr":0 is written.
     */
    private int wifiDisconnectReason;

    public ActiveRecord(ActiveRecordBuilder builder)
    {
        super(builder);
        startRecord = builder.startRecord;
        networkRecord = builder.networkRecord;
        authRecord = builder.authRecord;
        scanRecords = builder.scanRecords;
        geoPointRecord = builder.geoPointRecord;
        speedTestRecords = builder.speedTestRecords;
        wifiDisconnectReason = builder.wifiDisconnectReason;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {

            if (startRecord != null)
                obj.put("start", startRecord.getJSONObject());
            
            if(this.networkRecord != null)
                obj.put("net", networkRecord.getJSONObject());
            
            if(this.authRecord != null)
                obj.put("auth", authRecord.getJSONObject());
            
            // A present but empty list gives an empty array, which is left out, so "spds" appears
            // only with at least one speed record.
            if (speedTestRecords != null)
            {   
                JSONArray array = new JSONArray();
                for (SpeedRecord record : speedTestRecords)
                {
                    array.put(record.getJSONObject());
                }
                if(array.length() > 0)
                    obj.put("spds", array);
            }
            
            if (geoPointRecord != null)
                obj.put("gp", geoPointRecord.getJSONObject());

            // Example: a reason of 3 gives "dr":3, while -1 leaves the key out.
            if(this.wifiDisconnectReason != -1)
                obj.put("dr", wifiDisconnectReason);
            if(this.scanRecords != null)
            {
                JSONArray array = new JSONArray();
                for (int i = 0; i < this.scanRecords.size(); i++)
                {
                    array.put(this.scanRecords.get(i).getJSONObject());
                }
                if(array.length() > 0)
                    obj.put("scans", array);
            }
            else
            {
                // A null scan list is logged as an error but does not stop serialization; the
                // remaining keys, including "et", are still written.
                Logger.error(logTag, "scan records null");
            }

            // Written without a presence check, so "et" appears even when every optional part is
            // missing.
            obj.put("et", endTimeStamp);

        }
        catch (JSONException e)
        {
            Logger.error(logTag, "JSONException:", e.getMessage());
        }
        return obj;
    }

    public static class ActiveRecordBuilder extends RecordBuilder
    {

        private List<ScanRecord> scanRecords;

        private List<SpeedRecord> speedTestRecords;

        private ActiveStartRecord startRecord;

        private NetworkRecord networkRecord;

        private AuthRecord authRecord;

        private GeoRecord geoPointRecord;

        private int wifiDisconnectReason;

        public ActiveRecordBuilder addActiveStartRecord(ActiveStartRecord startRecord)
        {
            this.startRecord = startRecord;
            return this;
        }

        public ActiveRecordBuilder addAuthRecord(AuthRecord authRecord)
        {
            this.authRecord = authRecord;
            return this;
        }

        public ActiveRecordBuilder addGeoPointRecord(GeoRecord geoPointRecord)
        {
            this.geoPointRecord = geoPointRecord;
            return this;
        }

        public ActiveRecordBuilder addNetworkRecord(NetworkRecord networkRecord)
        {
            this.networkRecord = networkRecord;
            return this;
        }

        public ActiveRecordBuilder addScanRecords(List<ScanRecord> scanRecords)
        {
            this.scanRecords = scanRecords;
            return this;
        }

        /**
         * Replaces any list set earlier rather than appending to it; the same holds for
         * addScanRecords.
         */
        public ActiveRecordBuilder addSpeedTestRecord(List<SpeedRecord> speedRecord)
        {
            this.speedTestRecords = speedRecord;
            return this;
        }

        public ActiveRecordBuilder addWiFiDisconnectReason(int wifiDisconnectReason)
        {
            this.wifiDisconnectReason = wifiDisconnectReason;
            return this;
        }

        public ActiveRecord build()
        {
            return new ActiveRecord(this);
        }

    }

}
