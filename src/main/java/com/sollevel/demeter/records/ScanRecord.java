/*
 * Bundles one scan: a timestamp, a list of networks, and optional geo, mobile and
 * activity-recognition sub-records. These are converted to and from a JSON object keyed "t", "sl",
 * "gp", "mb" and "actr". fromJson gets its builder from RecordFactory and fills each part through
 * that sub-record's own fromJson. getJSONObject writes only the parts that are not null, with the
 * network list as an array.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

/**
 * Represents scan results.
 */
public class ScanRecord extends Record
{
    private NetworkListRecord scanList;
    private GeoRecord geoRecord;
    private MobileRecord mobileRecord;
    private ActivityRecognitionRecord activityRecognitionRecord;

    /**
     * ScanRecordBuilder build.
     */
    public static class ScanRecordBuilder extends Record.RecordBuilder
    {
        private NetworkListRecord scanList;
        private GeoRecord geoRecord;
        private MobileRecord mobileRecord;
        private ActivityRecognitionRecord activityRecognitionRecord;

        public ScanRecordBuilder addActivityRecognitionRecord(ActivityRecognitionRecord activityRecognitionRecord)
        {
            this.activityRecognitionRecord = activityRecognitionRecord;
            return this;
        }

        public ScanRecordBuilder addGeoRecord(GeoRecord geoRecord)
        {
            this.geoRecord = geoRecord;
            return this;
        }

        public ScanRecordBuilder addMobileRecord(MobileRecord mobileRecord)
        {
            this.mobileRecord = mobileRecord;
            return this;
        }

        /**
         * Add scan list.
         *
         * @param list scan list
         * @return    linked {@code ScanRecordBuilder}.
         */
        public ScanRecordBuilder addScanListRecord(NetworkListRecord list)
        {
            scanList = list;
            return this;
        }

        /**
         * Build an instance of ScanRecord.
         *
         * @return    a ScanRecord instance.
         */
        public ScanRecord build()
        {
            return new ScanRecord(this);
        }
    }

    /**
     * Constructor.
     *
     * @param builder Builder.
     */
    public ScanRecord(ScanRecordBuilder builder)
    {
        super(builder);
        scanList = builder.scanList;
        geoRecord = builder.geoRecord;
        mobileRecord = builder.mobileRecord;
        activityRecognitionRecord = builder.activityRecognitionRecord;
    }

    /**
     * Expects a non-null object, since optLong is called on it with no null check; a missing "t"
     * gives 0.
     */
    public static ScanRecord fromJson(JSONObject object)
    {
        // The cast relies on RecordFactory mapping SCAN to ScanRecord.ScanRecordBuilder, not to
        // the same-named builder under SCANV2.
        ScanRecordBuilder builder = (ScanRecordBuilder) RecordFactory.createBuilder(RecordFactory.SCAN);
        builder.addTimeStamp(object.optLong("t"));
        builder.addGeoRecord(GeoRecord.fromJson(object.optJSONObject("gp")));
        builder.addMobileRecord(MobileRecord.fromJson(object.optJSONObject("mb")));
        builder.addActivityRecognitionRecord(ActivityRecognitionRecord.fromJson(object.optJSONObject("actr")));
        // A missing or empty "sl" array gives a null list, so a record read from {"t":5,"sl":[]}
        // comes back out of getJSONObject with no "sl" key.
        builder.addScanListRecord(NetworkListRecord.fromJson(object.optJSONArray("sl")));
        return builder.build();
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject object = new JSONObject();
        try
        {
            // The start and end times are never written, only timeStamp.
            object.put("t", timeStamp);
            if (scanList != null)
                object.put("sl", scanList.getJSONArray());
            if (geoRecord != null)
                object.put("gp", geoRecord.getJSONObject());
            if (mobileRecord != null)
                object.put("mb", mobileRecord.getJSONObject());
            if (activityRecognitionRecord != null)
                object.put("actr", activityRecognitionRecord.getJSONObject());

        } catch (JSONException e)
        {
            // A put failure is logged, and the parts written before it are still returned.
            Logger.error("OM.ScanRecord", "JSONException:", e.getMessage());
        }
        return object;
    }
}
