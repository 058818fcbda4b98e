/*
 * Pairs an identity part and a signal part under a timestamp, and converts them to and from JSON
 * as "t", "it" and "sig". fromJson obtains a GsmRecordBuilder from RecordFactory for type GSM_V2
 * and delegates the nested objects to GsmIdentityRecord.fromJson and GsmSignalRecord.fromJson
 * before building. getJSONObject calls each part's getJSONObject in turn. MobileRecord keeps these
 * records in its "gsm" array.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a GSM Record.
 * Two parts: BaseRecord info and the GsmSignalRecord tells detailed GSM info
 */
public class GsmRecord extends BaseRecord {
    private GsmIdentityRecord identityRecord;
    private GsmSignalRecord signalRecord;
    
    public GsmRecord(GsmRecordBuilder builder) {
        super(builder);
        
        signalRecord = builder.signalRecord;
        identityRecord = builder.identityRecord;
    }

    public static GsmRecord fromJson(JSONObject js) {
        if (js != null) {       
            GsmRecordBuilder builder = (GsmRecordBuilder) RecordFactory.createBuilder(RecordFactory.GSM_V2);
            builder.addTimeStamp(js.optLong("t"));
            // A missing "sig" or "it" key passes null to the nested fromJson; a missing "t" is
            // read as 0.
            builder.addSignalRecord(GsmSignalRecord.fromJson(js.optJSONObject("sig")));
            builder.addIdentityRecord(GsmIdentityRecord.fromJson(js.optJSONObject("it")));
            return builder.build();
        } else {
            return null;
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject js = new JSONObject();
        try {
            js.put("t", timeStamp );
            // Each part is written only when present, so a record with neither part serializes as
            // just {"t": ...}.
            if (identityRecord != null) {
                js.put("it",identityRecord.getJSONObject());
            }

            if (signalRecord != null) {
                js.put("sig", signalRecord.getJSONObject());
            } 
        } catch (JSONException e) {
            Logger.error("OM.GSMRecord","Exception:", e.getMessage());
        }

        return js;
    }
  
    public static class GsmRecordBuilder extends BaseRecordBuilder {
        private GsmIdentityRecord identityRecord;
        private GsmSignalRecord signalRecord;
        
        public GsmRecordBuilder addSignalRecord(GsmSignalRecord scanRecord) {
            this.signalRecord = scanRecord;
            return this;
        }

        public GsmRecordBuilder addIdentityRecord(GsmIdentityRecord identityRecord) {
            this.identityRecord = identityRecord;
            return this;
        }

        public GsmRecord build() {
            return new GsmRecord(this);
        }
    }
}
