package com.sollevel.sqm;

import com.sollevel.util.StringUtils;

import java.util.Hashtable;

/**
 * This is the base store for all SQM records. Keys and values are never null, because Hashtable
 * rejects null.
 */
public  class SQMHashtable extends Hashtable<String,String>
{	
	/*
	 * Returns the attribute value XML escaped.
	 */
	public String getAttribute(String fieldname)
	{
		// Escaping is applied on every read. Stored values stay raw for callers that insert markup
		// themselves.
		return StringUtils.XmlEscape(getRawAttribute(fieldname));
	}
	
	public String getRawAttribute(String fieldname)
	{
		String val = super.get(fieldname);
		// A missing attribute is returned as an empty string
		val = val==null?"":val;
		return val;
	}
	
	/*
	 * Stores the attribute; a null value is stored as an empty string.
	 */
	public SQMRecord.SQM_ERR_CODE setAttribute(String key, String value)
	{
		// Rejects an empty or null key with an error code instead of letting the Hashtable throw.
		if (key == null || key.length() == 0)
		{
			return SQMRecord.SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS;
		}
		super.put(key, value == null?"":value);
		return SQMRecord.SQM_ERR_CODE.ERR_SUCCESS;
	}
}
