/*
 * Holds the four identity numbers of a GSM cell and converts them to and from a JSON object keyed
 * "ci", "lac", "mc" and "mn". Integer.MAX_VALUE marks a value as unavailable: fromJson stores it
 * for any missing key, and getJSONObject skips any field holding it. When all four fields are
 * skipped, getJSONObject returns null. The builder only carries values into the record and checks
 * nothing.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a GSM identity record.
 */

public class GsmIdentityRecord  extends Record {
    private int cellId;
    private int areaCode;
    private int countryCode;
    private int networkCode;

    /**
     * Public, so a record can also be made straight from a builder. Values are copied as given.
     */
    public GsmIdentityRecord(GsmIdentityRecordBuilder builder) {
        super(builder);

        cellId = builder.cellId;
        areaCode = builder.areaCode;
        countryCode = builder.countryCode;
        networkCode = builder.networkCode;
    }

    public static GsmIdentityRecord fromJson(JSONObject js) {
        // A null object yields a null record rather than an exception.
        if (js != null) {
            // Missing keys read as Integer.MAX_VALUE, the unavailable marker, through optInt.
            GsmIdentityRecordBuilder builder = (GsmIdentityRecordBuilder) RecordFactory.createBuilder(RecordFactory.GSM_IDENTITY);

            builder.addCellId(js.optInt("ci", Integer.MAX_VALUE));
            builder.addAreaCode(js.optInt("lac", Integer.MAX_VALUE));
            builder.addCountryCode(js.optInt("mc", Integer.MAX_VALUE));
            builder.addNetworkCode(js.optInt("mn", Integer.MAX_VALUE));

            return builder.build();
        } else {
            return null;
        }
    }


    @Override
    public JSONObject getJSONObject() {
        JSONObject js = new JSONObject();
        try {
            if (cellId != Integer.MAX_VALUE) {
                js.put("ci", cellId);
            }
            if (areaCode != Integer.MAX_VALUE) {
                js.put("lac", areaCode);
            }
            if (countryCode != Integer.MAX_VALUE) {
                js.put("mc", countryCode);
            }
            if (networkCode != Integer.MAX_VALUE) {
                js.put("mn", networkCode);
            }
        } catch (JSONException e) {
            Logger.error("OM.GSMIdentityRecord","JSONException:", e.getMessage());
        }
        // Returns null rather than an empty object when all four fields hold Integer.MAX_VALUE.
        // For example, {"ci":5} round-trips to {"ci":5}, while {} comes back as null.
        return (js.length() <= 0) ? null : js;
    }

    public static class GsmIdentityRecordBuilder extends RecordBuilder {
        /**
         * Fields never set stay 0, not Integer.MAX_VALUE, so a field never added is written as 0
         * rather than left out.
         */
        private int cellId;
        private int areaCode;
        private int countryCode;
        private int networkCode;

        public GsmIdentityRecordBuilder() {
            super();
        }

        public GsmIdentityRecordBuilder addCellId(int cellId) {
            this.cellId = cellId;
            return this;
        }

        public GsmIdentityRecordBuilder addAreaCode(int areaCode) {
            this.areaCode = areaCode;
            return this;
        }

        public GsmIdentityRecordBuilder addCountryCode(int countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public GsmIdentityRecordBuilder addNetworkCode(int networkCode) {
            this.networkCode = networkCode;
            return this;
        }

        public GsmIdentityRecord build() {
            return new GsmIdentityRecord(this);
        }
    }
}
