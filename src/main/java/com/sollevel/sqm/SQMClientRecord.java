package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.StringUtils;

import java.io.File;

/**
 * SQM record holding the client details.
 * 
The below information is stored in a hashtable as key value pairs
timestamp
clientId
companyId
installid
product
productcomponents
profiles - all profile info in xml
networkDirectories
hostDevice

locale
os
osVersion

 */

class SQMClientRecord extends SQMHashtable implements SQMRecord
{
	private String recType;
	private String subRecType;

	public SQMClientRecord()
	{

	}

	/**
	 * Empty locale, os or osVersion values are left out, so the environment element can be empty.
	 */
	private String buildEnvironmentXml()
	{
		StringBuffer sb = new StringBuffer(256);
		addAttribute(sb, "locale");
		addAttribute(sb, "os");
		addAttribute(sb, "osVersion");
		return sb.toString();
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
	 * Client records are not appended to an existing file.
	 */
	public boolean appendFile()
	{
		// Each client record replaces sqm_client.xml instead of being appended to it.
		return false;
	}

	/**
	 * @param fieldname
	 * @return true if the attribute is present
	 */
	public boolean containsAttribute(String fieldname)
	{
		return containsKey(fieldname);
	}

	/* (non-Javadoc)
	 * All SQM client records are considered equal.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public synchronized boolean equals(Object o)
	{
		// This compares the record's string with itself, so the result is true for any argument,
		// including null.
		return this.toString().equals(this.toString());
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
		return (new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_client.xml")).toString();
	}

	/**
	 * @see com.sollevel.sqm.SQMRecord#getFormattedRecord(android.content.Context)
	 */
	public String getFormattedRecord(Context context)
	{
		/*
		 * <clientList>
				<client>
					<clientId/>
					<companyId />
					<environment />
					<installId/>
					<product/>
					<productcomponents/>
					<profiles/>
					<networkDirectories/>
					<hostDevice/>
				</client>
			</clientList>
		 */
		String clientId = String.format("<clientId timestamp=\"%s\">%s</clientId>", getAttribute("timestamp"),
				getAttribute("clientId"));
		String companyId = getAttribute("companyId");
		// companyId, networkDirectories and hostDevice are left out entirely when empty. The other
		// elements are always written, even with empty values.
		companyId = StringUtils.isNullOrEmpty(companyId)?"":String.format("<companyId>%s</companyId>", companyId);
		
		String environment = String.format("<environment>%s</environment>", buildEnvironmentXml());
		String installId = String.format("<installId>%s</installId>", getAttribute("installid"));
		// product, productcomponents, profiles, networkDirectories and hostDevice use raw values.
		// They are inserted as markup without escaping, so they must already be well formed XML.
		String products = String.format("<products><product>%s %s</product></products>", getRawAttribute("product"), getRawAttribute("productcomponents"));
		String profiles = String.format("<profiles>%s</profiles>", getRawAttribute("profiles"));
		String networkDirectories = getRawAttribute("networkDirectories");
		networkDirectories = StringUtils.isNullOrEmpty(networkDirectories)?"":String.format("<networkDirectories>%s</networkDirectories>", networkDirectories);
		String hostDevice = getRawAttribute("hostDevice");
		hostDevice = StringUtils.isNullOrEmpty(hostDevice)?"":String.format("<hostDevice>%s</hostDevice>", hostDevice);
		
		// The parts are joined with spaces. A part that was left out still leaves its separating
		// space.
		String formattedRecord = String.format("<clientList><client>%s %s %s %s %s %s %s %s</client></clientList>",
				clientId, companyId, environment, installId, products, profiles,networkDirectories,hostDevice);
		return formattedRecord;
	}
	/*
	 * (non-Javadoc)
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

	/**
	 * (non-Javadoc)
	 * @see com.sollevel.sqm.SQMRecord#getSubRecType()
	 */
	public String getSubRecType()
	{
		return subRecType;
	}
	
	public void setRecType(String type)
	{
		this.recType = type;
	}
}
