package com.sollevel.demeter.records;

import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.StringUtils;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a cell traffic usage record.
 */
public class CellUsageRecord extends Record {

	private long receivedBytes;
	private long transferredBytes;
	private long rxCounter;
	private long txCounter;
	private String carrier;
	private String radioTech;

	/**
	 * Constructor allows Builder to be used as a core part of the base class
	 * Record construction.
	 * 
	 * @param builder
	 *            The builder.
	 * @see Builder
	 */
	private CellUsageRecord(Builder builder) {
		super(builder);
		this.receivedBytes = builder.receivedBytes;
		this.transferredBytes = builder.transferredBytes;
		this.rxCounter = builder.rxCounter;
		this.txCounter = builder.txCounter;
		this.carrier = builder.carrier;
		this.radioTech = builder.radioTech;
	}

	/**
	 * Load fields from the json and returns a Builder holding them.
	 * 
	 * @param json
	 *            The json object.
	 * @return The Builder.
	 */
	private static Builder builderFromJson(JSONObject json) {
		Builder builder = (Builder) RecordFactory
				.createBuilder(RecordFactory.CELL_SESSION);
		builder.setCarrier(json.optString("car"));
		builder.setRadioTech(json.optString("rt"));
		builder.setReceivedBytes(json.optLong("rxb"));
		builder.setTransferredBytes(json.optLong("txb"));
		builder.setRxCounter(json.optLong("rxc"));
		builder.setTxCounter(json.optLong("txc"));
		builder.addStartTimeStamp(json.optLong("st"));
		builder.addEndTimeStamp(json.optLong("et"));
		return builder;
	}

	/**
	 * Load fields from the json and returns a CellUsageRecord.
	 * 
	 * @param jsonStr
	 *            The json string.
	 * @return The CellUsageRecord.
	 */
	public static CellUsageRecord fromJson(String jsonStr) {
		// Returns null for a null or empty string, and also when the text is not valid JSON.
		CellUsageRecord record = null;
		if (!StringUtils.isNullOrEmpty(jsonStr)) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				record = builderFromJson(json).build();

			} catch (JSONException e) {
				ActivationLog.error("OM.CellUsageRecord", e.getMessage());
			}
		}
		return record;
	}

	/**
	 * Parses a list of CellUsageRecord objects from a JSON array.
	 * 
	 * @param jsonCell
	 *            The JSON array of CellUsageRecord objects.
	 * @return The list of CellUsageRecord objects.
	 */
	public static List<CellUsageRecord> fromJson(JSONArray jsonCell) {
		// Returns null for a missing or empty array, never an empty list.
		if (jsonCell != null && jsonCell.length() > 0) {
			List<CellUsageRecord> records = new ArrayList<CellUsageRecord>();
			for (int i = 0; i < jsonCell.length(); i++) {
				Builder builder = builderFromJson(jsonCell.optJSONObject(i));
				records.add(builder.build());
			}
			return records;
		}
		return null;
	}

	@Override
	public CellUsageRecord clone() {
		// The Builder is created directly, not through RecordFactory. timeStamp is copied along
		// with the start and end times.
		Builder builder = new Builder();

		// init cu specific things
		builder.setReceivedBytes(receivedBytes);
		builder.setTransferredBytes(transferredBytes);
		builder.setRxCounter(rxCounter);
		builder.setTxCounter(txCounter);
		builder.setRadioTech(radioTech);
		builder.setCarrier(carrier);

		// init rb specific things
		builder.addTimeStamp(timeStamp);
		builder.addStartTimeStamp(startTimeStamp);
		builder.addEndTimeStamp(endTimeStamp);

		return new CellUsageRecord(builder);
	}
	
	public long getStartTimeStamp(){
		return startTimeStamp;
	}

	/**
	 * Creates a JSON object representation of the CellUsageRecord.
	 * 
	 * @return The JSONObject or null if the transferred and received bytes are
	 *         both 0 or less.
	 */
	@Override
	public JSONObject getJSONObject() {
		// Returns null when neither direction moved any bytes. Callers building arrays must skip
		// null.
		if (transferredBytes <= 0 && receivedBytes <= 0) {
			return null;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("st", startTimeStamp);
			json.put("et", endTimeStamp);
			json.put("rxb", receivedBytes);
			json.put("txb", transferredBytes);
			json.put("rxc", rxCounter);
			json.put("txc", txCounter);
			json.put("car", carrier);
			json.put("rt", radioTech);

		} catch (JSONException e) {
			ActivationLog.error("OM.CellUsageRecord", e.getMessage());
		}
		return json;
	}

	/**
	 * Record specific implementation of the RecordBuilder.
	 * 
	 */
	public static class Builder extends RecordBuilder {

		private long receivedBytes;
		private long transferredBytes;
		private long rxCounter;
		private long txCounter;
		private String carrier;
		private String radioTech;

		/**
		 * Constructs a CellUsageRecord from the builder.
		 * 
		 * @return The CellUsageRecord.
		 */
		public CellUsageRecord build() {
			return new CellUsageRecord(this);
		}

		/**
		 * Sets the carrier that was used to generate the usage.
		 * 
		 * @param carrier
		 *            The carrier name
		 * @return The Builder.
		 */
		public Builder setCarrier(String carrier) {
			this.carrier = carrier;
			return this;
		}

		public Builder setRadioTech(String radioTech) {
			this.radioTech = radioTech;
			return this;
		}

		/**
		 * Sets the total number of bytes received through the cell connection.
		 * 
		 * @param receivedBytes
		 *            The received bytes.
		 * @return The Builder.
		 */
		public Builder setReceivedBytes(long receivedBytes) {
			this.receivedBytes = receivedBytes;
			return this;
		}

		/**
		 * Sets the received counter.
		 * 
		 * @param rxCounter
		 *            The received counter.
		 * @return The Builder.
		 */
		public Builder setRxCounter(long rxCounter) {
			this.rxCounter = rxCounter;
			return this;
		}

		/**
		 * Sets the total number of bytes sent through the cell connection.
		 * 
		 * @param transferredBytes
		 *            The transferred bytes.
		 * @return The Builder.
		 */
		public Builder setTransferredBytes(long transferredBytes) {
			this.transferredBytes = transferredBytes;
			return this;
		}

		/**
		 * Sets the sent counter.
		 * 
		 * @param txCounter
		 *            The sent counter.
		 * @return The Builder.
		 */
		public Builder setTxCounter(long txCounter) {
			this.txCounter = txCounter;
			return this;
		}

	}

}
