package com.sollevel.sqm;

import android.content.Context;
import android.text.TextUtils;

import com.sollevel.aca.AcaMigrationData;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQM diagnostic record for the ACA migration.
 * 
 * The record is formatted as:
 * <diag>
 *		extAttr1 .. extAttr4 attributes
 *		<payload payloadType="acamigration" ...>{migration record as JSON}</payload>
 * </diag>
 */

class SQMAcaDiagRecord extends SQMHashtable implements SQMRecord
{
	private String recType;
	private String subRecType;
	private AcaMigrationData payload;

	public SQMAcaDiagRecord()
	{
	}

	/**
	 * This function returns the aca migration request parameters as a json object
	 * @parm RequestData object
	 * @ret JSON object
	 */
	private JSONObject toRequestParamsJson(AcaMigrationData.RequestData req) 
	{
		JSONObject  json = new JSONObject();

		if (req != null) {
			try {
				json.put("lang", req.getLang());
				json.put("targetplatform", req.getTargetplatform());
				json.put("targetclass", req.getTargetclass());
				json.put("productname", req.getProductname());
				json.put("productversion", req.getProductversion());
				json.put("guid", req.getGuid());
				json.put("manufacturer", req.getManufacturer());
				json.put("model", req.getModel());
				json.put("username", req.getUsername());
				json.put("passwordpresent", req.getPasswordpresent());
				json.put("profileid", req.getProfileid());
				json.put("customerid", req.getCustomerid());
				json.put("dialerid", req.getDialerId());
				json.put("timeStamp", req.getTimestamp());
				json.put("emailaddress", req.getEmailaddress());

			} catch (JSONException e) {
				Logger.e("SQMAcaDiagnosticRecord", e.getMessage() );
			}
		}

		return json;
	}

	/**
	 * This function returns the aca migration response as a json object
	 * @parm ResponseData object
	 * @ret JSON object
	 */
	private JSONObject toResponseJson(AcaMigrationData.ResponseData resp) 
	{
		JSONObject  json = new JSONObject();

		if (resp != null) {
			try {
				json.put("httpResponseCode", resp.getHttpResponseCode());
				json.put("error", resp.getError());
				json.put("acaMigrationResponseCode", resp.getAcaMigarationResponseCode());
				json.put("timeStamp", resp.getTimestamp());
				// The username is added only when the migration response code is "Success",
				// compared without regard to case. An empty or null code leaves it out.
				if (!StringUtils.isNullOrEmpty(resp.getAcaMigarationResponseCode()) && 
						resp.getAcaMigarationResponseCode().equalsIgnoreCase("Success")) {
					json.put("username", resp.getUsername());
				}

			} catch (JSONException e) {
				Logger.e("SQMAcaDiagnosticRecord", e.getMessage() );
			}
		}

		return json;
	}


	/**
	 * This function creates the aca migration record json formatted string
	 * @ret String, empty if no payload is set
	 */
	private String getMigrationRecordJson() {
		// Returns an empty string when no payload is set, so the payload element then holds only
		// spaces.
		String migrationRecord = "";

		if (payload != null) {
			// A null request or response object gives an empty JSON object, so both keys are
			// always present in the record.
			JSONObject reqJson = toRequestParamsJson(payload.requestData);
			JSONObject respJson = toResponseJson(payload.responseData);

			JSONObject migrations = new JSONObject();
			try {
				JSONObject  record = new JSONObject();
				record.put("acaRequestParams", reqJson);
				record.put("acaMigrationResponse", respJson);
				migrations.put("acaMigrationRecord", record);
			} catch (JSONException e) {
				Logger.e("SQMAcaDiagnosticRecord", e.getMessage() );
			}
			migrationRecord = migrations.toString();
		}

		return migrationRecord;
	}


	/*
	 * Adds attribute in XML format without self closing xml tag
	 * @param sb     StringBuffer to append the attribute in XML format
	 * @param fieldname  Fieldname is the tag/key for the attribute. In XML format will look like <Tag>Value</Tag>
	 */
	protected void addAttribute(StringBuffer sb, String fieldname)
	{
		// getAttribute escapes the value, and a missing key returns an empty string. Empty values
		// therefore produce no tag at all.
		String val = getAttribute(fieldname);
		if (val != null && val.length() > 0)
		{
			sb.append(String.format("<%s>%s</%s>\n", fieldname, val, fieldname));
		}
	}

	/*
	 * Records of this type are appended to the aca_diag.xml file.
	 */
	public boolean appendFile()
	{
		return true;
	}

	/*
	 * Builds payload section of the aca migration diagnostic report
	 * 
	 * @param none
	 * 
	 * @return String in the format
	 * 	<payload payloadType="acamigration" version="1" timestamp="34543564632"> {json string} </payload>
	 */
	String buildPayloadXml()
	{
		// The timestamp is milliseconds since the epoch, taken when the record is formatted rather
		// than when it was created.
		return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "acamigration",
				1, System.currentTimeMillis(), TextUtils.htmlEncode(getMigrationRecordJson()));
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#containsKey(java.lang.Object)
	 */
	public boolean containsAttribute(String fieldname)
	{
		return containsKey(fieldname);
	}

	public String formatACRecordFields()
	{
		StringBuffer sb = new StringBuffer(1024);

		addAttribute(sb, "extAttr1");
		addAttribute(sb, "extAttr2");
		addAttribute(sb, "extAttr3");
		addAttribute(sb, "extAttr4");

		sb.append(buildPayloadXml());

		// Missing extAttr fields are left out. The payload element is always written.
		return String.format("<diag>%s</diag>", sb);
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getAtrributeValue(java.lang.String)
	 */
	public String getAtrributeValue(String name)
	{
		return this.get(name);
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getFileName(android.content.Context)
	 */
	public String getFileName(Context context)
	{
		// The record goes into the private app directory "SQM". Because appendFile is true,
		// records accumulate in aca_diag.xml.
		return (new File(context.getDir("SQM", Context.MODE_PRIVATE), "aca_diag.xml")).toString();
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getFormattedRecord(android.content.Context)
	 */
	public String getFormattedRecord(Context context)
	{
		return formatACRecordFields();
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getRecType()
	 */
	public String getRecType()
	{
		return recType;
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getSQMLogFileName(android.content.Context)
	 */
	public String getSQMLogFileName(Context context)
	{
		return getFileName(context);
	}

	public String getSendFileName(Context context)
	{
		// This is a separate file name from the log file, so the file being sent is kept apart
		// from the one still being appended to.
		return (new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_aca_diag.xml")).toString();
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getSubRecType()
	 */
	public String getSubRecType()
	{
		return subRecType;
	}

	public String getXMLFooter()
	{
		// The footer and header wrap the appended diag elements into a single sqmList document.
		return "</sqmList>";
	}

	public String getXMLHeader()
	{
		return "<sqmList>";
	}

	/**Sets the aca migration payload object
	 * 
	 * @param payload AcaMigrationData object
	 */
	public void setPayload(AcaMigrationData payload) {
		this.payload = payload;
	}

	public void setRecType(String recType)
	{
		this.recType = recType;
	}
}
