/*
 * Combines a timestamp with an optional WCDMA identity record and an optional WCDMA signal record,
 * and converts the whole to and from JSON. The parts are nested under "it" and "sig". fromJson
 * hands each nested object to that part's own fromJson, and getJSONObject asks each present part
 * for its JSON.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a WCDMA Record.
 * Two parts: BaseRecord info and the identity and signal records that tell detailed WCDMA info
 */
public class WcdmaRecord extends BaseRecord {
    private WcdmaIdentityRecord identityRecord;
    private WcdmaSignalRecord signalRecord;
    
    public WcdmaRecord(WcdmaRecordBuilder builder) {
        super(builder);
        
        signalRecord = builder.signalRecord;
        identityRecord = builder.identityRecord;
    }

    /**
     * A null input gives null rather than a record.
     */
    public static WcdmaRecord fromJson(JSONObject js) {
        if (js != null) {       
            WcdmaRecordBuilder builder = (WcdmaRecordBuilder) RecordFactory.createBuilder(RecordFactory.WCDMA);
            builder.addTimeStamp(js.optLong("t"));
            // optJSONObject gives null when the key is missing or not an object.
            // WcdmaIdentityRecord.fromJson turns that null into a null part, so the identity is
            // left unset.
            builder.addSignalRecord(WcdmaSignalRecord.fromJson(js.optJSONObject("sig")));
            builder.addIdentityRecord(WcdmaIdentityRecord.fromJson(js.optJSONObject("it")));
            return builder.build();
        } else {
            return null;
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject js = new JSONObject();
        try {
            // The timestamp is always written, even when both parts are absent.
            js.put("t", timeStamp );
            if (identityRecord != null) {
                // The identity's JSON is null when all its fields are unavailable. org.json's put
                // with a null value removes the key instead of storing it, so "it" is then left
                // out.
                js.put("it",identityRecord.getJSONObject());
            }

            if (signalRecord != null) {
                js.put("sig", signalRecord.getJSONObject());
            } 
        } catch (JSONException e) {
            Logger.error("OM.WcdmaRecord","Exception:", e.getMessage());
        }

        return js;
    }
  
    public static class WcdmaRecordBuilder extends BaseRecordBuilder {
        private WcdmaIdentityRecord identityRecord;
        private WcdmaSignalRecord signalRecord;
        
        /**
         * The parameter name differs, but the value is stored as the signal record and serialized
         * under "sig".
         */
        public WcdmaRecordBuilder addSignalRecord(WcdmaSignalRecord scanRecord) {
            this.signalRecord = scanRecord;
            return this;
        }

        public WcdmaRecordBuilder addIdentityRecord(WcdmaIdentityRecord identityRecord) {
            this.identityRecord = identityRecord;
            return this;
        }

        public WcdmaRecord build() {
            return new WcdmaRecord(this);
        }
    }
}
