/*
 * Bundles one optional wifi traffic record and a list of per-cell usage records, serialized as
 * "wifiusg" and as a "cellusg" array. The builder starts with an empty list that
 * setCellUsageRecord appends to. build() hands that same list object to the record, which keeps
 * the reference. getJSONObject adds each part only when there is something to write.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.jsonlog.activation.ActivationLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a usage record. contains info regarding bytes passed through wifi and cellular connections.
 */
public class UsageRecord extends Record {

    private List<CellUsageRecord> cellUsageRecords;
    private TrafficRecord wifiUsageRecord;

    private UsageRecord(UsageRecordBuilder builder) {

        super(builder);

        this.wifiUsageRecord = builder.wifiUsageRecord;
        // The list is shared with the builder, not copied, so cell records appended through the
        // builder after build() also appear in this record.
        this.cellUsageRecords = builder.cellUsageRecords;
    }

    /**
     * @see com.sollevel.demeter.records.Record#getJSONObject()
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject js =  new JSONObject();
        try {
            if (wifiUsageRecord != null){
            js.put("wifiusg", wifiUsageRecord.getJSONObject());
            }
            if (cellUsageRecords != null) {
                JSONArray jsonArray = new JSONArray();
                // Cells whose own JSON comes out null are dropped. "cellusg" is written only when
                // at least one cell remains, so an empty or all-null list leaves the key out.
                for (CellUsageRecord usageRecord : cellUsageRecords) {
                    JSONObject cellObj = usageRecord.getJSONObject();
                    if (cellObj != null) {
                        jsonArray.put(cellObj);
                    }
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    js.put("cellusg", jsonArray);
                }
            }
        } catch (JSONException e) {
            // On failure the error is logged and the partly filled object is still returned.
            ActivationLog.error("OM.UsageRecord", e.getMessage());
        }
        return js;
    }

    public static class UsageRecordBuilder extends RecordBuilder {
        private List<CellUsageRecord> cellUsageRecords;
        private TrafficRecord wifiUsageRecord;

        public UsageRecordBuilder() {
            super();
            cellUsageRecords = new ArrayList<CellUsageRecord>();
        }

        /**
         * Appends rather than replaces: two calls with lists of 2 and 3 records leave 5. A null
         * argument makes addAll throw NullPointerException.
         */
        public UsageRecordBuilder setCellUsageRecord(List<CellUsageRecord> cellUsageRecords) {
            this.cellUsageRecords.addAll(cellUsageRecords);
            return this;
        }

        public UsageRecordBuilder setWifiUsageRecord(TrafficRecord wifiUsageRecord) {
            this.wifiUsageRecord = wifiUsageRecord;
            return this;
        }

        public UsageRecord build() {

            return new UsageRecord(this);
        }
    }
}
