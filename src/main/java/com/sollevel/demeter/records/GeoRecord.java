package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

/**
 * {"t":1288250939431, "lt":32.000223, "lg":-122.221221, "a":553.612, "s":"network", "ag":2000309, "alt":5.45, "br":5.6, "sp":6.23}
 * */

public class GeoRecord extends Record
{
	/**
	 * Builder for a location record; numeric fields left unset stay 0 and source stays null.
	 */
	public static class Builder extends RecordBuilder{
		/*
		 Geo location record
		 */
		private double latitude; ///< latitude
		private double longitude; ///< longitude
		private float accuracy; ///< accuracy
		private String source; ///< source of the location
		private long age ; ///< age of the location

		private double altitude;
		private float  bearing;
		private float  speed;


		/********************************************************************************************
		 Builder method for geo location parameters
		 *******************************************************************************************/

		public Builder addAltitude(double alt){
			this.altitude=alt;
			return this;
		}

		public Builder addBearing(float bea){
			this.bearing=bea;
			return this;
		}

		public Builder addSpeed(float spe){
			this.speed=spe;
			return this;
		}

		/**
		 * Takes a boxed Double that is unboxed on assignment, so passing null throws
		 * NullPointerException.
		 */
		public Builder addLatitude(Double latitude){
			this.latitude = latitude;
			return this;
		}

		public Builder addLongitude(Double longitude){
			this.longitude = longitude;
			return this;
		}

		public Builder addAccuracy(float accuracy){
			this.accuracy = accuracy;
			return this;
		}

		public Builder addSource(String source){
			this.source = source;
			return this;
		}

		public Builder addAge(long age){
			this.age = age;
			return this;
		}

        public GeoRecord build() {
     	   return new GeoRecord(this);
        }
	}

	// geo location attributes
	private double latitude;
	private double longitude;
	private float accuracy;
	private String source;
	private long age;

	private double altitude;
	private float  bearing;
	private float  speed;

	public GeoRecord(Builder  builder ) {
		super(builder);

		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.accuracy = builder.accuracy;
		this.source = builder.source;
		this.age = builder.age;

		this.altitude = builder.altitude;
		this.bearing = builder.bearing;
		this.speed = builder.speed;
	}

	/**
	 * Parse a GeoRecord out of a JSONObject
	 *
	 * @param jsonObj the json object that contains the record
	 * @return return a GeoRecord if it was successfully parsed, null if not
	 */
	public static GeoRecord fromJson(JSONObject jsonObj) {
		GeoRecord record = null;

		if (jsonObj != null) {
			// The builder comes from RecordFactory by type id 1; the cast requires the factory to
			// return this class's Builder for that id.
			Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.GEO);

			// Absent "lt", "lg", "a", "alt", "br" or "sp" default to 0; optLong gives 0 and
			// optString gives an empty string.
			builder.addLatitude(jsonObj.optDouble("lt", 0))
					.addLongitude(jsonObj.optDouble("lg", 0))
					.addSource(jsonObj.optString("s"))
					.addAccuracy((float)jsonObj.optDouble("a", 0))
					.addAge(jsonObj.optLong("ag"))
					.addAltitude(jsonObj.optDouble("alt", 0))
					.addBearing((float) jsonObj.optDouble("br", 0))
					.addSpeed((float) jsonObj.optDouble("sp", 0))
					.addTimeStamp(jsonObj.optLong("t"));

			record = builder.build();
		}

		return record;
	}

    /**
    * Overriding the method of Record class and produce the JSON object for geo record
    */        
    @Override
    public JSONObject getJSONObject() {
    	JSONObject jsonObject = new JSONObject();   	
    	try {
            // timeStamp is inherited from Record; "t" pairs with the key read in fromJson.
            jsonObject.put("t", timeStamp);
	    	// org.json rejects NaN and infinite doubles, so such a value throws here and the
	    	// remaining keys are skipped.
	    	jsonObject.put("lt", latitude);
	    	jsonObject.put("lg", longitude);
	    	jsonObject.put("a", accuracy);
	    	jsonObject.put("s", source);
	    	jsonObject.put("ag", age);
            jsonObject.put("alt", altitude);
            jsonObject.put("br", bearing);
            jsonObject.put("sp", speed);
    	} catch (JSONException e) {
    		Logger.error("OM.GeoRecord","JSONException:", e.getMessage());			
    	}
		return jsonObject;
    }
}
