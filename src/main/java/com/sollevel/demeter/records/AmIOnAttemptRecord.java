package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single AmIOn attempt: the probed url, its page source
 * and the http status code.
 */
public class AmIOnAttemptRecord extends Record {

	private String url;
	private PageSourceRecord pageSource;
	private int statusCode;


    /**
     * AmIOnAttemptRecordBuilder
     *
     */
	public static class AmIOnAttemptRecordBuilder extends Record.RecordBuilder {
		private String url;
		private PageSourceRecord pageSource;
		private int statusCode;


        /**
         * Add a http status code
         *
         * @param statusCode a http status code.
         * @return    linked {@code AmIOnAttemptRecordBuilder}.
         */
        public AmIOnAttemptRecordBuilder addHttpStatusCode(int statusCode) {
			this.statusCode = statusCode;
			return this;
		}

        /**
         * Add page source record
         *
         * @param pageSource {@code PageSourceRecord}.
         * @return    linked {@code AmIOnAttemptRecordBuilder}.
         */
        public AmIOnAttemptRecordBuilder addPageSourceRecord(PageSourceRecord pageSource) {
			this.pageSource = pageSource;
			return this;
		}

        /**
         * Add url
         *
         * @param url a url.
         * @return    linked {@code AmIOnAttemptRecordBuilder}.
         */
        public AmIOnAttemptRecordBuilder addUrl(String url) {
			this.url = url;
			return this;
		}

        /**
         * Build a AmIOnAttemptRecord.
         *
         * @return an AmIOnAttemptRecord.
         */
        public AmIOnAttemptRecord build() {
			return new AmIOnAttemptRecord(this);
		}
	}

    /**
     * Constructor.
     *
     * @param builder Builder.
     */
	public AmIOnAttemptRecord(AmIOnAttemptRecordBuilder builder) {
		super(builder);
		this.url = builder.url;
		this.pageSource = builder.pageSource;
		this.statusCode = builder.statusCode;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("st", startTimeStamp);
			object.put("et", endTimeStamp);
			object.put("ur", StringUtils.null2Empty(this.url));
			// With no page source record, "pgsrc" holds an empty string instead of an object, so
			// readers must accept either type.
			object.put("pgsrc", pageSource != null ? pageSource.getJSONObject() : "");
			object.put("sc", statusCode);
		} catch (JSONException e) {
			// On a JSON error this logs and returns whatever fields were put before the failure.
			Logger.error("OM.AmIOnAttemptsRecord", "JSONException:", e.getMessage());
		}
		return object;
	}

}
