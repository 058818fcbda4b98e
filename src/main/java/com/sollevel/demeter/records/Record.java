package com.sollevel.demeter.records;

import android.util.Base64;

import com.sollevel.util.Logger;
import com.sollevel.util.ZipUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * abstract class to be extended by all activity log records.
 */
public abstract class Record
{
    private static String logTag = "OM.Record";

    /**
     * Set from the builder only in the constructor, so a record's time fields are fixed once it is
     * built.
     */
    protected long timeStamp;
    protected long startTimeStamp;
    protected long endTimeStamp;

    /**
     * The builder of Record items.
     */
    public static abstract class RecordBuilder
    {
        /**
         * All three default to 0, and subclasses write them to JSON as they are, so an unset stamp
         * is sent as 0 rather than left out.
         */
        private long timeStamp = 0;
        private long startTimeStamp = 0;
        private long endTimeStamp = 0;

        /**
         * Add a end time stamp.
         *
         * @param endTimeStamp a end time stamp.
         * @return    linked {@code RecordBuilder}.
         */
        public RecordBuilder addEndTimeStamp(long endTimeStamp)
        {
            this.endTimeStamp = endTimeStamp;
            return this;
        }

        /**
         * Add a start time stamp.
         *
         * @param startTimeStamp a start time stamp.
         * @return    linked {@code RecordBuilder}.
         */
        public RecordBuilder addStartTimeStamp(long startTimeStamp)
        {
            this.startTimeStamp = startTimeStamp;
            return this;
        }

        /**
         * Add a time stamp.
         *
         * @param timeStamp a time stamp.
         * @return    linked {@code RecordBuilder}.
         */
        public RecordBuilder addTimeStamp(long timeStamp)
        {
            this.timeStamp = timeStamp;
            return this;
        }
    }

    /**
     * Constructor.
     *
     * @param builder builder.
     */
    public Record(RecordBuilder builder)
    {
        timeStamp = builder.timeStamp;
        startTimeStamp = builder.startTimeStamp;
        endTimeStamp = builder.endTimeStamp;
    }

    /**
     * Encodes the current Record into a String.
     *
     * @param key the field name of the record.
     * @return    the string value of the subclass object after compression and encode.
     */
    public String toEncoded(String key)
    {
        // A null key and a subclass that returns no JSON both give an empty string, never null.
        if (key == null)
        {
            return "";
        } else
        {
            JSONObject obj = new JSONObject();

            JSONObject objRecord = getJSONObject();

            if (objRecord == null)
            {
                return "";
            }

            // If the put fails the error is only logged, and the outer object is still encoded
            // without the record under the key.
            try
            {
                obj.put(key, objRecord);
            } catch (JSONException e)
            {
                Logger.error(logTag, "JSONException:", e.getMessage());
            }

            Logger.verbose(logTag, obj);

            // The output is the JSON text wrapped as {key: record}, compressed, then
            // Base64-encoded on one line with no line breaks.
            return Base64.encodeToString(ZipUtil.compress(obj.toString()), Base64.NO_WRAP);
        }
    }

    /**
     * To be used by subclass objects. Returns a Json Object.
     *
     * @return     a Json Object.
     */
    abstract public JSONObject getJSONObject();
}
