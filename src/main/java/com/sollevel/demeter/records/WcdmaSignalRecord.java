/*
 * Holds three int signal readings for a WCDMA cell and maps them to and from JSON under the keys
 * "ss" for strength, "ll" for level and "asu" for ASU level. fromJson and getJSONObject are the
 * two halves of that mapping.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Scan record. contains info regarding the current signal levels measured.
 */
public class WcdmaSignalRecord extends Record {
    
    private int signalStrength;
    private int signalLevel;
    private int asuSignalLevel;

    /**
     * The three values are copied from the builder as they stand; no range is checked.
     */
    public WcdmaSignalRecord(ScanRecordBuilder builder) {
        super(builder);
        signalStrength = builder.signalStrength;
        signalLevel = builder.signalLevel;
        asuSignalLevel = builder.asuSignalLevel;
    }
    
    /**
     * Fields missing from the JSON read as 0, and all three are always written back, so 0 cannot
     * be told apart from absent.
     */
    public static WcdmaSignalRecord fromJson(JSONObject js) {
        if (js != null) {       
            // The cast relies on RecordFactory returning a ScanRecordBuilder for SCANV2; any other
            // type would throw ClassCastException.
            ScanRecordBuilder b = (ScanRecordBuilder) RecordFactory.createBuilder(RecordFactory.SCANV2);
            b.addSignalLevel(js.optInt("ll"));
            b.addAsuSignalLevel(js.optInt("asu"));
            b.addSignalStrength(js.optInt("ss"));
            return b.build();
        } else {
            // A null input gives null rather than a record of zeros, so callers can tell that the
            // section is absent.
            return null;
        }
    }
    
    /**
     * @see com.sollevel.demeter.records.Record#getJSONObject()
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject js = new JSONObject();
        try {
            // Every field is written, with no marker for missing values, unlike the identity
            // records.
            js.put("ss", signalStrength);
            js.put("ll", signalLevel);
            js.put("asu", asuSignalLevel);
        } catch (JSONException e) {
            // A failed put is logged, and the partly filled object is still returned.
            Logger.error("OM.ScanRecord","Exception:", e.getMessage());
        }

        return js;
    }

    /**
     * Values that are never added stay 0, the same as a 0 read from JSON.
     */
    public static class ScanRecordBuilder extends RecordBuilder {
        private int signalStrength;
        private int signalLevel;
        private int asuSignalLevel;
        
        public ScanRecordBuilder() {
            super();
        }
        public ScanRecordBuilder addSignalStrength(int strength) {
            this.signalStrength = strength;
            return this;
        }
        public ScanRecordBuilder addAsuSignalLevel(int asuSignalLevel) {
            this.asuSignalLevel = asuSignalLevel;
            return this;
        }
        public ScanRecordBuilder addSignalLevel(int signalLevel) {
            this.signalLevel = signalLevel;
            return this;
        }

        public WcdmaSignalRecord build() {
            return new WcdmaSignalRecord(this);
        }
    }
}
