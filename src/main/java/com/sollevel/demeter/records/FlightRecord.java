/*
 * Holds descriptive flight fields (ids, airport codes, departure time and a synthetic flag) and
 * turns them into a JSON object through JsonUtils.setValue. Fields are set only on Builder, whose
 * null and false defaults match the record's own. The private constructor copies them once, and
 * the class has no method that changes them after build.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.JsonUtils;
import org.json.JSONObject;

/**
 * Represents a JSON key value pair with the sub-fields of the flight record. 
 *
 */
public class FlightRecord extends Record 
{
	private String flightGuid = null;
	private String flightNumber = null;
	private String noseNumber = null;
	private String originIata = null;
	private String arrivalIata = null;
	private String departureTime = null;
	private boolean synthetic = false;
	
	private FlightRecord(Builder builder) 
	{
		super(builder);
		flightGuid = builder.flightGuid;
		flightNumber = builder.flightNumber;
		noseNumber = builder.noseNumber;
		originIata = builder.originIata;
		arrivalIata = builder.arrivalIata;
		departureTime = builder.departureTime;
		synthetic = builder.synthetic;
	}

	/**
	 * Creates a JSON object representation of the Flight Record.
	 * @return The JSONObject.
	 */
	@Override
	public JSONObject getJSONObject()
	{
		// Keys pair with fields as "fid" guid, "fn" flight number, "nn" nose number, "oiata"
		// origin, "aiata" arrival, "dep" departure time and "syn" the synthetic flag. The class
		// has no fromJson, so any reader must use these same keys.
		JSONObject json = new JSONObject();
		JsonUtils.setValue(json, "fid", flightGuid);
		JsonUtils.setValue(json, "fn", flightNumber);
		JsonUtils.setValue(json, "nn", noseNumber);
		JsonUtils.setValue(json, "oiata", originIata);
		JsonUtils.setValue(json, "aiata", arrivalIata);
		JsonUtils.setValue(json, "dep", departureTime);
		JsonUtils.setValue(json, "syn", synthetic);
		return json;
	}

	/**
	 * Each setter overwrites one field and returns the builder so calls chain. An unset field
	 * stays null, or false for synthetic, and is still passed to setValue.
	 */
	public static class Builder extends RecordBuilder
	{
		private String flightGuid = null;
		private String flightNumber = null;
		private String noseNumber = null;
		private String originIata = null;
		private String arrivalIata = null;
		private String departureTime = null;
		private boolean synthetic = false;
		public FlightRecord build() 
		{
			return new FlightRecord(this);
		}
		
		public Builder setArrivalIATA(String arrivalIata) 
		{
			this.arrivalIata = arrivalIata;
			return this;
		}

		public Builder setDepartureTime(String departureTime)
		{
			this.departureTime = departureTime;
			return this;
		}
		
		public Builder setFlightGUID(String flightGuid) 
		{
			this.flightGuid = flightGuid;
			return this;
		}

		public Builder setFlightNumber(String flightNumber) 
		{
			this.flightNumber = flightNumber;
			return this;
		}

		public Builder setNoseNumber(String noseNumber) 
		{
			this.noseNumber = noseNumber;
			return this;
		}

		public Builder setOriginIATA(String originIata) 
		{
			this.originIata = originIata;
			return this;
		}
		
		public Builder setSynthetic(boolean synthetic)
		{
			this.synthetic = synthetic;
			return this;
		}
	}
}
