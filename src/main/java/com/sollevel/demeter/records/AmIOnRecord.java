package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an AMION attempt to gather various information on HotSpot network
 */
public class AmIOnRecord extends Record {
	private List<AmIOnAttemptRecord> attempts;
	private int result;
	private String connectionType;
	private static String logTag6 = "OM.AmIOnRecord";

    /**
     * AmIOnRecordBuilder.
     *
     */
	public static class AmIOnRecordBuilder extends Record.RecordBuilder {
		/**
		 * Defaults to an empty list, but addAmIOnAttempts can replace it with null; getJSONObject
		 * checks for both.
		 */
		private List<AmIOnAttemptRecord> attempts = new ArrayList<AmIOnAttemptRecord>();
		private int result;
		private String connectionType;

        /**
         * Add AmIOn attempts
         *
         * @param attempts attempts.
         * @return    linked {@code AmIOnRecordBuilder}.
         */
        public AmIOnRecordBuilder addAmIOnAttempts(List<AmIOnAttemptRecord> attempts) {
			this.attempts = attempts;
			return this;
		}

        /**
         * Add a connection type.
         *
         * @param connectionType a connection type.
         * @return    linked {@code AmIOnRecordBuilder}.
         */
        public AmIOnRecordBuilder addConnectionType(String connectionType) {
			this.connectionType = connectionType;
			return this;
		}

        /**
         * Add a result status.
         *
         * @param result a result status.
         * @return    linked {@code AmIOnRecordBuilder}.
         */
        public AmIOnRecordBuilder addResult(int result) {
			this.result = result;
			return this;
		}

        /**
         * Build a AmIOn.
         *
         * @return an AmIOn.
         */
        public AmIOnRecord build() {
			return new AmIOnRecord(this);
		}
	}

    /**
     * Constructor.
     *
     * @param builder Builder.
     */
	public AmIOnRecord(AmIOnRecordBuilder builder) {
		super(builder);
		this.attempts = builder.attempts;
		this.result = builder.result;
		this.connectionType = builder.connectionType;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("st", startTimeStamp);
			// "atms" is left out entirely when there are no attempts, rather than written as an
			// empty array.
			if (attempts != null && attempts.size() > 0) {
				JSONArray attemptsArray = new JSONArray();
				for (int i = 0; i < attempts.size(); i++) {
					attemptsArray.put(attempts.get(i).getJSONObject());
				}
				object.put("atms", attemptsArray);
			}
			object.put("r", result);
			object.put("ct", StringUtils.null2Empty(connectionType));
			object.put("et", endTimeStamp);

		} catch (JSONException e) {
			Logger.error(logTag6, "JSONException:", e.getMessage());
		}
		return object;
	}
}
