/*
 * Collects airline and flight details through a chained builder and turns them into a compact JSON
 * object for a record upload. All values are strings, copied from the builder when the record is
 * built.
 */
package com.sollevel.demeter.records;

import org.json.JSONObject;

import com.sollevel.util.JsonUtils;

/**
 * Flight information record with only string fields; it has no fromJson, so it is written to JSON
 * but not parsed back here.
 */
public class AirlineFlightInfoRecord extends Record{

	/**
	 * Builder fields left unset stay null.
	 */
	public static class Builder extends RecordBuilder{
		/*
		 flight info parameters
		 */
		private String airlineName;
		private String airlineCode;
		private String airlineCodeIata;
		private String tailNumber;
		private String abpVersion;
		private String flightNumberInfo;
		private String serviceStatus;

		/**
		 * Each build makes a new record from the builder's current values, so one builder can
		 * build several records.
		 */
		public AirlineFlightInfoRecord build() {
    	   return new AirlineFlightInfoRecord(this);
		}

		
		/**
		 * Each add method overwrites the previous value and returns the same builder for chaining;
		 * calling one twice keeps the last value.
		 */
		public Builder addAirlineName(String airlineName) {
			this.airlineName = airlineName;
			return this;
		}

		public Builder addAirlineCode(String airlineCode) {
			this.airlineCode = airlineCode;
			return this;
		}
		
		public Builder addAirlineCodeIata(String airlineCodeIata) {
			this.airlineCodeIata = airlineCodeIata;
			return this;
		}

		public Builder addTailNumber(String tailNumber) {
			this.tailNumber = tailNumber;
			return this;
		}

		public Builder addAbpVersion(String abpVersion) {
			this.abpVersion = abpVersion;
			return this;
		}

		public Builder addFlightNumberInfo(String flightNumber) {
			this.flightNumberInfo = flightNumber;
			return this;
		}

		public Builder addServiceStatus(String serviceStatus) {
			this.serviceStatus = serviceStatus;
			return this;
		}
		
	}
	
	/**
	 * The Record base is given the same builder first; then the seven flight fields are copied, so
	 * later changes to the builder do not alter this record.
	 */
	public AirlineFlightInfoRecord(Builder  builder ) {
		super(builder);
		this.airlineName = builder.airlineName;
		this.airlineCode = builder.airlineCode;
		this.airlineCodeIata = builder.airlineCodeIata;
		this.tailNumber = builder.tailNumber;
		this.abpVersion = builder.abpVersion;
		this.flightNumberInfo = builder.flightNumberInfo;
		this.serviceStatus = builder.serviceStatus;
	}
	
	/**
	 * These fields are never changed after the constructor, and only getJSONObject reads them.
	 */
	private String airlineName;
	private String airlineCode;
	private String airlineCodeIata;
	private String tailNumber;
	private String abpVersion;
	private String flightNumberInfo;
	private String serviceStatus;

	
    /**
    * Overriding the method of Record class and produce the JSON object for flight info record
    */
    @Override
    public JSONObject getJSONObject() {
    	// Each field goes through JsonUtils.setValue instead of put, so there is no JSONException
    	// to catch here.
    	JSONObject jsonObject = new JSONObject();
    	// Keys: "an" airline name, "ac" airline code, "al" IATA code, "tn" tail number, "av"
    	// abpVersion, "fn" flight number, "si" service status.
    	JsonUtils.setValue(jsonObject, "an", airlineName);
    	// No getters expose these fields, so the JSON keys are the only way a reader sees them and
    	// must match exactly.
    	JsonUtils.setValue(jsonObject, "ac", airlineCode);
    	JsonUtils.setValue(jsonObject, "al", airlineCodeIata);
    	JsonUtils.setValue(jsonObject, "tn", tailNumber);
    	JsonUtils.setValue(jsonObject, "av", abpVersion);
    	JsonUtils.setValue(jsonObject, "fn", flightNumberInfo);
    	JsonUtils.setValue(jsonObject, "si", serviceStatus);
		// A new object is built on every call, so callers may change it freely.
		return jsonObject;
    }
    
}
