package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a fetched page: the user agent used, the redirect type
 * and the page content.
 */
public class PageSourceRecord extends Record {

	private String userAgent;
	private int redirectType;
	private String pageContent;

    /**
     * PageSourceRecordBuilder
     */
	public static class PageSourceRecordBuilder extends Record.RecordBuilder {

		private String userAgent;
		private int redirectType;
		private String pageContent;


        /**
         * Add a page content
         *
         * @param pageContent a page content.
         * @return    linked {@code PageSourceRecordBuilder}.
         */
        public PageSourceRecordBuilder addPageContent(String pageContent) {
			this.pageContent = pageContent;
			return this;
		}

        /**
         * Add a redirect type
         *
         * @param redirectType a redirect type.
         * @return    linked {@code PageSourceRecordBuilder}.
         */
        public PageSourceRecordBuilder addRedirectType(int redirectType) {
			this.redirectType = redirectType;
			return this;
		}

        /**
         * Add a user agent.
         *
         * @param userAgent a user agent.
         * @return    linked {@code PageSourceRecordBuilder}.
         */
        public PageSourceRecordBuilder addUserAgent(String userAgent) {
			this.userAgent = userAgent;
			return this;
		}

        /**
         * Build a PageSource.
         *
         * @return a PageSource.
         */
        public PageSourceRecord build() {
			return new PageSourceRecord(this);
		}
	}

    /**
     * Constructor.
     *
     * @param builder  Builder.
     */
	public PageSourceRecord(PageSourceRecordBuilder builder) {
		super(builder);
		this.userAgent = builder.userAgent;
		this.redirectType = builder.redirectType;
		this.pageContent = builder.pageContent;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();

		try {
			// Null user agent and content become "". The redirect type defaults to 0 when it was
			// never set.
			object.put("ua", StringUtils.null2Empty(this.userAgent));
			object.put("rd", redirectType);
			object.put("ct", StringUtils.null2Empty(pageContent));
		} catch (JSONException e) {
			Logger.error("OM.PageSourceRecord", "JSONException:", e.getMessage());
		}
		return object;
	}


}
