package com.sollevel.sqm;

import android.content.Context;
import android.util.Base64;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQM FHIS Diagnostic Record
 * The stored attributes are collected into a JSON object, which is compressed
 * and Base64 encoded as the payload of the record.
 */

class SQMFhisRecord extends SQMHashtable implements SQMRecord
{
	private static String logTag = "OM.SQMFhisRecord";
	/**
	 * This is a shared static list of every FHIS file path produced, across all instances. Entries
	 * are never removed here.
	 */
	public static List<String>fileNameList = new ArrayList<String>();

	public SQMFhisRecord()
	{
	}


	/** 
	 * If the fieldname is present in this object then Add this to the input JSON object 
	 * 
	 */
	private void putIfPresent(JSONObject obj, String fieldname) 
	{
		try {
			// Empty or missing fields are left out of the JSON. The escaped value is the one that
			// gets stored.
			if (!StringUtils.isNullOrEmpty(getAttribute(fieldname))) {
				obj.put(fieldname, getAttribute(fieldname));	
			}

		} catch (JSONException e) {
			Logger.e(logTag, e.getMessage() );
		}
	}

	/**
	 * This function adds a file name to the file name list
	 * @param filename, file name
	 */
	public static void addFile(String filename) {

		// Null names and duplicates are ignored. contains makes each add take time that grows with
		// the list size.
		if (fileNameList != null) {
			if ((filename != null) && (!fileNameList.contains(filename))) {
				fileNameList.add(filename);
			}
		}
	}

	/**
	 * This function returns the compressed, Base64 encoded fhis payload
	 * @ret String
	 */
	private String buildConfigPayload() 
	{
		JSONObject config = new JSONObject();

		putIfPresent(config, "probeURL");
		putIfPresent(config, "captivePageSource");
		putIfPresent(config, "ssid");
		putIfPresent(config, "bssid");
		putIfPresent(config, "regexMatch");
		putIfPresent(config, "regex");
		putIfPresent(config, "fhisconfig");
		putIfPresent(config, "fhisActionsQueue");

		// The JSON is compressed, then Base64 encoded with NO_WRAP so the payload stays on one
		// line inside the XML element.
		byte[] b =	ZipUtil.compress(config.toString());

		String base64_payload = Base64.encodeToString(b, Base64.NO_WRAP);

		return base64_payload;
	}

	/**
	 * Returns whether the file name list contains the given file name
	 * @return true if the file name is in the list
	 */
	public static boolean fileListContains(String fileName) {
		return fileNameList.contains(fileName);
	}

	/*
	 * This method retrieves the SQM Fhis fileNameList
	 * 
	 * @param  none
	 * 
	 * @return List of String 
	 */
	public static List<String> getFileNameList() {
		return fileNameList; 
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
	 * Each FHIS record is written to its own file.
	 */
	public boolean appendFile()
	{
		return false;
	}

	/*
	 * Builds payload section of the FhisReport
	 * 
	 * @param none
	 * 
	 * @return String in the format
	 * 	<payload payloadType="fhis" version="3" timestamp="1345435646"> {base64 encoded string} </payload>
	 */
	String buildPayloadXml()
	{
		// The timestamp here is in seconds, unlike the other records, which use milliseconds.
		return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "fhis",
				3, getCurrentUnixTime(), buildConfigPayload());
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#containsKey(java.lang.Object)
	 */
	public boolean containsAttribute(String fieldname)
	{
		return containsKey(fieldname);
	}

	public String formatFhisRecordFields()
	{
		StringBuffer sb = new StringBuffer(1024);

		addAttribute(sb, "extAttr1");
		addAttribute(sb, "extAttr2");
		addAttribute(sb, "extAttr3");
		addAttribute(sb, "extAttr4");

		sb.append(buildPayloadXml());

		// Each FHIS file carries its own sqmList wrapper, because records are written one per
		// file.
		return String.format("<sqmList><diag>%s</diag></sqmList>", sb);
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getAtrributeValue(java.lang.String)
	 */
	public String getAtrributeValue(String name)
	{
		return this.get(name);
	}

	/**
	 * 
	 * @return current time in unix time
	 */
	public long getCurrentUnixTime() {
		long unixTime = (System.currentTimeMillis() / 1000L);    	   
		return unixTime;
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getFileName(android.content.Context)
	 */
	public String getFileName(Context context)
	{
		long unixTime = getCurrentUnixTime();

		// The name is built as ssid-extAttr2-seconds-sqm_fhis.xml, for example
		// "abc-x-1700000000-sqm_fhis.xml". The ssid is XML escaped, and path separators in the
		// name are replaced with underscores. Two calls in the same second with equal fields give the same path.
		String fileName = (getAttribute("ssid") + "-" + getAttribute("extAttr2") + "-" +
				unixTime + "-sqm_fhis.xml").replace('/', '_').replace('\\', '_');

		// Each call records the path in the shared list. Calling it twice in different seconds
		// registers two paths for the same record.
		int index = fileNameList.size(); 
		File fhisFile = new File(context.getDir("SQM", Context.MODE_PRIVATE), fileName);

		if (fileNameList != null) {
			if (!fileNameList.contains(fhisFile.toString())) {
				// Adding at index size is the same as appending at the end of the list.
				fileNameList.add(index, fhisFile.toString());
			}
		}

		return fhisFile.toString();
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getFormattedRecord(android.content.Context)
	 */
	public String getFormattedRecord(Context context)
	{
		return formatFhisRecordFields();
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getRecType()
	 */
	public String getRecType()
	{
		return null;
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getSQMLogFileName(android.content.Context)
	 */
	public String getSQMLogFileName(Context context)
	{
		return getFileName(context);
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getSubRecType()
	 */
	public String getSubRecType()
	{
		return null;
	}

	public void setRecType(String recType)
	{
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#setAttribute(java.lang.String, java.lang.String)
	 */
	public SQM_ERR_CODE setAttribute(String key, String value)
	{
		// An empty or null key is rejected. A null value is stored as an empty string, because
		// Hashtable does not accept null values.
		if (key == null || key.length() == 0)
		{
			return SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS;
		}
		// A null value is stored as an empty string
		super.put(key, value == null?"":value);
		return SQM_ERR_CODE.ERR_SUCCESS;
	}
}
