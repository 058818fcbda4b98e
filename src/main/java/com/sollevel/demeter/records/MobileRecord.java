/*
 * Describes the mobile network state and converts it to and from JSON: a roaming value, a numeric
 * carrier number, a radio technology string, and lists of GSM, LTE, WCDMA and CDMA cell records.
 * fromJson builds each list from the matching JSON array by calling that record type's fromJson on
 * each element, then hands the lists to a MobileRecordBuilder from RecordFactory. getJSONObject
 * does the reverse by calling getJSONObject on every element. "rm" and "mcn" are always written,
 * and "rt" is written unless null. A cell array is written only when it holds at least one record.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class MobileRecord extends Record
{

    private int roamingValue;

    /**
     * Stored as a long, so leading zeros in the source string are lost: "0123" is parsed to 123
     * and written as 123.
     */
    private long mobileCarrierNumber;
    
    private String radioTechnology;
    
    private List<GsmRecord> gsmRecords;

    private List<LteRecord> lteRecords;
    
    private List<WcdmaRecord> wcdmaRecords;
    
    private List<CDMARecord> cdmaRecords;

    public MobileRecord(MobileRecordBuilder builder)
    {
        super(builder);
        roamingValue = builder.roamingValue;
        mobileCarrierNumber = builder.mobileCarrierNumber;
        radioTechnology= builder.radioTechnology;
        
        gsmRecords = builder.gsmRecords;
        lteRecords = builder.lteRecords;
        wcdmaRecords = builder.wcdmaRecords;
        cdmaRecords = builder.cdmaRecords;
    }
    
    public static MobileRecord fromJson(JSONObject obj)
    {
        if (obj != null)
        {
            MobileRecordBuilder builder = (MobileRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.MOBILE);
            // A missing or non-numeric "rm" is read as 0.
            builder.addRoamingValue(obj.optInt("rm"));
            // getJSONObject writes "mcn" as a number, and optString turns that number back into
            // its digits, which addMobileCarrierNumber parses again. An absent key gives "", which
            // leaves the number at 0.
            builder.addMobileCarrierNumber(obj.optString("mcn"));
            builder.addRadioTechnology(obj.optString("rt"));
            // Fresh lists are always passed to the builder, so a record from fromJson holds empty
            // lists rather than null ones.
            List<GsmRecord> gsmRecords = new ArrayList<GsmRecord>();
            List<LteRecord> lteRecords = new ArrayList<LteRecord>();
            List<WcdmaRecord> wcdmaRecords = new ArrayList<WcdmaRecord>();
            List<CDMARecord> cdmaRecords = new ArrayList<CDMARecord>();
          
            JSONArray array = obj.optJSONArray("gsm");
            // A missing array leaves its list empty. Elements that are not JSON objects come back
            // null from optJSONObject and are skipped, so only objects are parsed.
            if(array != null)
            {
                JSONObject gsmObj;
                for(int i=0;i<array.length();i++)
                {
                    gsmObj = array.optJSONObject(i);
                    if(gsmObj != null)
                        gsmRecords.add(GsmRecord.fromJson(gsmObj));
                }
            }
            // Entries under "lte" are parsed as LteRecord. Entries under "gsm" use GsmRecord.
            array = obj.optJSONArray("lte");
            if(array != null)
            {
                JSONObject gsmObj;
                for(int i=0;i<array.length();i++)
                {
                    gsmObj = array.optJSONObject(i);
                    if(gsmObj != null)
                        lteRecords.add(LteRecord.fromJson(gsmObj));
                }
            }
            array = obj.optJSONArray("wcdma");
            if(array != null)
            {
                JSONObject wcdmaObj;
                for(int i=0;i<array.length();i++)
                {
                    wcdmaObj = array.optJSONObject(i);
                    if(wcdmaObj != null)
                        wcdmaRecords.add(WcdmaRecord.fromJson(wcdmaObj));
                }
            }
            array = obj.optJSONArray("cdma");
            if(array != null)
            {
                JSONObject cdmaObj;
                for(int i=0;i<array.length();i++)
                {
                    cdmaObj = array.optJSONObject(i);
                    if(cdmaObj != null)
                        cdmaRecords.add(CDMARecord.fromJson(cdmaObj));
                }
            }
            builder.addGsmRecords(gsmRecords);
            builder.addLteRecords(lteRecords);
            builder.addWcdmaRecords(wcdmaRecords);
            builder.addCdmaRecords(cdmaRecords);
            return builder.build();
        }
        return null;
    }
    
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("rm", roamingValue);
            obj.put("mcn", mobileCarrierNumber);
            // A null radioTechnology makes put drop "rt". After fromJson it is "" for a missing
            // key, so a round trip writes "rt":"" instead.
            obj.put("rt", radioTechnology);
            
            JSONArray gsmArray = new JSONArray();
            JSONArray lteArray = new JSONArray();
            JSONArray wcdmaArray = new JSONArray();
            JSONArray cdmaArray = new JSONArray();
            
            // Null and empty lists both leave the array empty, and the checks below then omit the
            // key. Example: two GSM records and no LTE records give a two-element "gsm" array and
            // no "lte" key.
            if(this.gsmRecords != null && this.gsmRecords.size() > 0)
            {
                for (int i = 0; i < this.gsmRecords.size(); i++)
                {
                    gsmArray.put(this.gsmRecords.get(i).getJSONObject());
                }
            }
            if(this.lteRecords != null && this.lteRecords.size() > 0)
            {
                for (int i = 0; i < this.lteRecords.size(); i++)
                {
                    lteArray.put(this.lteRecords.get(i).getJSONObject());
                }
            }
            if(this.wcdmaRecords != null && this.wcdmaRecords.size() > 0)
            {
                for (int i = 0; i < this.wcdmaRecords.size(); i++)
                {
                    wcdmaArray.put(this.wcdmaRecords.get(i).getJSONObject());
                }
            }
            if(this.cdmaRecords != null && this.cdmaRecords.size() > 0)
            {
                for (int i = 0; i < this.cdmaRecords.size(); i++)
                {
                    cdmaArray.put(this.cdmaRecords.get(i).getJSONObject());
                }
            }
            
            if(gsmArray.length() > 0)
                obj.put("gsm", gsmArray);
            if(lteArray.length() > 0)
                obj.put("lte", lteArray);
            if(wcdmaArray.length() > 0)
                obj.put("wcdma", wcdmaArray);
            if(cdmaArray.length() > 0)
                obj.put("cdma", cdmaArray);
            
        }
        catch (JSONException e)
        {
            Logger.error("OM.MobileRecord", "JSONException:", e.getMessage());
        }
        return obj;
    }

    public static class MobileRecordBuilder extends RecordBuilder
    {
     
        private int roamingValue;

        private long mobileCarrierNumber;
        
        private String radioTechnology;
        
        /**
         * The lists are held by reference; the built record keeps the very list objects the
         * builder was given.
         */
        private List<GsmRecord> gsmRecords;

        private List<LteRecord> lteRecords;
        
        private List<WcdmaRecord> wcdmaRecords;
        
        private List<CDMARecord> cdmaRecords;
        
        public MobileRecordBuilder addCdmaRecords(List<CDMARecord> cdmaRecords)
        {
            this.cdmaRecords = cdmaRecords;
            return this;
        }
        public MobileRecordBuilder addGsmRecords(List<GsmRecord> gsmRecords)
        {
            this.gsmRecords = gsmRecords;
            return this;
        }
        
        public MobileRecordBuilder addLteRecords(List<LteRecord> lteRecords)
        {
            this.lteRecords = lteRecords;
            return this;
        }
        
        /**
         * Parses the string as a decimal long; for example, "310260" sets 310260. Null or empty
         * input is ignored. Text such as "31026A", or a number beyond the long range, throws
         * NumberFormatException, which is logged. In each of these cases the field keeps its
         * previous value, which is 0 unless it was set earlier.
         */
        public MobileRecordBuilder addMobileCarrierNumber(String mobileCarrierNumber)
        {
            if (!StringUtils.isNullOrEmpty(mobileCarrierNumber))
            {
                try
                {
                    this.mobileCarrierNumber = Long.parseLong(mobileCarrierNumber);
                }
                catch (NumberFormatException e)
                {
                    // The raw value is logged, and building continues without a carrier number
                    // instead of failing.
                    Logger.error("OM.MobileRecord", "incorrect mcn: ", mobileCarrierNumber);
                }
            }
            return this;
        }
        
        public MobileRecordBuilder addRadioTechnology(String radioTechnology)
        {
            this.radioTechnology = radioTechnology;
            return this;
        }
        
        public MobileRecordBuilder addRoamingValue(int roamingValue)
        {
            this.roamingValue = roamingValue;
            return this;
        }
        
        public MobileRecordBuilder addWcdmaRecords(List<WcdmaRecord> wcdmaRecords)
        {
            this.wcdmaRecords = wcdmaRecords;
            return this;
        }

        public MobileRecord build()
        {
            return new MobileRecord(this);
        }

    }

}
