/*
 * Serializes a request's start time, end time and response data as "st", "et" and "rd". The
 * constructor is protected and hands super a null builder, so instances can be created only within
 * this package or by subclasses.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

public class KronosResponseRecord extends Record
{   
    private String responseData;
    
    protected KronosResponseRecord()
    {
        super(null);
    }
    
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        // A null responseData makes org.json's put drop "rd", so the output then holds only the
        // two timestamps.
        try
        {
            // start time of the kronos request
            obj.put("st", startTimeStamp);
            
            // end time of the kronos request
            obj.put("et", endTimeStamp);
            
            // response data
            obj.put("rd", responseData);
        }
        catch(JSONException e)
        {
            Logger.error("OM.KronosResponseRecord", "JSONException:", e.getMessage());
        }
        return obj;
    }

    public static class KronosResponseRecordBuilder extends RecordBuilder
    {
        
    }
}
