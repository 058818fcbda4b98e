/*
 * Holds the seven identity numbers of a WCDMA cell and converts them to and from a JSON object
 * keyed "ci", "lac", "mc", "mn", "pci", "tac" and "psc". Integer.MAX_VALUE marks a field as
 * unavailable: fromJson stores it for each missing key. getJSONObject writes only the fields
 * holding other values, and returns null when none remain. The builder passes values to the public
 * constructor unchecked, so a value produced elsewhere must use the same marker to be left out.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a WCDMA identity record.
 */

public class WcdmaIdentityRecord  extends Record {
    private int cellId;
    private int areaCode;
    private int countryCode;
    private int networkCode;
    private int physicalCellId;
    private int trackingAreaCode;
    private int scramblingCode;


    /**
     * Copies each builder value as given, with no range checks.
     */
    public WcdmaIdentityRecord(WcdmaIdentityRecordBuilder builder) {
        super(builder);

        cellId = builder.cellId;
        areaCode = builder.areaCode;
        countryCode = builder.countryCode;
        networkCode = builder.networkCode;
        physicalCellId = builder.physicalCellId;
        trackingAreaCode = builder.trackingAreaCode;
        scramblingCode = builder.scramblingCode;
    }

    public static WcdmaIdentityRecord fromJson(JSONObject js) {
        // A null input gives a null record, which WcdmaRecord then keeps as an absent identity.
        if (js != null) {
            // Missing keys read as Integer.MAX_VALUE, so an omitted field stays unavailable.
            WcdmaIdentityRecordBuilder builder = (WcdmaIdentityRecordBuilder) RecordFactory.createBuilder(RecordFactory.WCDMA_IDENTITY);

            // A key holding text that optInt cannot convert also reads as Integer.MAX_VALUE,
            // because optInt falls back to the given default.
            builder.addCellId(js.optInt("ci", Integer.MAX_VALUE));
            builder.addAreaCode(js.optInt("lac", Integer.MAX_VALUE));
            builder.addCountryCode(js.optInt("mc", Integer.MAX_VALUE));
            builder.addNetworkCode(js.optInt("mn", Integer.MAX_VALUE));
            builder.addPhysicalCellId(js.optInt("pci", Integer.MAX_VALUE));
            builder.addTrackingAreaCode(js.optInt("tac", Integer.MAX_VALUE));
            builder.addScramblingCode(js.optInt("psc", Integer.MAX_VALUE));

            return builder.build();
        } else {
            return null;
        }
    }


    @Override
    public JSONObject getJSONObject() {
        JSONObject js = new JSONObject();
        try {
            // Each field is checked on its own, so a partial identity such as only "pci":101 and
            // "tac":2 round-trips to exactly those two keys.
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
            if (physicalCellId != Integer.MAX_VALUE) {
                js.put("pci", physicalCellId);
            }
            if (trackingAreaCode != Integer.MAX_VALUE) {
                js.put("tac", trackingAreaCode);
            }
            if (scramblingCode != Integer.MAX_VALUE) {
                js.put("psc", scramblingCode);
            }
        } catch (JSONException e) {
            Logger.error("OM.WcdmaIdentityRecord","JSONException:", e.getMessage());
        }
        // Null, not an empty object, when all seven fields are unavailable, so callers must handle
        // a null result.
        return (js.length() <= 0) ? null : js;
    }

    public static class WcdmaIdentityRecordBuilder extends RecordBuilder {
        /**
         * Fields never set stay 0 rather than Integer.MAX_VALUE, so they are written as 0 instead
         * of being skipped.
         */
        private int cellId;
        private int areaCode;
        private int countryCode;
        private int networkCode;
        private int physicalCellId;
        private int trackingAreaCode;
        private int scramblingCode;

        public WcdmaIdentityRecordBuilder() {
            super();
        }

        public WcdmaIdentityRecordBuilder addCellId(int cellId) {
            this.cellId = cellId;
            return this;
        }

        public WcdmaIdentityRecordBuilder addAreaCode(int areaCode) {
            this.areaCode = areaCode;
            return this;
        }

        public WcdmaIdentityRecordBuilder addCountryCode(int countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public WcdmaIdentityRecordBuilder addNetworkCode(int networkCode) {
            this.networkCode = networkCode;
            return this;
        }

        public WcdmaIdentityRecordBuilder addPhysicalCellId(int physicalCellId) {
            this.physicalCellId = physicalCellId;
            return this;
        }

        public WcdmaIdentityRecordBuilder addTrackingAreaCode(int trackingAreaCode) {
            this.trackingAreaCode = trackingAreaCode;
            return this;
        }

        public WcdmaIdentityRecordBuilder addScramblingCode(int scramblingCode) {
            this.scramblingCode = scramblingCode;
            return this;
        }


        public WcdmaIdentityRecord build() {
            return new WcdmaIdentityRecord(this);
        }
    }
}
