/*
 * Holds the identity of an LTE cell and converts it to and from JSON with short keys. The fields
 * are a cell id, area and tracking area codes, country and network codes, a physical cell id and
 * earfcn. Integer.MAX_VALUE marks a field as unknown: fromJson reads a missing key as that marker,
 * and getJSONObject skips any field that holds it. The builder comes from RecordFactory for type
 * LTE_IDENTITY, and getJSONObject returns null when no field is known.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

public class LteIdentityRecord extends Record
{
    private int cellId;
    private int areaCode;
    private int countryCode;
    private int networkCode;
    private int physicalCellId;
    private int trackingAreaCode;
    private int earfcn;

    public LteIdentityRecord(LteIdentityRecordBuilder builder)
    {
        super(builder);

        cellId = builder.cellId;
        areaCode = builder.areaCode;
        countryCode = builder.countryCode;
        networkCode = builder.networkCode;
        physicalCellId = builder.physicalCellId;
        trackingAreaCode = builder.trackingAreaCode;
        earfcn = builder.earfcn;
    }

    public static LteIdentityRecord fromJson(JSONObject obj)
    {
        if (obj != null)
        {
            // The cast assumes RecordFactory returns an LteIdentityRecordBuilder for LTE_IDENTITY.
            LteIdentityRecordBuilder builder = (LteIdentityRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.LTE_IDENTITY);
            // A missing key is read as the Integer.MAX_VALUE "unknown" marker, so after a round
            // trip an absent field stays absent.
            builder.addCellId(obj.optInt("ci", Integer.MAX_VALUE));
            // A key that holds a non-number also falls back to MAX_VALUE, so it is dropped on
            // output like a missing key.
            builder.addAreaCode(obj.optInt("lac", Integer.MAX_VALUE));
            builder.addCountryCode(obj.optInt("mc", Integer.MAX_VALUE));
            builder.addNetworkCode(obj.optInt("mn", Integer.MAX_VALUE));
            builder.addPhysicalCellId(obj.optInt("pci", Integer.MAX_VALUE));
            builder.addTrackingAreaCode(obj.optInt("tac", Integer.MAX_VALUE));
            builder.addEarfcn(obj.optInt("fcn", Integer.MAX_VALUE));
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
            // Example: a record read from {"ci":12345,"tac":7} writes back exactly
            // {"ci":12345,"tac":7}, because the other five fields hold MAX_VALUE and are skipped.
            if (cellId != Integer.MAX_VALUE)
                obj.put("ci", cellId);
            if (areaCode != Integer.MAX_VALUE)
                obj.put("lac", areaCode);
            if (countryCode != Integer.MAX_VALUE)
                obj.put("mc", countryCode);
            if (networkCode != Integer.MAX_VALUE)
                obj.put("mn", networkCode);
            if (physicalCellId != Integer.MAX_VALUE)
                obj.put("pci", physicalCellId);
            if (trackingAreaCode != Integer.MAX_VALUE)
                obj.put("tac", trackingAreaCode);
            if (earfcn != Integer.MAX_VALUE)
                obj.put("fcn", earfcn);
        }
        catch (JSONException e)
        {
            // After a JSONException the keys added so far remain, and the empty-object check below
            // still applies.
            Logger.error("OM.LteIdentityRecord", "JSONException:", e.getMessage());
        }

        // Returns null instead of an empty object when every field was unknown. Callers must
        // handle the null; for example, LteRecord.getJSONObject then writes "it" as null, which
        // removes that key.
        return obj.length() > 0 ? obj : null;
    }

    public static class LteIdentityRecordBuilder extends RecordBuilder
    {
        /**
         * The builder's fields start at 0, not MAX_VALUE. A record built directly, with a setter
         * left uncalled, therefore writes 0 for that field instead of omitting it.
         */
        private int cellId;
        private int areaCode;
        private int countryCode;
        private int networkCode;
        private int physicalCellId;
        private int trackingAreaCode;
        private int earfcn;

        public LteIdentityRecordBuilder addAreaCode(int areaCode)
        {
            this.areaCode = areaCode;
            return this;
        }

        public LteIdentityRecordBuilder addCellId(int cellId)
        {
            this.cellId = cellId;
            return this;
        }

        public LteIdentityRecordBuilder addCountryCode(int countryCode)
        {
            this.countryCode = countryCode;
            return this;
        }

        public LteIdentityRecordBuilder addEarfcn(int earfcn)
        {
            this.earfcn = earfcn;
            return this;
        }

        public LteIdentityRecordBuilder addNetworkCode(int networkCode)
        {
            this.networkCode = networkCode;
            return this;
        }

        public LteIdentityRecordBuilder addPhysicalCellId(int physicalCellId)
        {
            this.physicalCellId = physicalCellId;
            return this;
        }

        public LteIdentityRecordBuilder addTrackingAreaCode(int trackingAreaCode)
        {
            this.trackingAreaCode = trackingAreaCode;
            return this;
        }

        public LteIdentityRecord build()
        {
            return new LteIdentityRecord(this);
        }
    }

}
