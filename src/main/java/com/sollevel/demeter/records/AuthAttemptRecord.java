/*
 * Describes one authentication attempt and turns it into a single JSON object. It holds scalar
 * fields such as auth type, result, session id, status code, login-sequence id and redirect
 * values, plus lists of forms, pages and nested curation records. A caller fills an
 * AuthAttemptRecordBuilder and calls build, because the record's constructor is package-private.
 * The constructor takes the builder's lists by reference, so strings appended to the builder after
 * build also appear in the record. getJSONObject reads every field on each call and leaves out
 * empty lists and null values.
 */
package com.sollevel.demeter.records;

import java.util.LinkedList;
import java.util.List;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthAttemptRecord.
 */
public class AuthAttemptRecord extends Record
{
    private String auth;
    private int result;

    private String sessionId;
    private int sqmStatusCode;

    private String dsLoginSquence;
    /**
     * These defaults, and the list initializers below, are always replaced in the constructor by
     * the builder's values, which start at the same -1 and 1.
     */
    private int redirectFlag = -1;
    private int numberRedirect = 1;

    private List<String> forms = new LinkedList<String>();
    private List<String> pages = new LinkedList<String>();
    private List<CurationRecord> curationRecords;
    private static String logTag7 = "OM.AuthAttemptRecord";

    /**
     * AuthAttemptRecordBuilder.
     */
    public static class AuthAttemptRecordBuilder extends Record.RecordBuilder
    {
        private String auth;
        private int result;
        private int sqmStatusCode;
        private String sessionId;

        private List<CurationRecord> curationRecords;
        private List<String> forms;
        private List<String> pages;
        /**
         * These fields are public, and redirectFlag has no setter, so it moves off -1 only by
         * assigning this field directly.
         */
        public String dsLoginSequence;
        public int redirectFlag = -1;
        public int numberRedirect = 1;

        /**
         * Creates the three lists up front. addForm and addPage only append to them and nothing
         * replaces them, so forms and pages are never null, while addCurationRecords may swap in
         * any list, null included.
         */
        public AuthAttemptRecordBuilder(){
            curationRecords = new LinkedList<CurationRecord>();
            forms = new LinkedList<String>();
            pages = new LinkedList<String>();
        }

        /**
         * Add an AuthType.
         * @param auth AuthType
         * @return linked {@code AuthAttemptRecordBuilder}
         */
        public AuthAttemptRecordBuilder addAuth(String auth){
            this.auth = auth;
            return this;
        }

        /**
         * Add Curation records.
         * @param curationRecords
         * @return linked {@code AuthAttemptRecordBuilder}
         */
        public AuthAttemptRecordBuilder addCurationRecords(List<CurationRecord> curationRecords){
            this.curationRecords = curationRecords;
            return this;
        }
        public AuthAttemptRecordBuilder addDSLoginSequence(String dsId){
            dsLoginSequence = dsId;
            return this;
        }
        /**
         * Add a form.
         * @param form
         * @return linked {@code AuthAttemptRecordBuilder}
         */
        public AuthAttemptRecordBuilder addForm(String form){
            // Appends rather than replaces, so calling it with "a" and then "b" serializes as
            // "frm": ["a","b"].
            forms.add(form);
            return this;
        }

        public AuthAttemptRecordBuilder addNumberRedirect(int redirect)
        {
            this.numberRedirect = redirect;
            return this;
        }

        /**
         * Add a page.
         * @param page
         * @return linked {@code AuthAttemptRecordBuilder}
         */
        public AuthAttemptRecordBuilder addPage(String page){
            pages.add(page);
            return this;
        }
        /**
         * Add a result.
         *
         * @param result
         * @return linked {@code AuthAttemptRecordBuilder}.
         */
        public AuthAttemptRecordBuilder addResult(int result){
            this.result = result;
            return this;
        }

        /**
         * Add a SQM status code
         * @param sqmStatusCode
         * @return linked {@code AuthAttemptRecordBuilder}
         */
        public AuthAttemptRecordBuilder addSQMStatusCode(int sqmStatusCode){
            this.sqmStatusCode = sqmStatusCode;
            return this;
        }

        /**
         * Add a session id.
         * @param sessionId
         * @return linked {@code AuthAttemptRecordBuilder}
         */
        public AuthAttemptRecordBuilder addSessionId(String sessionId){
            this.sessionId = sessionId;
            return this;
        }

        /**
         * Build a instance of AuthAttemptRecord.
         *
         * @return a instance of AuthAttemptRecord.
         */
        public AuthAttemptRecord build(){
            return new AuthAttemptRecord(this);
        }
    }
    /**
     * Constructor.
     *
     * @param builder builder.
     */
    AuthAttemptRecord(AuthAttemptRecordBuilder builder){
        super(builder);
        this.auth = builder.auth;
        this.result = builder.result;
        this.sessionId = builder.sessionId;
        this.sqmStatusCode = builder.sqmStatusCode;
        this.dsLoginSquence = builder.dsLoginSequence;
        this.redirectFlag = builder.redirectFlag;
        this.numberRedirect = builder.numberRedirect;

        this.curationRecords = builder.curationRecords;
        this.forms = builder.forms;
        this.pages = builder.pages;
    }

    @Override
    public JSONObject getJSONObject(){
        JSONObject object = new JSONObject();
        try
        {
            // Keys are short codes: "a" auth, "r" result, "usid" session id, "sc" status code,
            // "st"/"et" start and end times, "rf"/"nr" redirect flag and count.
            object.put("a", StringUtils.null2Empty(auth));
            object.put("st", startTimeStamp);
            object.put("r", result);
            object.put("usid", StringUtils.null2Empty(sessionId));
            object.put("sc", sqmStatusCode);
            object.put("et", endTimeStamp);

            // With org.json, putting a null value removes the key, so "dsid" is absent when
            // addDSLoginSequence was never called.
            object.put("dsid", dsLoginSquence);
            object.put("rf", redirectFlag);
            object.put("nr", numberRedirect);
            JSONArray formJson = new JSONArray();
            for (String form : forms){
                formJson.put(form);
            }
            JSONArray pageJson = new JSONArray();
            for (String page : pages){
                pageJson.put(page);
            }
            // Empty arrays are not written, so an attempt with no addForm or addPage calls has
            // neither "frm" nor "pgsrc".
            if (formJson.length() > 0){
                object.put("frm", formJson);
            }
            if (pageJson.length() > 0){
                object.put("pgsrc", pageJson);
            }

            JSONArray curationJson = new JSONArray();
            // The null check covers addCurationRecords(null). Each curation record is serialized
            // in list order, and "curr" is written only if at least one was added.
            if (curationRecords != null && curationRecords.size() > 0){
                for (CurationRecord curationRecord : curationRecords){
                    curationJson.put(curationRecord.getJSONObject());
                }

            }
            if (curationJson.length() > 0){
                object.put("curr", curationJson);
            }
        } catch (JSONException e)
        {
            // Any put failure is logged, and the fields written before it are still returned.
            Logger.error(logTag7, "JSONException:",e.getMessage());
        }
        return object;
    }
}
