/*
 * Pairs a CDMA signal sub-record and a CDMA identity sub-record with one timestamp, and converts
 * them to and from a JSON object keyed "t", "sig" and "it". fromJson obtains its builder from
 * RecordFactory, fills it and builds. getJSONObject writes the timestamp and only the sub-records
 * that are set.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

public class CDMARecord extends BaseRecord
{
    private CdmaSignalRecord signalRecord;
    private CdmaIdentityRecord identityRecord;

    public CDMARecord(CDMARecordBuilder builder)
    {
        super(builder);

        signalRecord = builder.signalRecord;
        identityRecord = builder.identityRecord;
    }

    /**
     * Returns null for a null object. A missing "t" becomes 0, and a missing or non-object "sig"
     * or "it" reaches the sub-record's fromJson as null.
     */
    public static CDMARecord fromJson(JSONObject object)
    {
        CDMARecordBuilder builder = null;

        if (object != null)
        {
            // This cast holds only while RecordFactory maps CDMA to CDMARecordBuilder.
            builder = (CDMARecordBuilder) RecordFactory.createBuilder(RecordFactory.CDMA);
            builder.addTimeStamp(object.optLong("t"));
            builder.addSignalRecord(CdmaSignalRecord.fromJson(object.optJSONObject("sig")));
            builder.addIdentityRecord(CdmaIdentityRecord.fromJson(object.optJSONObject("it")));
        }

        return (builder != null) ? builder.build() : null;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject object = new JSONObject();
        try
        {
            // Only timeStamp is written; the start and end times are not.
            object.put("t", timeStamp);
            if (identityRecord != null)
                object.put("it", identityRecord.getJSONObject());
            if (signalRecord != null)
                object.put("sig", signalRecord.getJSONObject());
        } catch (JSONException e)
        {
            Logger.error("OM.CDMARecord", "Exception:", e.getMessage());
        }
        return object;
    }

    public static class CDMARecordBuilder extends BaseRecord.BaseRecordBuilder
    {
        private CdmaSignalRecord signalRecord;
        private CdmaIdentityRecord identityRecord;

        public CDMARecordBuilder addIdentityRecord(CdmaIdentityRecord identityRecord)
        {
            this.identityRecord = identityRecord;
            return this;
        }

        public CDMARecordBuilder addSignalRecord(CdmaSignalRecord signalRecord)
        {
            this.signalRecord = signalRecord;
            return this;
        }

        public CDMARecord build()
        {
            return new CDMARecord(this);
        }
    }
}
