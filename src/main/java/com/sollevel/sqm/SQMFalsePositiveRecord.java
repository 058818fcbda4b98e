package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class creates the SQM false positive record.
 *  The payload is a JSON object of the form:
 *  {"fpr": {"reasonCode": .., "BSSIDs": [..], "Loc": {"Lat": .., "Lon": .., "Source": ..}}}
 *  BSSIDs and Loc are only present when set.
 */

class SQMFalsePositiveRecord extends SQMHashtable implements SQMRecord
{
	private String recType;
	private String subRecType;
	private List<String> bssids;
	private static String logTag = "OM.SQMFalsePositiveRecord";

	public SQMFalsePositiveRecord()
	{
	}

	/**
	 * This function creates a JSON array object based on the bssid list
	 * @ret JSONArray, or null if the list is empty
	 */
	private JSONArray buildBssidArray() {

		JSONArray entries = null;

		// This reads the field into a local so that the null check and the loop both see the same
		// list.
		List<String> bssids = this.bssids;

		// Returns null for a null or empty list, so the BSSIDs key is left out instead of being
		// written as an empty array.
		if (bssids != null && bssids.size() > 0) {
			entries = new JSONArray();
			Iterator<String> iter = bssids.iterator(); //get iterator 
			while( iter. hasNext() ) { 
				entries.put(iter.next()); 
			}
		}
		return entries;
	}

	/**
	 * This function creates a JSON object of type FPR
	 * 
	 * @ret Json object of Type FPR
	 */
	private JSONObject buildFprObject() {
		JSONObject  fprJson = new JSONObject();

		try {
			// reasonCode is always written. If it is missing, the value is an empty string.
			fprJson.put("reasonCode", getAttribute("reasonCode"));

			JSONArray bssids = buildBssidArray();
			if (bssids != null)
				fprJson.put("BSSIDs", bssids);

			String lat = getAttribute("Lat");
			String lon = getAttribute("Lon");

			// Loc is added when either Lat or Lon is non-empty. Its other field may then be an
			// empty string.
			if (!StringUtils.isNullOrEmpty(lat) || !StringUtils.isNullOrEmpty(lon)) {
				fprJson.put("Loc", buildLocationObject());
			}

		} catch (JSONException e) {
			// On a JSON error, the fields added so far are kept.
			Logger.e(logTag, e.getMessage() );
		}

		return fprJson;
	}

	/**
	 * This function creates the location json object from the stored lat, lon and source
	 * 
	 * @ret Json object of Type Location
	 */
	private JSONObject buildLocationObject() {
		JSONObject  locJson = new JSONObject();

		try {
			locJson.put("Lat", getAttribute("Lat"));
			locJson.put("Lon", getAttribute("Lon"));
			locJson.put("Source", getAttribute("Source"));

		} catch (JSONException e) {
			Logger.e(logTag, e.getMessage() );
		}

		return locJson;
	}

	/**
	 * This function returns the false positive record json formatted string
	 * @ret String
	 */
	private String buildFprJson() {
		JSONObject fpr = new JSONObject();
		try {
			fpr.put("fpr", buildFprObject() );

		} catch (JSONException e) {
			Logger.e(logTag, e.getMessage() );
		}

		return fpr.toString();
	}


	/*
	 * Adds attribute in XML format without self closing xml tag
	 * @param sb     StringBuffer to append the attribute in XML format
	 * @param fieldname  Fieldname is the tag/key for the attribute. In XML format will look like <Tag>Value</Tag>
	 */
	protected void addAttribute(StringBuffer sb, String fieldname)
	{
		String val = getAttribute(fieldname);
		if (val != null && val.length() > 0)
		{
			sb.append(String.format("<%s>%s</%s>\n", fieldname, val, fieldname));
		}
	}

	/*
	 * Records of this type are appended to the sqm_false_positive.xml file.
	 */
	public boolean appendFile()
	{
		return true;
	}

	/*
	 * Builds payload section of the false positive report
	 * 
	 * @param none
	 * 
	 * @return String in the format
	 * 	<payload payloadType="fpr" version="2" timestamp="34543564632"> {json string} </payload>
	 */
	String buildPayloadXml()
	{
		// The version is 2 and the timestamp is in milliseconds. The JSON is put in the element as
		// is.
		return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "fpr",
				2, System.currentTimeMillis(), buildFprJson());
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#containsKey(java.lang.Object)
	 */
	public boolean containsAttribute(String fieldname)
	{
		return containsKey(fieldname);
	}

	public String formatFPRecordFields()
	{
		StringBuffer sb = new StringBuffer(1024);

		// Only three extAttr fields are written for this record, unlike the other diag records.
		addAttribute(sb, "extAttr1");
		addAttribute(sb, "extAttr2");
		addAttribute(sb, "extAttr3");

		sb.append(buildPayloadXml());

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
		return (new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_false_positive.xml")).toString();
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getFormattedRecord(android.content.Context)
	 */
	public String getFormattedRecord(Context context)
	{
		return formatFPRecordFields();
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
		return (new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_sqm_false_positive.xml")).toString();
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
		return "</sqmList>";
	}

	public String getXMLHeader()
	{
		return "<sqmList>";
	}

	/**Sets the bssids list 
	 * 
	 * @param bssids   list of BSSIDs
	 */
	public void setBSSIDS(List<String> bssids) {
		// The list is stored by reference, so later changes by the caller show up in the next
		// record that is formatted.
		this.bssids = bssids;
	}

	public void setRecType(String recType)
	{
		this.recType = recType;
	}
}
