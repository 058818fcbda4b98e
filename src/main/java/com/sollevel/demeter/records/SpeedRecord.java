/*
 * Holds one speed test result, with transfer sizes, durations, speeds, latency, packet loss and
 * optional mobile, network and geo sub-records, and converts it to and from a JSON object.
 * fromJson reads each short key into a Builder, and getJSONObject writes them back, leaving out
 * size, time and speed values that are not above zero. The builder's -1 defaults, the 0 that
 * optLong gives for a missing key and the NaN that optDouble gives all fail that check. A value
 * that was never measured therefore stays absent across a round trip.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold a speed test result
 */
public class SpeedRecord extends Record {
	final double downloadDataMegaBytes;
	private final long downloadTimeTaken;
	private final long uploadTimeTaken;
	private final double uploadDataMegaBytes;
	private final double uploadSpeed;
	private final double downloadSpeed;
	private  int statusCode;
	private final int mode;
	private final double latency;
	private final int packetLoss;
	private final String media;
	private final String serverUrl;
	private final int testType;
	private MobileRecord mobileRecord;
	private NetworkRecord networkRecord;
	private GeoRecord geoRecord;

	private SpeedRecord(Builder builder) {
		super(builder);
		mode = builder.mode;
		latency = builder.latency;
		packetLoss = builder.packetLoss;
		downloadDataMegaBytes = builder.downloadDataMegaBytes;
		downloadTimeTaken = builder.downloadTimeTaken;
		uploadDataMegaBytes = builder.uploadDataMegaBytes;
		uploadTimeTaken = builder.uploadTimeTaken;
		uploadSpeed = builder.uploadSpeed;
		downloadSpeed = builder.downloadSpeed;
		media = builder.media;
		serverUrl=builder.serverUrl;
		testType=builder.testType;
		statusCode=builder.statusCode;
		mobileRecord=builder.mobileRecord;
		networkRecord=builder.networkRecord;
		geoRecord=builder.geoRecord;
	}

	/**
	 * Parses the SpeedRecord from the json object.
	 * 
	 * @param json
	 *            The JSON object.
	 * @return The SpeedRecord.
	 */
	public static SpeedRecord fromJson(JSONObject json) {
		// Null input returns null, which lets the array overload pass non-object entries straight
		// through.
		if (json != null) {
			// The cast depends on RecordFactory mapping SPEED to SpeedRecord.Builder.
			Builder builder = (Builder) RecordFactory
					.createBuilder(RecordFactory.SPEED);
			builder.addStartTimeStamp(json.optLong("st"));
			builder.addEndTimeStamp(json.optLong("et"));
			builder.addMedia(json.optString("md"));
			builder.addMode(json.optInt("m"));
			builder.addTestType(json.optInt("tp"));
			builder.addStatusCode(json.optInt("sc"));
			builder.addServerURL(json.optString("ur"));
			// A missing "l" falls back to 0, the builder default, since writing NaN back out
			// through JSONObject.put throws JSONException.
			builder.addLatency(json.optDouble("l", 0));
			builder.addPacketLoss(json.optInt("pl"));
			// A missing "ups", "dss", "ds" or "up" gives NaN from optDouble. NaN > 0 is false, so
			// getJSONObject skips the key instead of putting a NaN.
			builder.addUploadDataMegaBytes(json.optDouble("ups"));
		    builder.addDownloadDataMegaBytes(json.optDouble("dss"));
			// A missing "upt" or "dst" gives 0, which also fails the > 0 output check.
			builder.addUploadTimeTaken(json.optLong("upt"));
			builder.addDownloadTimeTaken(json.optLong("dst"));
			builder.addDownloadSpeed(json.optDouble("ds"));
			builder.addUploadSpeed(json.optDouble("up"));
			builder.addMobileRecord(MobileRecord.fromJson(json.optJSONObject("mb")));
			builder.addNetworkRecord(NetworkRecord.fromJson(json.optJSONObject("net")));
			builder.addGeoRecord(GeoRecord.fromJson(json.optJSONObject("gp")));

			return builder.build();
		}
		return null;
	}

	/**
	 * Parses a list of SpeedRecord objects from a JSON array.
	 * 
	 * @param jsonSpeeds
	 *            The speed records JSON array
	 * @return A list of SpeedRecord objects.
	 */
	public static List<SpeedRecord> fromJson(JSONArray jsonSpeeds) {
		// A null or empty array returns null, not an empty list. An element that is not an object
		// is added as null.
		if (jsonSpeeds != null && jsonSpeeds.length() > 0) {
			List<SpeedRecord> speeds = new ArrayList<SpeedRecord>();
			for (int i = 0; i < jsonSpeeds.length(); i++) {
				speeds.add(fromJson(jsonSpeeds.optJSONObject(i)));
			}
			return speeds;
		}
		return null;
	}

