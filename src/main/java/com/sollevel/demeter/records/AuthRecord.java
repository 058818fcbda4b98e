/*
 * Combines a whole authentication run into one nested JSON object. It holds optional association,
 * am-i-on and flight-info sub-records, the list of attempt records, and result, status code and
 * inherit-source ints with start and end times. The constructor is private, so
 * AuthRecordBuilder.build is the only way to create one. Four fields are public and mutable, so
 * callers may change them after build, and getJSONObject reads their current values each time it
 * runs.
 */
package com.sollevel.demeter.records;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

/**
 * AuthRecord.
 */
public class AuthRecord extends Record
{
    public AssociationRecord associationRecord;
    public AmIOnRecord amIOnRecord;
    /**
     * Because this field is public, the status code can be overwritten after build, and the new
     * value is what "sc" carries.
     */
    public int sqmStatusCode;

    private List<AuthAttemptRecord> authAttempts;

    private FlightInfoRecord flightInfoRecord;
    private int result;
    public int inheritSource;

    /**
     * AuthRecordBuilder build.
     */
    public static class AuthRecordBuilder extends Record.RecordBuilder
    {
        private AssociationRecord associationRecord;
        private AmIOnRecord amIOnRecord;
        /**
         * Left null unless addAuthAttemptsRecord is called, but getJSONObject needs a non-null
         * list.
         */
        private List<AuthAttemptRecord> authAttempts;
        private FlightInfoRecord flightInfoRecord;

        private int result;
        private int sqmStatusCode;
        private int inheritSource;

        /**
         * Add am-i-on record.
         *
         * @param amIOnRecord am-i-on record
         * @return    linked {@code AuthRecordBuilder}.
         */
        public AuthRecordBuilder addAmIOnRecord(AmIOnRecord amIOnRecord)
        {
            this.amIOnRecord = amIOnRecord;
            return this;
        }

        /**
         * Add association record.
         *
         * @param associationRecord association record.
         * @return    linked {@code AuthRecordBuilder}.
         */
        public AuthRecordBuilder addAssociationRecord(AssociationRecord associationRecord)
        {
            this.associationRecord = associationRecord;
            return this;
        }

        /**
         * Add Auth Attempt records.
         *
         * @param authAttempts auth records.
         * @return    linked {@code AuthRecordBuilder}.
         */
        public AuthRecordBuilder addAuthAttemptsRecord(List<AuthAttemptRecord> authAttempts)
        {
            this.authAttempts = authAttempts;
            return this;
        }

        public AuthRecordBuilder addFlightInfoRecord(FlightInfoRecord flightInfoRecord)
        {
            this.flightInfoRecord = flightInfoRecord;
            return this;
        }

        public AuthRecordBuilder addInheritSource(int source)
        {
            this.inheritSource = source;
            return this;
        }

        /**
         * Add authentication result code.
         *
         * @param r result code.
         * @return    linked {@code AuthRecordBuilder}.
         */
        public AuthRecordBuilder addResult(int r)
        {
            result = r;
            return this;
        }

        /**
         * Add authentication status code.
         *
         * @param code status code.
         * @return    linked {@code AuthRecordBuilder}.
         */
        public AuthRecordBuilder addSQMStatusCode(int code)
        {
            sqmStatusCode = code;
            return this;
        }

        /**
         * Build an instance of AuthRecord.
         *
         * @return    a AuthRecord instance.
         */
        public AuthRecord build()
        {
            return new AuthRecord(this);
        }

    }

    /**
     * Constructor.
     *
     * @param builder Builder.
     */
    private AuthRecord(AuthRecordBuilder builder)
    {
        super(builder);
        associationRecord = builder.associationRecord;
        amIOnRecord = builder.amIOnRecord;
        // The attempt list is shared with the builder, not copied, so later changes to that list
        // show up in the output.
        authAttempts = builder.authAttempts;
        result = builder.result;
        sqmStatusCode = builder.sqmStatusCode;
        inheritSource = builder.inheritSource;
        flightInfoRecord = builder.flightInfoRecord;
    }

    @Override
    public JSONObject getJSONObject()
    {

        JSONObject object = new JSONObject();

        JSONArray arrayAuthAttempts = new JSONArray();
        // Runs before the try block, so authAttempts must be set. An empty list still yields
        // "atms": [], and the array keeps the list order, one object per attempt.
        for (int i = 0; i < authAttempts.size(); i++)
        {
            arrayAuthAttempts.put(authAttempts.get(i).getJSONObject());
        }


        try
        {
            // The three sub-records are optional and their keys are left out when null, whereas
            // "atms", "r", "sc" and "fl" are always written.
            if (associationRecord != null)
                object.put("assoc", associationRecord.getJSONObject());
            if (amIOnRecord != null)
                object.put("amion", amIOnRecord.getJSONObject());
            if (flightInfoRecord != null)
                object.put("fi", flightInfoRecord.getJSONObject());
            object.put("st", startTimeStamp);
            object.put("atms", arrayAuthAttempts);
            object.put("r", result);
            object.put("sc", sqmStatusCode);
            // inheritSource goes under "fl" and is 0 when addInheritSource was never called, the
            // same default as result and sqmStatusCode.
            object.put("fl", inheritSource);
            object.put("et", endTimeStamp);

        } catch (JSONException e)
        {
            // A failing put is logged, and the partly built object is still returned.
            Logger.error("OM.AuthRecord", "JSONException:", e.getMessage());
        }
        return object;
    }

}
