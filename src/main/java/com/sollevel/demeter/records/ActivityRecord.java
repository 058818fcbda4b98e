/*
 * Holds one detected-activity code and its confidence as two ints, and converts them to and from a
 * JSON object with the keys "da" and "cf". Records are made through the nested builder: its
 * setters chain, and build passes the builder to the constructor, which copies both ints plus the
 * base timestamps.
 */
package com.sollevel.demeter.records;

import com.sollevel.jsonlog.activation.ActivationLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a detected activity and its confidence.
 */
public class ActivityRecord extends Record
{
    private int detectedActivity;
    private int confidence;
    private static String logTag5 = "OM.ActivityRecord";

    /**
     * ActivityRecordBuilder.
     */
    public static class ActivityRecordBuilder extends Record.RecordBuilder
    {
        private int detectedActivity;
        private int confidence;

        public ActivityRecordBuilder addConfidence(int confidence)
        {
            this.confidence = confidence;
            return this;
        }

        public ActivityRecordBuilder addDetectedActivity(int detectedActivity)
        {
            this.detectedActivity = detectedActivity;
            return this;
        }

        public ActivityRecord build()
        {
            return new ActivityRecord(this);
        }
    }

    /**
     * Constructor.
     *
     * @param builder Builder.
     */
    public ActivityRecord(ActivityRecordBuilder builder)
    {
        super(builder);
        detectedActivity = builder.detectedActivity;
        confidence = builder.confidence;
    }

    /**
     * Returns null for a null object. optInt turns a missing or non-numeric key into 0, so
     * {"da":3} yields activity 3 and confidence 0. No timestamps are read, so they stay at the
     * builder's 0.
     */
    public static ActivityRecord fromJson(JSONObject object)
    {
        ActivityRecord builder = null;

        if (object != null)
        {
            ActivityRecordBuilder activityRecordBuilder = new ActivityRecordBuilder();
            activityRecordBuilder.addDetectedActivity(object.optInt("da"));
            activityRecordBuilder.addConfidence(object.optInt("cf"));
            builder = activityRecordBuilder.build();

        }
        return builder;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject object = new JSONObject();

        try
        {
            // Only the two ints are written, not the timestamps, and these are the same keys
            // fromJson reads back.
            object.put("da", detectedActivity);
            object.put("cf", confidence);

        } catch (JSONException e)
        {
            ActivationLog.error(logTag5, "JSONException:", e.getMessage());
        }

        return object;
    }
}
