package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

/**
 * {"ss":-39, "ll":44, "asu":18}
 */
public class GsmSignalRecord extends Record{

	/**
	 * Builder for a GSM signal record; fields left unset stay 0, so a record built without a
	 * setter reports 0 for that value.
	 */
	public static class Builder extends RecordBuilder {
		/*
		 GSM signal parameters
		 */
		private int signalStrength; //signal strength
		private int signalLevel;    //signal level
		private int asuSignalLevel; //signal level as asu

		/********************************************************************************************
		 Builder method for GSM signal parameters
		 *******************************************************************************************/
		public Builder addAsuSignalLevel(int level){
			this.asuSignalLevel = level;
			return this;
		}

        public Builder addSignalStrength(int strength){
			this.signalStrength = strength;
			return this;
		}

		public Builder addSignalLevel(int level){
			this.signalLevel = level;
			return this;
		}

        /**
         * Each call creates a new record from the builder's current values, so one builder can
         * produce several records.
         */
        public GsmSignalRecord build() {
     	    return new GsmSignalRecord(this);
        }
	}

	/***********************************************************************************************
	 Constructor. Accepts only Builder
	 **********************************************************************************************/
	public GsmSignalRecord(Builder  builder ) {
        super(builder);

        this.signalStrength = builder.signalStrength;
		this.signalLevel = builder.signalLevel;
		this.asuSignalLevel = builder.asuSignalLevel;
	}

	// GSM signal parameters
	private int signalStrength;
	private int signalLevel;
	private int asuSignalLevel;

	/**
	 * Parse a GsmSignalRecord out of a JSONObject
	 *
	 * @param jsonObj the json object that contains the record
	 * @return return a GsmSignalRecord if it was successfully parsed, null if not
	 */
	public static GsmSignalRecord fromJson(JSONObject jsonObj) {
		GsmSignalRecord record = null;

		if (jsonObj != null) {
			// The builder comes from RecordFactory by type id 16; the cast requires the factory to
			// return this class's Builder for that id.
			Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.GSM_SIGNAL);

			// optInt yields 0 when a key is absent or not numeric, so missing "ll", "asu" or "ss"
			// parse as 0 rather than failing.
			builder
					.addSignalLevel(jsonObj.optInt("ll"))
					.addAsuSignalLevel(jsonObj.optInt("asu"))
					.addSignalStrength(jsonObj.optInt("ss"));

			record = builder.build();
		}

		// Null only when jsonObj is null; any non-null object, even an empty one, produces a
		// record.
		return record;
	}
	/**
	 * Overriding the method of Record class and produce the JSON object for GSM signal record
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Keys must match those read in fromJson so a record survives a round trip.
			jsonObject.put("ss", signalStrength);
			jsonObject.put("ll", signalLevel);
			jsonObject.put("asu", asuSignalLevel);
		} catch (JSONException e) {
			// On a JSONException the error is logged and the partly filled object is still
			// returned.
			Logger.error("OM.GSMSignalRecord", "Exception:", e.getMessage());
		}    	
    	return jsonObject;
    }
}
