/*
 * Carries CDMA and EV signal readings as a Record and converts them to and from a JSON object with
 * short keys. A record is only made through Builder, whose setters copy values one to one.
 * fromJson fills a builder from a JSONObject, and getJSONObject writes the values back. Keys pair
 * as "ss" signal strength, "ll" signal level, and "evss", "evll" and "eveci" for the EV values, so
 * renaming a key on one side breaks the round trip.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CdmaSignalRecord extends Record
{
    private int signalStrength;
    private int evSignalStrength;
    private int signalLevel;
    private int evSignalLevel;
    private int evDbSignalLevel;
    private int snr;

    public CdmaSignalRecord(Builder builder)
    {
        super(builder);
        signalStrength = builder.signalStrength;
        evSignalStrength = builder.evSignalStrength;
        signalLevel = builder.signalLevel;
        evSignalLevel = builder.evSignalLevel;
        evDbSignalLevel = builder.evDbSignalLevel;
        snr = builder.snr;
    }

    public static CdmaSignalRecord fromJson(JSONObject json)
    {
        // A null input yields null instead of a record. optInt turns any missing or non-numeric
        // key into 0, so an absent field reads back as 0 rather than as unknown.
        if (json != null)
        {
            // The cast depends on RecordFactory mapping CDMA_SIGNAL to this Builder.
            Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.CDMA_SIGNAL);
            builder.addSignalStrength(json.optInt("ss"));
            builder.addEVSignalStrength(json.optInt("evss"));
            builder.addSignalLevel(json.optInt("ll"));
            builder.addEvSignalLevel(json.optInt("evll"));
            builder.addEvDBSignalLevel(json.optInt("eveci"));
            return builder.build();
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject()
    {
        // Every key is written whatever its value, zeros included, so the result is never null. A
        // JSONException is only logged, and the keys put before it stay in the returned object.
        JSONObject json = new JSONObject();
        try
        {
            json.put("ss", signalStrength);
            json.put("ll", signalLevel);
            json.put("evss", evSignalStrength);
            json.put("evll", evSignalLevel);
            json.put("eveci", evDbSignalLevel);
            json.put("snr", snr);
        }
        catch (JSONException e)
        {
            Logger.error("OM.CDMASignalRecord", "Exception:", e.getMessage());
        }

        return json;
    }

    /**
     * Fields start at 0. Each add method overwrites one field and returns the builder so calls
     * chain, and build hands the builder to the record constructor, which copies the fields.
     */
    public static class Builder extends RecordBuilder
    {
        private int signalStrength;
        private int evSignalStrength;
        private int signalLevel;
        private int evSignalLevel;
        private int evDbSignalLevel;
        private int snr;

        public Builder addEVSignalStrength(int evSignalStrength)
        {
            this.evSignalStrength = evSignalStrength;
            return this;
        }

        public Builder addEvDBSignalLevel(int evDbSignalLevel)
        {
            this.evDbSignalLevel = evDbSignalLevel;
            return this;
        }
        public Builder addEvSignalLevel(int evSignalLevel)
        {
            this.evSignalLevel = evSignalLevel;
            return this;
        }

        public Builder addSignalLevel(int signalLevel)
        {
            this.signalLevel = signalLevel;
            return this;
        }
        
        public Builder addSignalStrength(int signalStrength)
        {
            this.signalStrength = signalStrength;
            return this;
        }
        
        public CdmaSignalRecord build()
        {
            return new CdmaSignalRecord(this);
        }
    }
}
