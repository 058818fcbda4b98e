/*
 * Assembles an inactive-period report from a device record plus optional lists of scan, speed,
 * cell usage and VPN records and an optional rating, and turns it into one JSON object. Callers
 * fill an InActiveRecord.Builder through its add methods and call build, the only way to reach the
 * private constructor, which copies each builder reference into the record. getJSONObject then
 * asks each nested record for its own JSON and places it under short keys: "dv", "scans", "ra",
 * "spds", "usg" holding "cellusg", and "vpns". The device record has to be set before serializing,
 * because it is dereferenced without a null check.
 */
package com.sollevel.demeter.records;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

/**
 * InActive Record.
 * 
 *  It consists of the device record, scan records, rating,
 *  speed records, usage records and VPN records.
 */


    public class InActiveRecord extends Record {

        /**
         * Every list field starts as null, so a section whose add method is never called is left
         * out of the JSON, and for scans an error is also logged.
         */
        public static class Builder extends RecordBuilder {
            public Builder(){}

            private DeviceRecord deviceRecord;

            /**
             * The builder's rating defaults to -1, matching the record's default, so
             * "ra" is written only when addRating is called with another value.
             */
            private int rating = -1;

            /**
             * Stores the caller's list itself rather than a copy, so entries added to that list
             * after build still appear when getJSONObject runs; the other list setters here work
             * the same way.
             */
            public Builder addScanRecords(List<ScanRecord> scanRecords){
                this.scanRecords = scanRecords;
                return this;
            }
            public Builder addVpnRecords(List<VpnRecord> vpnRecords){
                this.vpnRecords = vpnRecords;
                return this;
            }
            public Builder addDeviceRecord(DeviceRecord deviceRecord){
                this.deviceRecord = deviceRecord;
                return this;
            }
            public Builder addRating(int rating){
                this.rating = rating;
                return this;
            }
            
            public Builder addSpeedRecords(List<SpeedRecord>speedRecords){
                this.speedRecords = speedRecords;
                return this;
            }
            public Builder addUsageRecords(List<CellUsageRecord> usageRecords){
                this.usageRecords = usageRecords;
                return this;
            }

            private List<ScanRecord> scanRecords;
            private List<CellUsageRecord> usageRecords;
            private List<VpnRecord> vpnRecords;
            private List<SpeedRecord>  speedRecords;

            public InActiveRecord build() {
                return new InActiveRecord(this);
            }
        }

        // InActive attributes
        private List<ScanRecord> scanRecords;
        private DeviceRecord deviceRecord;
        /**
         * This -1 initializer is always overwritten by the builder's rating in the constructor, so
         * the builder's default is what decides whether "ra" appears.
         */
        private int rating = -1 ;
        private List<CellUsageRecord> usageRecords;
        private List<VpnRecord> vpnRecords;
        private List<SpeedRecord> speedRecords;

        private InActiveRecord(Builder builder) {
            super(builder);
            this.scanRecords = builder.scanRecords;
            this.deviceRecord = builder.deviceRecord;
            this.usageRecords = builder.usageRecords;
            this.vpnRecords = builder.vpnRecords;
            this.speedRecords = builder.speedRecords;
            this.rating = builder.rating;
        }
        /**
         * Overriding the method of Record class and produce the JSON object for InActive record
         */
        @Override
        public JSONObject getJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
            	
            	/********************************************************************************
                 * Device Record is the "dv" section and it is required
                 ********************************************************************************/
                jsonObject.put("dv", deviceRecord.getJSONObject());
                /********************************************************************************
                 * Scan Record is organized as JSONArray, "scans" section
                 *******************************************************************************/
                if (this.scanRecords != null) {
	                // Scans are written even when the list is empty, giving "scans":[], unlike
	                // speed and usage records, whose keys are dropped when nothing is collected.
	                JSONArray jsonArray = new JSONArray();  	
	    			for (int i=0; i < this.scanRecords.size(); i++) {
	    				jsonArray.put(this.scanRecords.get(i).getJSONObject());
	    			}    	
	    			jsonObject.put("scans", jsonArray);
                }
                else{
                	// A null scan list is not fatal: it is only logged, and the "scans" key is
                	// left out while the other sections are still written.
                	Logger.error("OM.InActiveRecord", "scan records null");
                }
                
                /********************************************************************************
                 * Rating is the "ra"
                 *******************************************************************************/
                if(rating != -1){
                    // For example, addRating(4) yields "ra":4, while addRating(-1) gives the same
                    // output as never calling addRating.
                    jsonObject.put("ra", this.rating);
                }
                
                /********************************************************************************
                 * Speed Records is organized as JSONArray and it is "spds" section
                 *******************************************************************************/
                if(this.speedRecords !=null) {
                    JSONArray jsonArray = new JSONArray();
                      
                    for(int i=0; i<this.speedRecords.size(); i++ ){
                        jsonArray.put(this.speedRecords.get(i).getJSONObject());
                    }
                    
                    // Speed records are added without filtering, so this array is empty only when
                    // the list itself is empty, and then "spds" is omitted.
                    if (jsonArray.length() > 0) {
                        jsonObject.put("spds", jsonArray);
                    }
                }
                
                /********************************************************************************
                 * Usage Records is organized as JSONArray and it is "usg.cellusg" section
                 *******************************************************************************/
                if(this.usageRecords!=null){
                    JSONArray jsonArray=new JSONArray();
                    for(CellUsageRecord cellUsageRecord:this.usageRecords){
                        JSONObject cellUsageJson = cellUsageRecord.getJSONObject();
                        // Only non-null entries are counted, so a list whose records all return
                        // null JSON leaves out "usg" entirely.
                        if(cellUsageJson!=null){
                            // skip records that produced no JSON
                            jsonArray.put(cellUsageJson);
                        }
                    }
                    
                    if(jsonArray.length()>0){
                        // The cell usage array is nested one level deeper than in the heartbeat
                        // format, producing {"usg":{"cellusg":[...]}}.
                        JSONObject usgJson =new JSONObject();
                        usgJson.put("cellusg", jsonArray);
                        jsonObject.put("usg", usgJson);
                    }
                }

                /**
                 * VPN Records "vpns" section
                 */
                if (vpnRecords != null && vpnRecords.size() > 0) {
	                // The size check above means at least one entry goes in, so "vpns" is never
	                // written as an empty array.
	                JSONArray jsonArray = new JSONArray();
	                for (int i=0; i<this.vpnRecords.size(); i++) {
	                	jsonArray.put(this.vpnRecords.get(i).getJSONObject());
	                }
	                jsonObject.put("vpns", jsonArray);
                }
                
            } catch (JSONException je) {
                // On a JSONException the keys already put stay in the returned object, so callers
                // receive a partial record instead of an exception.
                Logger.error("OM.InActiveRecord", "JSONException:", je.getMessage());
            }
            return jsonObject;
        }
    }
