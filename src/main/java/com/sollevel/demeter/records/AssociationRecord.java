package com.sollevel.demeter.records;

import com.sollevel.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an association record
 */
public class AssociationRecord extends Record
{
    private String resultCode;

    private IpStackRecord ipStack;

    private int signalStrength;

    /**
     * AssociationRecordBuilder build.
     *
     */
    public static class AssociationRecordBuilder extends Record.RecordBuilder
    {
        private String resultCode;

        private IpStackRecord ipStack;

        // -130 marks an unset signal strength, which is then left out of the JSON
        private int signalStrength = -130;
        /**
         * Add IP stack record.
         *
         * @param ipStack IP stack record.
         * @return    linked {@code AssociationRecordBuilder}.
         */
        public AssociationRecordBuilder addIPStack(IpStackRecord ipStack)
        {
            this.ipStack = ipStack;
            return this;
        }

        /**
         * Add associate result code.
         *
         * @param resultCode result code
         * @return    linked {@code AssociationRecordBuilder}.
         */
        public AssociationRecordBuilder addResultCode(String resultCode)
        {
            this.resultCode = resultCode;
            return this;
        }

        /**
         * Add signal strength when association
         * 
         * @param signalStrength
         * @return linked {@code AssociationRecordBuilder}
         */
        public AssociationRecordBuilder addSignalStrength(int signalStrength)
        {
            this.signalStrength = signalStrength;
            return this;
        }
        /**
         * Build an instance of AssociationRecord.
         *
         * @return    a AssociationRecord instance.
         */
        public AssociationRecord build()
        {
            return new AssociationRecord(this);
        }
    }

    /**
     * Constructor.
     *
     * @param builder Builder.
     */
    public AssociationRecord(AssociationRecordBuilder builder)
    {
        super(builder);

        ipStack = builder.ipStack;
        resultCode = builder.resultCode;
        signalStrength = builder.signalStrength;
    }


    @Override
    public JSONObject getJSONObject()
    {
            JSONObject object = new JSONObject();

            try
            {
                object.put("st", startTimeStamp);
                // "ips" is written only when an IP stack record was given. A null result code
                // drops "rc", because put with null removes the key.
                if (ipStack != null)
                    object.put("ips", ipStack.getJSONObject());
                object.put("et", endTimeStamp);
                object.put("rc", resultCode);
                if ( signalStrength != -130)
                    object.put("ss", signalStrength);

            } catch (JSONException e)
            {
                Logger.error("OM.AssociationRecord", "Exception:", e.getMessage());
            }
            return object;
    }
}
