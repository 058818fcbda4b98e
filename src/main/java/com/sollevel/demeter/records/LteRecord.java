/*
 * Converts an LTE cell entry to and from JSON. fromJson builds it through the builder from the
 * keys "t", "sig" and "it", and getJSONObject writes the same keys back, so a round trip keeps
 * track of which parts were present.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

/**
 * One LTE cell entry (listed under "lte" in MobileRecord): a timestamp plus optional signal and
 * identity sub-records.
 */
public class LteRecord extends BaseRecord
{
    private LteSignalRecord signalRecord;
    private LteIdentityRecord identityRecord;



    public LteRecord(LteRecordBuilder builder)
    {
        super(builder);

        signalRecord = builder.signalRecord;
        identityRecord = builder.identityRecord;
    }

    public static LteRecord fromJson(JSONObject obj)
    {
        if (obj != null)
        {
            // The cast relies on RecordFactory returning an LteRecordBuilder for this constant;
            // any other builder type would throw ClassCastException here.
            LteRecordBuilder builder = (LteRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.GSM_V3);
            // A missing "t" reads as 0.
            builder.addTimeStamp(obj.optLong("t"));
            // When "sig" or "it" is missing, the sub-parser gets null and returns null, so that
            // part is simply left out.
            builder.addSignalRecord(LteSignalRecord.fromJson(obj.optJSONObject("sig")));
            builder.addIdentityRecord(LteIdentityRecord.fromJson(obj.optJSONObject("it")));
            return builder.build();
        }
        return null;
    }
    @Override
    public JSONObject getJSONObject()
    {
        // "t" is always written; each sub-record is written only when it is not null.
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("t", timeStamp);
            if (identityRecord != null)
                obj.put("it", identityRecord.getJSONObject());
            if (signalRecord != null)
                obj.put("sig", signalRecord.getJSONObject());
        } catch (JSONException e)
        {
            // On an exception the object built so far is returned, not null.
            Logger.error("OM.GSMRecord", "Exception:", e.getMessage());
        }
        return obj;
    }

    /**
     * addTimeStamp comes from BaseRecordBuilder; both sub-records stay null unless they are added.
     */
    public static class LteRecordBuilder extends BaseRecordBuilder
    {
        private LteSignalRecord signalRecord;
        private LteIdentityRecord identityRecord;

        public LteRecordBuilder addIdentityRecord(LteIdentityRecord identityRecord)
        {
            this.identityRecord = identityRecord;
            return this;
        }

        public LteRecordBuilder addSignalRecord(LteSignalRecord signalRecord)
        {
            this.signalRecord = signalRecord;
            return this;
        }

        public LteRecord build()
        {
            return new LteRecord(this);
        }
    }

}