	@Override
	public JSONObject getJSONObject() {
		// Timestamps, media, mode, test type, status code, server URL, latency and packet loss are
		// put every time; sub-records only when set. A JSONException is logged and the partial
		// object is returned.
		JSONObject json = new JSONObject();
		try {
			json.put("st", startTimeStamp);
			json.put("md", media);
			json.put("m", mode);
			json.put("tp", testType);
			json.put("sc",statusCode );
			json.put("ur",serverUrl );
			if(mobileRecord!=null)
				json.put("mb", mobileRecord.getJSONObject());
			if(networkRecord!=null)
				json.put("net", networkRecord.getJSONObject());
			if(geoRecord!=null)
				json.put("gp", geoRecord.getJSONObject());
			json.put("l", latency);
			json.put("pl", packetLoss);
			// Zero and negative values, including the -1 builder default, count as not measured
			// and leave the key out. For example, an uploadDataMegaBytes of 0.5 is written, but -1
			// is not.
			if (uploadDataMegaBytes > 0)
				json.put("ups", uploadDataMegaBytes);
			if (downloadDataMegaBytes > 0)
				json.put("dss", downloadDataMegaBytes);
			if (uploadTimeTaken > 0)
				json.put("upt", uploadTimeTaken);
			if (downloadTimeTaken > 0)
				json.put("dst", downloadTimeTaken);
			if (downloadSpeed > 0) {
				json.put("ds", downloadSpeed);
			}
			
			if (uploadSpeed > 0) {
				json.put("up", uploadSpeed);
			}
			json.put("et", endTimeStamp);
		} catch (JSONException e) {
			Logger.error("SpeedRecord", "JSONException:", e.getMessage());
		}
		return json;
	}

	/**
	 * Sizes, times and speeds default to -1, so an unset one is omitted from the JSON. The other
	 * numbers default to 0 and are always written.
	 */
	public static class Builder extends RecordBuilder {
		private double downloadDataMegaBytes = -1;
		private long downloadTimeTaken = -1;
		private double uploadDataMegaBytes = -1;
		private long uploadTimeTaken = -1;
		private double uploadSpeed = -1;
		private double downloadSpeed = -1;
		private  int statusCode;
		private int mode;
		private String media;
		private double latency;
		private int packetLoss;
		private String serverUrl;
		private int testType;
		private MobileRecord mobileRecord;
		private NetworkRecord networkRecord;
		private GeoRecord geoRecord;

		/**
		 * Example: 5,242,880 bytes times 1/1,048,576 gives 5.0 megabytes; 1024 * 1024 is int
		 * arithmetic well within range. This setter and addDownloadDataMegaBytes write the same
		 * field, so whichever is called last wins.
		 */
		public Builder addDownloadDataBytes(double downloadDataBytes) {
			// convert bytes to megabytes
			this.downloadDataMegaBytes = (downloadDataBytes) * (1.0 / (1024 * 1024));
			return this;
		}

		public Builder addDownloadDataMegaBytes(double downloadDataMegaBytes) {
			this.downloadDataMegaBytes = downloadDataMegaBytes;
			return this;
		}

		public Builder addDownloadSpeed(double downloadSpeed) {
			this.downloadSpeed = downloadSpeed;
			return this;
		}

		public Builder addDownloadTimeTaken(long downloadTimeTaken) {
			this.downloadTimeTaken = downloadTimeTaken;
			return this;
		}

		public Builder addGeoRecord(GeoRecord geoRecord) {
			this.geoRecord = geoRecord;
			return this;
		}

		public Builder addLatency(double latency) {
			this.latency = latency;
			return this;
		}

		public Builder addMedia(String media) {
			this.media = media;
			return this;
		}

		public Builder addMobileRecord(MobileRecord mobileRecord) {
			this.mobileRecord = mobileRecord;
			return this;
		}

		public Builder addMode(int mode) {
			this.mode = mode;
			return this;
		}

		public Builder addNetworkRecord(NetworkRecord networkRecord) {
			this.networkRecord = networkRecord;
			return this;
		}

		public Builder addPacketLoss(int packetLoss) {
			this.packetLoss = packetLoss;
			return this;
		}

		public Builder addServerURL(String url) {
			this.serverUrl = url;
			return this;
		}

		public Builder addStatusCode(int statusCode) {
			this.statusCode = statusCode;
			return this;
		}

		public Builder addTestType(int testType) {
			this.testType = testType;
			return this;
		}

		/**
		 * Same conversion as addDownloadDataBytes, so 524,288 bytes give 0.5 megabytes. It shares
		 * its field with addUploadDataMegaBytes.
		 */
		public Builder addUploadDataBytes(double uploadDataBytes) {
			// convert bytes to megabytes
			this.uploadDataMegaBytes = (uploadDataBytes) * (1.0 / (1024 * 1024));
			return this;
		}

		public Builder addUploadDataMegaBytes(double uploadDataMegaBytes) {
			this.uploadDataMegaBytes = uploadDataMegaBytes;
			return this;
		}

		public Builder addUploadSpeed(double uploadSpeed) {
			this.uploadSpeed = uploadSpeed;
			return this;
		}

		public Builder addUploadTimeTaken(long uploadTimeTaken) {
			this.uploadTimeTaken = uploadTimeTaken;
			return this;
		}

		/**
		 * The constructor copies every builder field, so reassigning a builder field afterwards
		 * does not change a record already built.
		 */
		public SpeedRecord build() {
			return new SpeedRecord(this);
		}
	}
}
