package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores logoff urls in the default shared preferences.
 */
public class LogOffUrlStore {

    /**
     * Static, so every instance shares the preferences that the last load() call set; calling add
     * or get before load() throws a NullPointerException.
     */
    private static SharedPreferences prefs;
  
    /**
     * Adds an entry in the store.  
     * 
     * @param ssid The key for the entry
     * @param logOffUrl The logoff url to store
     */
	public void add(String ssid,String logOffUrl)
	{		
		SharedPreferences.Editor edit = prefs.edit();	
		// The key is the ssid with ".logoff" added, so all entries sit in the app's default
		// preferences next to other settings.
		edit.putString(ssid + ".logoff", logOffUrl);		
		// commit() writes to disk synchronously on the calling thread.
		edit.commit();
	}
	/**
	 * gets the logoff url form the store
	 * @param ssid the key for retreiving the url
	 * @return the logoff url
	 */
	public String getLogOffUrl(String ssid)
	{
		// When no url has been stored for the ssid, this returns an empty string rather than null.
		String value = prefs.getString(ssid + ".logoff", "");
		return value;
	}
	
	/**
	 * Loads the storage.
	 * @param ctx The current application context.
	 */
	public void load(Context ctx)
	{
	    prefs = PreferenceManager.getDefaultSharedPreferences(ctx);    
	}

	/**
	 * Create a representation of current LogOffUrl store in string format.
	 * 
	 * @return The current logoff url in string format.
	 */
	public String toString()
	{		
		// Lists every entry in the default preferences, including ones not written by this class.
		return prefs.getAll().toString();
	}
    
}
