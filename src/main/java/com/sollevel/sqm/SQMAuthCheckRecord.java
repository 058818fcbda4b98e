package com.sollevel.sqm;

import android.content.Context;

import java.io.File;

/**
 * SQM diagnostic record for the auth check.
 * 
 * The record is formatted as:
 * <diag>
 *		extAttr1 .. extAttr4 attributes
 *		<payload payloadType="authcheck" ...>{payload string}</payload>
 * </diag>
 */

class SQMAuthCheckRecord extends SQMHashtable implements SQMRecord
{
	private String recType;
	private String subRecType;
	private String payload;

	public SQMAuthCheckRecord()
	{
	}

	/**
	 * This function returns the authcheck payload string
	 * @ret String
	 */
	private String getPayload() {
		// This may be null if setPayload was never called. The formatter then writes the literal
		// text "null".
		return payload;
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
			// The tag name is the field name itself, so the field name must be a valid XML element
			// name.
			sb.append(String.format("<%s>%s</%s>\n", fieldname, val, fieldname));
		}
	}

	/*
	 * Records of this type are appended to the authcheck_diag.xml file.
	 */
	public boolean appendFile()
	{
		return true;
	}

	/*
	 * Builds payload section of the auth check diagnostic report
	 * 
	 * @param none
	 * 
	 * @return String in the format
	 * 	<payload payloadType="authcheck" version="2" timestamp="34543564632"> {payload string} </payload>
	 */
	String buildPayloadXml()
	{
		// Unlike the ACA record, the payload string is inserted without XML escaping, and the
		// version is 2. The timestamp is in milliseconds.
		return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "authcheck",
				2, System.currentTimeMillis(), getPayload());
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

		// Only extAttr1 to extAttr4 are written as elements. All other stored keys go nowhere
		// unless they are in the payload.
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
		// Auth check records are appended to authcheck_diag.xml in the SQM directory.
		return (new File(context.getDir("SQM", Context.MODE_PRIVATE), "authcheck_diag.xml")).toString();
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
		// This is the name of the copy that is sent, kept separate from the file that is appended
		// to.
		return (new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_authcheck_diag.xml")).toString();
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

	/** Sets the auth check payload
	 * 
	 * @param payload Payload string
	 */
	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setRecType(String recType)
	{
		this.recType = recType;
	}
}
