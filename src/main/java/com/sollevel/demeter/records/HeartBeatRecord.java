package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

/**
     * Heartbeat record
     */

    public class HeartBeatRecord extends Record {
        /**
         * Builder for the heartbeat; nested records are optional and written only when set.
         */
        public static class Builder extends RecordBuilder {
            /**
             * HeartBeat Constructors
             */
            public Builder(){
                // The list starts empty so addCellUsageRecord can append without a null check.
                cellUsageRecords = new ArrayList<CellUsageRecord>();
            }

            private DeviceRecord deviceRecord;
            private MobileRecord mobileRecord;
            private GeoRecord geoRecord;
            private int batteryLevel;
            private int plugIn;
            private List<CellUsageRecord> cellUsageRecords;

            /**
             * This method adds the DeviceRecord in Heartbeat record
             * @param deviceRecord the device record
             * @return returns the Heartbeat record builder
             */
            public Builder addDeviceRecord(DeviceRecord deviceRecord) {
                this.deviceRecord = deviceRecord;
                return this;
            }

            /**
             * This method adds the mobile record to Heartbeat Record
             * @param mobileRecord the mobile record
             * @return returns the Heartbeat Record Builder
             */
            public Builder addMobileRecord(MobileRecord mobileRecord) {
                this.mobileRecord = mobileRecord;
                return this;
            }

            /**
             * This method adds the geolocation record to Heartbeat record
             * @param geoRecord the geolocation record
             * @return returns the Heartbeat Record Builder
             */
            public Builder addGeoRecord(GeoRecord geoRecord) {
                this.geoRecord = geoRecord;
                return this;
            }

            public Builder addBatteryLevel(int batteryLevel){
                this.batteryLevel=batteryLevel;
                return this;
            }

            /**
             * Stored as 1 or 0 because the JSON "pi" field is numeric.
             */
            public Builder addPlugIn(boolean plugIn){
                this.plugIn=plugIn ? 1 : 0;
                return this;
            }

            /**
             * Appends to the existing list, so repeated calls accumulate records; passing null
             * throws NullPointerException.
             */
            public Builder addCellUsageRecord(List<CellUsageRecord> cellUsageRecords){
                this.cellUsageRecords.addAll(cellUsageRecords);
                return this;
            }

            /**
             * Function to build the Heartbeat record
             * @return returns the Heartbeat Record
             */
            public HeartBeatRecord build() {
                return new HeartBeatRecord(this);
            }
        }

        /**
         * This constructor of HeartbeatRecord would accept only Builder object
         * @param builder the builder object
         */
        public HeartBeatRecord(Builder builder) {
            super(builder);
            this.deviceRecord = builder.deviceRecord;
            this.mobileRecord = builder.mobileRecord;
            this.geoRecord = builder.geoRecord;
            this.batteryLevel=builder.batteryLevel;
            this.plugIn=builder.plugIn;
            // The builder's list instance is shared, not copied, so later addCellUsageRecord calls
            // on the same builder also change this record.
            this.cellUsageRecords=builder.cellUsageRecords;
        }

        // HeartBeat attributes
        private DeviceRecord deviceRecord;
        private MobileRecord mobileRecord;
        private GeoRecord geoRecord;
        private int batteryLevel;
        private int plugIn;
        private static String logTag9 = "HeartBeatRecord";

        private List<CellUsageRecord> cellUsageRecords;

        /**
         * Overriding the method of Record class and produce the JSON object for Heartbeat record
         */
        @Override
        public JSONObject getJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {

                // "t" is always written; nested sections below appear only when their record is
                // non-null.
                jsonObject.put("t", timeStamp);

                if (deviceRecord != null) {
                    jsonObject.put("dv", deviceRecord.getJSONObject());
                }
                if(this.geoRecord != null)
                    jsonObject.put("gp", this.geoRecord.getJSONObject());
                if(this.mobileRecord != null)
                    jsonObject.put("mb", this.mobileRecord.getJSONObject());

                // Battery level and plug-in state are always written, as 0 when never set.
                jsonObject.put("bl", this.batteryLevel);
                jsonObject.put("pi", this.plugIn);

                if(this.cellUsageRecords!=null){
                    JSONArray jsonArray=new JSONArray();
                    for(CellUsageRecord cellUsageRecord:this.cellUsageRecords){
                        JSONObject cellUsageJson = cellUsageRecord.getJSONObject();
                        if(cellUsageJson!=null){
                            // skip records that produced no JSON
                            jsonArray.put(cellUsageJson);
                        }
                    }
                    // "cellusg" is left out entirely when no record produced JSON, instead of
                    // being an empty array.
                    if(jsonArray.length()>0){
                        jsonObject.put("cellusg",jsonArray);
                    }

                }

            } catch (JSONException e) {
                // On a JSONException the error is logged and the partly built object is returned.
                Logger.error(logTag9, "Exception:", e.getMessage());
            }
            return jsonObject;
        }
    }
