/*
 * Holds a moving flag and a list of ActivityRecord entries with start and end timestamps, and
 * converts them to and from the JSON keys "t", "mv", "et" and "act". fromJson fills the builder
 * from those keys and parses each array element with ActivityRecord.fromJson. getJSONObject writes
 * the same keys back, so the two methods are round-trip counterparts.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.jsonlog.JsonLog;

public class ActivityRecognitionRecord extends Record
{

    private static String logTag4 = "ActivityRecognitionRecord";

    private boolean moving;

    private List<ActivityRecord> records;

    public ActivityRecognitionRecord(ActivityRecognitionRecordBuilder builder)
    {
        super(builder);
        moving = builder.moving;
        this.records = builder.records;
    }

    public static ActivityRecognitionRecord fromJson(JSONObject obj)
    {
        if (obj != null)
        {
            ActivityRecognitionRecordBuilder builder = new ActivityRecognitionRecordBuilder();
            JSONArray array = obj.optJSONArray("act");
            // An absent or empty "act" leaves the builder's list empty. addRecord drops any null
            // returned by ActivityRecord.fromJson, so the built list holds no null entries.
            if(array != null && array.length() > 0)
                for(int i = 0; i < array.length(); i++)
                    builder.addRecord(ActivityRecord.fromJson(array.optJSONObject(i)));
            // "mv" is written as 1 or 0. It is read as a number, and a boolean value is also
            // accepted.
            builder.addMoving(obj.optInt("mv") != 0 || obj.optBoolean("mv"));
            // Missing timestamps are read as 0 by optLong.
            builder.addEndTimeStamp(obj.optLong("et"));
            builder.addTimeStamp(obj.optLong("t"));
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

            obj.put("t", timeStamp);
            obj.put("mv", (moving ? 1 : 0));
            obj.put("et", endTimeStamp);
            JSONArray array = new JSONArray();
            for (int i = 0; i < records.size(); i++)
            {
                array.put(records.get(i).getJSONObject());
            }
            // "act" is written even when the list is empty, as an empty array, unlike the optional
            // arrays in ActiveRecord.
            obj.put("act", array);
        }
        catch (JSONException e)
        {
            JsonLog.ConnectionLog.error(logTag4, "JSONException:", e.getMessage());
        }
        return obj;
    }

    public static class ActivityRecognitionRecordBuilder extends RecordBuilder
    {

        private boolean moving;

        /**
         * Starts empty and is only appended to, so a record built through this builder never has a
         * null list.
         */
        private List<ActivityRecord> records = new ArrayList<ActivityRecord>();

        public ActivityRecognitionRecordBuilder addMoving(boolean moving)
        {
            this.moving = moving;
            return this;
        }

        public ActivityRecognitionRecordBuilder addRecord(ActivityRecord record)
        {
            if (record != null)
                this.records.add(record);
            return this;
        }

        public ActivityRecognitionRecord build()
        {
            return new ActivityRecognitionRecord(this);

        }

    }

}
