/*
 * Wraps flight details from up to two nested records under a provider id and serializes them into
 * one JSON object. The builder gathers the provider id and the nested records, and build() hands
 * them to the package-private constructor, which keeps them in final fields. getJSONObject writes
 * the provider id under "pid". It nests the AirlineFlightInfoRecord under a key chosen from the
 * provider id, and nests the FlightRecord under "flt1" whenever one is present.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records that contain general info about the current airplane flight, for example flight tracking info
 * from the airline partners.
 */
public class FlightInfoRecord extends Record {
    private final String providerId;
    private final AirlineFlightInfoRecord gogoFlightInfoRecord;
    private final FlightRecord unitedFlightInfoRecord;

    /**
     * Package-private, so records come from FlightInfoRecordBuilder.build() or other code in this
     * package.
     */
    FlightInfoRecord(FlightInfoRecordBuilder builder) {
        super(builder);
        this.providerId = builder.providerId;
        this.gogoFlightInfoRecord = builder.gogoFlightInfoRecord;
        this.unitedFlightInfoRecord = builder.unitedFlightInfoRecord;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject js = new JSONObject();
        try {
            js.put("pid",this.providerId);
            if (this.gogoFlightInfoRecord != null) {
                String key = null;
                JSONObject jsonObject = null;

                // The airline record's key depends on the provider id: "GC.1" gives "gc1" and
                // "FLT.2" gives "flt2". Any other id leaves that record out of the output even
                // though it is set.
                if (providerId.equals("GC.1")) {
                    key = "gc1";
                    jsonObject = this.gogoFlightInfoRecord.getJSONObject();
                    js.put(key, jsonObject);
                } else if (providerId.equals("FLT.2")) {
                    key = "flt2";
                    jsonObject = this.gogoFlightInfoRecord.getJSONObject();
                    js.put(key, jsonObject);
                }
            }

            // Does not depend on the provider id, so both nested objects can appear together, for
            // example "pid":"FLT.2" with both "flt2" and "flt1".
            if (this.unitedFlightInfoRecord != null) {
                String key = "flt1";
                JSONObject jsonObject = this.unitedFlightInfoRecord.getJSONObject();
                js.put(key, jsonObject);
            }
        } catch (JSONException e) {
            // The error is logged and the object is returned with whatever keys were put before
            // the failure.
            Logger.error("SMC.FlightInfoRecord", "JSONException:", e.getMessage());
        }
        return js;
    }

    /**
     * Each add method overwrites its field and returns this. A nested record never set stays null
     * and getJSONObject skips it.
     */
    public static class FlightInfoRecordBuilder extends RecordBuilder {
            private String providerId;
            private AirlineFlightInfoRecord gogoFlightInfoRecord;
            private FlightRecord unitedFlightInfoRecord;

            public FlightInfoRecordBuilder addGogoFlightInfoRecord(AirlineFlightInfoRecord gogoFlightInfoRecord) {
                this.gogoFlightInfoRecord = gogoFlightInfoRecord;
                return this;
            }

            public FlightInfoRecordBuilder addProviderId(String providerId) {
                this.providerId = providerId;
                return this;
            }

            public FlightInfoRecordBuilder addUnitedFlightInfoRecord(FlightRecord unitedFlightInfoRecord) {
                this.unitedFlightInfoRecord = unitedFlightInfoRecord;
                return this;
            }

            public FlightInfoRecord build() {
                return new FlightInfoRecord(this);
            }
    }
}
