package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"rxb":55, "txb":6}
 * */
public class TrafficRecord extends Record {


	/**
	 * Builder for a traffic record; unset counters stay 0.
	 */
	public static class Builder extends RecordBuilder{
		/*
		 Traffic parameters
		 */
		private long receivedBytes; ///< received bytes counter
		private long transferredBytes; ///< transferred bytes counter

		public TrafficRecord build() {
    	   return new TrafficRecord(this);
		}

		/**
		 * @param rx received bytes count
		 * @return this builder
		 */
		public Builder setReceivedBytes(long rx){
			this.receivedBytes = rx;
			return this;
		}

		/**
		 * @param tx transferred bytes count
		 * @return this builder
		 */
		public Builder setTransferredBytes(long tx){
			this.transferredBytes = tx;
			return this;
		}		
	}

	public TrafficRecord(Builder  builder ) {
		super(builder);
		this.receivedBytes = builder.receivedBytes;
		this.transferredBytes = builder.transferredBytes;
	}

	// Traffic attributes
	private long receivedBytes;
	private long transferredBytes;

	/**
	 * Parse a TrafficRecord out of a JSONObject
	 *
	 * @param jsonObj the json object that contains the record
	 * @return return a TrafficRecord if it was successfully parsed, null if not
	 */
	public static TrafficRecord fromJson(JSONObject jsonObj) {
		TrafficRecord record = null;

		if (jsonObj != null) {
			// The builder comes from RecordFactory by type id 33; the cast requires the factory to
			// return this class's Builder for that id.
			Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.TRAFFIC);

			// optLong yields 0 when a key is absent or not numeric, so missing counters parse as
			// 0.
			builder
					.setReceivedBytes(jsonObj.optLong("rxb"))
					.setTransferredBytes(jsonObj.optLong("txb"));

			record = builder.build();
		}

		return record;
	}

	/**
	 * Overriding the method of Record class and produce the JSON object for traffic record
	 */
    @Override
    public JSONObject getJSONObject() {
    	JSONObject jsonObject = new JSONObject();
    	try {
			jsonObject.put("rxb", receivedBytes);
			jsonObject.put("txb", transferredBytes);
		} catch (JSONException e) {
			// The exception message is fetched but neither logged nor rethrown, so a failure
			// returns a partly filled object silently.
			e.getMessage();
		}

    	return jsonObject;
    }
}
