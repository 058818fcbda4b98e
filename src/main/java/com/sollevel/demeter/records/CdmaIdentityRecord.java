package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDMA cell identity and position. Integer.MAX_VALUE in any field marks it as unknown, and that
 * field is then left out of the JSON.
 */
public class CdmaIdentityRecord extends Record {
	private int latitude;
	private int longitude;
	private int networkId;
	private int systemId;
	private int baseStationId;

	/**
	 * Constructor that initializes the CdmaIdentityRecord object based the
	 * builder object.
	 * 
	 * @param builder Builder object containing all the params required to
	 *                 construct the CdmaIdentityRecord object
	 */
	public CdmaIdentityRecord(Builder builder) {
		super(builder);
		this.baseStationId = builder.baseStationId;
		this.networkId = builder.networkId;
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.systemId = builder.systemId;
	}

	/**
	 * Converting the JSON object to CdmaIdentityRecord type object.
	 * 
	 * @param json json JSONObject object which needs to be converted to
	 *             CdmaIdentityRecord type object
	 * @return CdmaIdentityRecord object parsed from the JSON object, or null
	 *         if the JSON object is null
	 */
	public static CdmaIdentityRecord fromJson(JSONObject json) {
		// Missing keys parse as MAX_VALUE, so after a round trip an unknown field stays unknown
		// and is left out again.
		if (json != null) {
			// The cast depends on RecordFactory mapping CDMA_IDENTITY to this Builder.
			CdmaIdentityRecord.Builder builder = (CdmaIdentityRecord.Builder) RecordFactory
					.createBuilder(RecordFactory.CDMA_IDENTITY);
			builder.addBaseStationId(json.optInt("bid", Integer.MAX_VALUE));
			builder.addNetworkId(json.optInt("nid", Integer.MAX_VALUE));
			builder.addSystemId(json.optInt("sid", Integer.MAX_VALUE));
			builder.addLatitude(json.optInt("lt", Integer.MAX_VALUE));
			builder.addLongitude(json.optInt("lg", Integer.MAX_VALUE));
			return builder.build();
		}
		return null;
	}

	/**
	 * converting the CdmaIdentityRecord object to JSON Object.
	 * 
	 * @return JSONObject json object created from the CdmaIdentityRecord object,
	 *         or null if it has no values
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			if(latitude != Integer.MAX_VALUE)
				json.put("lt", latitude);
			if(longitude != Integer.MAX_VALUE)
				json.put("lg", longitude);
			if(baseStationId != Integer.MAX_VALUE)
				json.put("bid", baseStationId);
			if(networkId != Integer.MAX_VALUE)
				json.put("nid", networkId);
			if(systemId != Integer.MAX_VALUE)
				json.put("sid", systemId);
		} catch (JSONException e) {
			Logger.error("OM.CdmaIdentityRecord", "JSONException:", e.getMessage());
		}
       // Callers must handle null, which comes back when every field is MAX_VALUE.
       return json.length() > 0 ? json : null;
	}

	/**
	 * Builder class for constructing the CdmaIdentityRecord object.
	 */
	public static class Builder extends RecordBuilder {
		private int latitude;
		private int longitude;
		private int networkId;
		private int systemId;
		private int baseStationId;

		public Builder addBaseStationId(int baseStationId) {
			this.baseStationId = baseStationId;
			return this;
		}
		
		public Builder addLatitude(int latitude) {
			this.latitude = latitude;
			return this;
		}
		
		public Builder addLongitude(int longitude) {
			this.longitude = longitude;
			return this;
		}
		
		public Builder addNetworkId(int networkId) {
			this.networkId = networkId;
			return this;
		}
		
		public Builder addSystemId(int systemId) {
			this.systemId = systemId;
			return this;
		}
		
		public CdmaIdentityRecord build() {
			return new CdmaIdentityRecord(this);
		}
	}
}
