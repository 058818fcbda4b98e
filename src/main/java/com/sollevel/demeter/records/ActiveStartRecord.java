/*
 * Captures the state at the start of a connection and serializes it with short JSON keys: active
 * network, device and scan records, a base session id, connection and decision sources, an auth
 * type, a list of KronosResponseRecord and a signal strength. ActiveStartRecordBuilder starts the
 * integer fields at sentinel values (-1, or -130 for signal strength). getJSONObject omits a field
 * while it still holds its sentinel, so only values that were set reach the JSON. The timestamp
 * "t", "bsid" and "cs" are written on every call. ActiveRecord embeds this object under its
 * "start" key.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class ActiveStartRecord extends Record
{

    private static String         logTag3      = "ActiveStartRecord";

    private ScanRecord            scanRecord;
    private DeviceRecord          deviceRecord;
    private NetworkRecord         activeNetworkRecord;
    private String                baseSessionId;
    private String                connectionSource;
    /**
     * This initializer is overwritten in the constructor by the builder's value, which also starts
     * at -1.
     */
    private int                   decisionSource   = -1;
    private String                authType;
    private List<KronosResponseRecord> kronosResponses;
    private int                   wifiConnectReason;
    private int                   signalStrength;
    
    public ActiveStartRecord(ActiveStartRecordBuilder builder)
    {
        super(builder);
        activeNetworkRecord = builder.activeNetworkRecord;
        deviceRecord = builder.deviceRecord;
        scanRecord = builder.scanRecord;
        baseSessionId = builder.baseSessionId;
        connectionSource = builder.connectionSource;
        authType = builder.authType;
        kronosResponses = builder.kronosResponses;
        decisionSource = builder.decisionSource;
        wifiConnectReason = builder.wifiConnectReason;
        signalStrength = builder.signalStrength;
    }
    
    // convert object to JSON; optional fields are added only when set
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("t", timeStamp);
            if (activeNetworkRecord != null)
                obj.put("net", activeNetworkRecord.getJSONObject());
            // "bsid" and "cs" are passed through null2Empty and written on every call, rather than
            // being skipped like the optional keys.
            obj.put("bsid", StringUtils.null2Empty(baseSessionId));

            if(this.scanRecord != null)
            {
                obj.put("scan", scanRecord.getJSONObject());
            }
            if (deviceRecord != null)
                obj.put("dv", deviceRecord.getJSONObject());

            obj.put("cs", StringUtils.null2Empty(connectionSource));
             
            // Example: addDecisionSource(2) gives "ds":2; without that call the value stays -1 and
            // "ds" is omitted.
            if(decisionSource != -1)
                obj.put("ds", decisionSource);

            if(wifiConnectReason != -1)
                obj.put("cr", wifiConnectReason);
           
            if (!StringUtils.isNullOrEmpty(authType))
                obj.put("auth", authType);
            
            // Because -130 is the builder's default, a real reading of exactly -130 cannot be told
            // apart from "not set" and is also left out.
            if(signalStrength != -130) //DEFAULT SIGNAL STRENGTH
                obj.put("ss", signalStrength);
            
            // The builder starts with an empty list, so "kr" appears only once
            // addKronosResponseList supplies at least one response. Entries are serialized in list
            // order.
            if(this.kronosResponses.size() > 0)
            {
                Iterator<KronosResponseRecord> it = this.kronosResponses.iterator();
                JSONArray array = new JSONArray();
                while(it.hasNext())
                    array.put(it.next().getJSONObject());
                obj.put("kr", array);
            }
            

        }
        catch (JSONException e)
        {
            Logger.error(logTag3, "Exception:", e.getMessage());
        }
        return obj;
    }

    public static class ActiveStartRecordBuilder extends RecordBuilder
    {

        private ScanRecord            scanRecord;

        private DeviceRecord          deviceRecord;

        private NetworkRecord         activeNetworkRecord;

        private String                baseSessionId;

        private String                connectionSource;
        
        private int                   decisionSource   = -1;
        
        private String                authType;
        /**
         * A list passed to addKronosResponseList replaces this default outright rather than being
         * merged into it.
         */
        private List<KronosResponseRecord> kronosResponses = new ArrayList<KronosResponseRecord>();
        private int                   wifiConnectReason = -1;
        /**
         * This value must match the -130 check in getJSONObject; changing one without the other
         * makes unset readings appear as "ss".
         */
        private int                   signalStrength = -130;

        public ActiveStartRecordBuilder addActiveNetworkRecord(NetworkRecord networkRecord)
        {
            this.activeNetworkRecord = networkRecord;
            return this;
        }
        public ActiveStartRecordBuilder addAuthType(String authType)
        {
           this.authType = authType;
            return this;
        }

        public ActiveStartRecordBuilder addBaseSessionId(String baseSessionId)
        {
            this.baseSessionId = baseSessionId;
            return this;
        }

        public ActiveStartRecordBuilder addConnectionSource(String val)
        {
            this.connectionSource = val;
            return this;
        }
        
        public ActiveStartRecordBuilder addDecisionSource(int source)
        {
            this.decisionSource = source;
            return this;
        }

        public ActiveStartRecordBuilder addDeviceRecord(DeviceRecord deviceRecord)
        {
            this.deviceRecord = deviceRecord;
            return this;
        }

        public ActiveStartRecordBuilder addKronosResponseList(List<KronosResponseRecord> responses)
        {
            this.kronosResponses = responses;
            return this;
        }
        
        public ActiveStartRecordBuilder addScanRecord(ScanRecord record)
        {
            this.scanRecord = record;
            return this;
        }
        
        public ActiveStartRecordBuilder addSignalStrength(int signalStrength)
        {
            this.signalStrength = signalStrength;
            return this;
        }

        public ActiveStartRecordBuilder addWiFiConnectReason(int val) {
            this.wifiConnectReason = val;
            return this;
        }

        /**
         * Builds the ActiveStartRecord.
         * 
         * @return ActiveStartRecord
         */
        public ActiveStartRecord build()
        {
            return new ActiveStartRecord(this);
        }
    }
}
