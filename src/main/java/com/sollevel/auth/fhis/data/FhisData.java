package com.sollevel.auth.fhis.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * FhisData is the data object that represents the database blob  
 * for any given wi-fi network.
 */
public final class FhisData extends FhisDataBase implements Serializable
{
	// Data loaded for a specific wi-fi network ssid
	// is in a tree structure. The values in the regex 
	// map are keys to the action map.
	
	// Regex Map:  key -> regex, value -> actionID
	private HashMap<String, String>         mRegexMap  = new HashMap<String, String>();
	
	// Action Map: key -> actionID, value -> FhisAction object representing the action and response
	private HashMap<String, FhisAction>     mActionMap = new HashMap<String, FhisAction>();	
	
	private String							mRawData;
	
	public FhisData()
	{
	}
	
	/**
	 * Builds a string such as "(k1,v1)(k2,v2)". A null value throws NullPointerException, and the
	 * action map can hold null actions.
	 */
	private String formatMap(HashMap<String, ? extends Object> map)
	{
		StringBuilder builder = new StringBuilder();
		Iterator<? extends Map.Entry<String, ? extends Object>> iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, ? extends Object> entry = (Map.Entry<String, ? extends Object>) iter.next();
			builder.append("(" + entry.getKey());
			builder.append("," );
			builder.append(entry.getValue().toString() + ")");
		}
		return builder.toString();
	}	
	
	/**
	 * The first action stored for an id wins, and later duplicates are ignored. A null id is
	 * dropped, but a null action is stored.
	 */
	public void addActionData(String actionID, FhisAction action)
	{
		if (actionID != null)
		{
			if (!mActionMap.containsKey(actionID))
			{
				mActionMap.put(actionID, action);
			}
		}
	}
	
	/**
	 * The first mapping for a regex wins, and a null regex is ignored.
	 */
	public void addRegexData(String regex, String actionID)
	{
		if (regex != null)
		{
			if (!mRegexMap.containsKey(regex))
			{
				mRegexMap.put(regex, actionID);
			}
		}
	}
	
	/**
	 * Get's the action ID for a given regex.
	 */
	public String getActionId(String regex)
	{
		String result = null;
		if (regex != null)
		{
			result = mRegexMap.get(regex);
		}
		return result;
	}
	
	/**
	 * Gets a fhis action for a given action ID
	 */
	public FhisAction getFhisAction(String actionID)
	{
		FhisAction result = null;
		if (actionID != null)
		{
			result = mActionMap.get(actionID);
		}
		return result;
	}
	
	public String getRawData()
	{
		return mRawData;
	}
	
	/**
	 * Returns the live key set of the map, so removing from it changes this object.
	 */
	public Set<String> getRegexList()
	{
		return mRegexMap.keySet();
	}
	
	public void setRawData(String data)
	{
		mRawData = data;
	}
	
	
	@Override
	public String toString()
	{
		return "FhisData [mRegexMap=" + formatMap(mRegexMap) +
			   ", mActionMap="        + formatMap(mActionMap) +
			   "]";
	}
}
