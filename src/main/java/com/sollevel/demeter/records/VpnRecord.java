/*
 * Describes one VPN connection attempt and converts it to and from JSON. It holds host, names,
 * source, success flag, failure reason, duration, byte counts, and start and end times. fromJson
 * has three forms: the string form parses into a JSONObject, the array form converts element by
 * element, and the object form fills VpnRecordBuilder, whose build() copies the values into the
 * private constructor. Zero numbers and an empty failure reason count as absent on both sides:
 * fromJson does not set them and getJSONObject does not write them.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnRecord extends Record {
    
    private String signalSource;
    private String hostName;
    private String tunnelName;
    private String connectionSource;
    private int    connectionSuccess;
    private String failureReason;
    private double   duration;
    private double   bytesRx;
    private double   bytesTx;
    
    
    private VpnRecord(VpnRecordBuilder builder) {
        super (builder);
        signalSource      = builder.tunnelName;
        hostName          = builder.hostName;
        tunnelName        = builder.provider;
        connectionSource  = builder.connectionSource;
        connectionSuccess = builder.connectionSuccess;
        failureReason     = builder.failureReason;
        duration          = builder.duration;
        bytesRx           = builder.bytesRx;
        bytesTx           = builder.bytesTx;
    }
    
    /**
     * Returns null, after logging the parse error, when the string is not valid JSON.
     */
    public static VpnRecord fromJson(String vpnStr) {
        VpnRecord vpnRecord  = null;
        try {
            JSONObject js = new JSONObject(vpnStr);
            vpnRecord = fromJson(js);        
        }catch (JSONException e) {
            ActivationLog.error("OM.VpnRecord", e.getMessage());
        }
        return vpnRecord;
    }
    
    public static VpnRecord fromJson(JSONObject js) {
        double dTemp = 0;
        VpnRecordBuilder builder = (VpnRecordBuilder) RecordFactory.createBuilder(RecordFactory.VPN);
        builder.setHostName(js.optString("h"));
        builder.setTunnelName(js.optString("n"));
        builder.setConnectionSource(js.optString("cs"));
        builder.setProvider(js.optString("pv"));
        String strValue = js.optString("fr");
        if (!StringUtils.isNullOrEmpty(strValue)) {
            builder.setFailureReason(strValue);
        }
        // getDouble throws for a missing or non-numeric key, and the empty catch leaves dTemp at 0
        // so the field is treated as absent. A stored value of 0 is likewise not set, so the
        // builder keeps its own 0.
        try {
            dTemp = js.getDouble("dr");
        }catch (JSONException e) {
        }
        if (dTemp != 0) {
            builder.setDuration(dTemp);
        }
        
        // Reset before each read so a failed read cannot carry over the previous key's number.
        dTemp = 0;
        try {
            dTemp = js.getDouble("rxb");
        }catch (JSONException e) {
        }
        if (dTemp != 0) {
            builder.setBytesRx(dTemp);
        }
        
        dTemp = 0;
        try {
            dTemp = js.getDouble("txb");
        }catch (JSONException e) {
        }
        if (dTemp != 0) {
            builder.setBytesTx(dTemp);
        }
        // Only "vs" equal to 1 counts as success. A missing key reads 0, and a value such as 2
        // also gives failure, stored as 0.
        builder.setConnectionSuccess((js.optInt("vs") == 1) ? true : false);
        // Start and end times read 0 when missing, through optLong.
        builder.addStartTimeStamp(js.optLong("st"));
        builder.addEndTimeStamp(js.optLong("et"));        
        return builder.build();
    }
    
    /**
     * Returns null, not an empty list, for a null or empty array. Otherwise it returns one record
     * per element, in array order.
     */
    public static List<VpnRecord> fromJson(JSONArray jsArray) {
        List<VpnRecord> records = null;
        if (jsArray != null && jsArray.length() > 0) {
            records = new ArrayList<VpnRecord>();
            for (int i=0; i< jsArray.length(); i++) {
                records.add(VpnRecord.fromJson(jsArray.optJSONObject(i)));
            }
        }
        return records;
    }

    @Override
    public JSONObject getJSONObject() {
       JSONObject js = new JSONObject();
       
       try {
           js.put("n", signalSource);
           js.put("h", hostName);
           js.put("cs", connectionSource);
           js.put("pv", tunnelName); 
           // Success is written as the int 1 or 0, the same value fromJson compares against.
           js.put("vs", connectionSuccess);
           if (!StringUtils.isNullOrEmpty(failureReason)) {
               js.put("fr", failureReason);
           }
           // dr, rxb and txb are written only when non-zero. For example, bytesRx of 0 leaves out
           // "rxb", and fromJson then reads it back as 0.
           if (duration !=0) {
               js.put("dr", duration);
           }
           if (bytesRx !=0) {
               js.put("rxb", bytesRx);
           }
           if (bytesTx !=0) {
               js.put("txb", bytesTx);
           }
           // The start and end times are always written, unlike the optional numbers above.
           js.put("st", startTimeStamp);
           js.put("et", endTimeStamp);
      }catch (JSONException e) {
          ActivationLog.error("OM.VpnRecord", e.getMessage());
      }
      return js;
    }

    public static class VpnRecordBuilder extends RecordBuilder {
        private String hostName;
        private String tunnelName;
        private int    connectionSuccess;
        private String provider;
        private String connectionSource;
        /**
         * Starts as "", so a record built without a failure reason gets an empty string, which
         * getJSONObject omits.
         */
        private String failureReason = "";
        public double   duration = 0;
        private double   bytesRx = 0;
        private double   bytesTx = 0;
        
        public VpnRecordBuilder() {
        }

        public VpnRecordBuilder setTunnelName(String str_tunnelName) {
            tunnelName = str_tunnelName;
            return this;
        }
        
        public VpnRecordBuilder setConnectionSuccess(boolean success) {
            connectionSuccess = (success)? 1 : 0;
            return this;
        }
        
        public VpnRecordBuilder setHostName(String str_hostName) {
            hostName = str_hostName;
            return this;
        }
        
        public VpnRecordBuilder setProvider(String str_providerId) {
            provider = str_providerId;
            return this;
        }
        
        public VpnRecordBuilder setConnectionSource(String str_connectionSource) {
            connectionSource = str_connectionSource;
            return this;
        }
        
        public VpnRecordBuilder setFailureReason(String str_failureReason) {
            failureReason = str_failureReason;
            return this;
        }
        
        public VpnRecordBuilder setDuration(double lDuration) {
            duration = lDuration;
            return this;
        }
        
        public VpnRecordBuilder setBytesTx(double bytes) {
            bytesTx = bytes;
            return this;
        }
        
        public VpnRecordBuilder setBytesRx(double bytes) {
            bytesRx = bytes;
            return this;
        }
        
        public VpnRecord build() {
            return new VpnRecord(this);
        }   
    }
}
