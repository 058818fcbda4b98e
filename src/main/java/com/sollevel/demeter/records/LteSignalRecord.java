/*
 * Holds six LTE signal measurements and converts them to and from a flat JSON object: signal
 * strength, level, asu level, rsrp, rsrq and rssnr. fromJson reads each key with optInt into a
 * builder from RecordFactory, and getJSONObject writes all six keys on every call. Unlike
 * LteIdentityRecord there is no unknown marker: a missing or non-numeric key is read as 0 and then
 * written out as 0.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

public class LteSignalRecord extends Record
{
    private int signalStrength;
    private int signalLevel;
    private int asuSignalLevel;
    private int rsrpLevel;
    private int rsrqLevel;
    private int rssnrLevel;
    
    public LteSignalRecord(LteSignalRecordBuilder builder)
    {
        super(builder);

        signalStrength = builder.signalStrength;
        signalLevel = builder.signalLevel;
        asuSignalLevel = builder.asuSignalLevel;
        rsrpLevel = builder.rsrpLevel;
        rsrqLevel = builder.rsrqLevel;
        rssnrLevel = builder.rssnrLevel;
    }
    
    public static LteSignalRecord fromJson(JSONObject obj)
    {
        if (obj != null)
        {
            // The factory is asked for type LTE_SIGNAL, and the cast below assumes a
            // LteSignalRecordBuilder comes back.
            LteSignalRecordBuilder builder = (LteSignalRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.LTE_SIGNAL);
            // Key mapping: "ll" is signalLevel, "asu" is asuSignalLevel and "ss" is
            // signalStrength; the others use their own names. getJSONObject writes them in a
            // different order, but the keys match.
            builder.addSignalLevel(obj.optInt("ll"));
            builder.addAsuSignalLevel(obj.optInt("asu"));
            builder.addSignalStrength(obj.optInt("ss"));
            builder.addRsrpLevel(obj.optInt("rsrp"));
            builder.addRsrqLevel(obj.optInt("rsrq"));
            builder.addRssnrLevel(obj.optInt("rssnr"));
           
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
            // Example: reading {"ss":-95,"rsrp":-100} yields
            // {"ss":-95,"ll":0,"asu":0,"rsrp":-100,"rsrq":0,"rssnr":0}.
            obj.put("ss", signalStrength);
            obj.put("ll", signalLevel);
            obj.put("asu", asuSignalLevel);
            obj.put("rsrp", rsrpLevel);
            obj.put("rsrq", rsrqLevel);
            obj.put("rssnr", rssnrLevel);
            
        }
        catch (JSONException e)
        {
            Logger.error("OM.LteSignalRecord", "Exception:", e.getMessage());
        }
        return obj;
    }
    
    public static class LteSignalRecordBuilder extends RecordBuilder
    {
        /**
         * Fields start at 0, matching what fromJson produces for absent keys, so a directly built
         * record serializes the same way.
         */
        private int signalStrength;
        private int signalLevel;
        private int asuSignalLevel;
        private int rsrpLevel;
        private int rsrqLevel;
        private int rssnrLevel;

        public LteSignalRecordBuilder addAsuSignalLevel(int asuSignalLevel)
        {
            this.asuSignalLevel = asuSignalLevel;
            return this;
        }

        public LteSignalRecordBuilder addRsrpLevel(int rsrpLevel)
        {
            this.rsrpLevel = rsrpLevel;
            return this;
        }

        public LteSignalRecordBuilder addRsrqLevel(int rsrqLevel)
        {
            this.rsrqLevel = rsrqLevel;
            return this;
        }

        public LteSignalRecordBuilder addRssnrLevel(int rssnrLevel)
        {
            this.rssnrLevel = rssnrLevel;
            return this;
        }

        public LteSignalRecordBuilder addSignalLevel(int signalLevel)
        {
            this.signalLevel = signalLevel;
            return this;
        }

        public LteSignalRecordBuilder addSignalStrength(int signalStrength)
        {
            this.signalStrength = signalStrength;
            return this;
        }

        public LteSignalRecord build()
        {
            return new LteSignalRecord(this);
        }
    }

}
