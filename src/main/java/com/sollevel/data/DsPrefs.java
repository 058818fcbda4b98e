/*
 * Wraps the "DsPref" SharedPreferences file as one process-wide instance holding a uuid, a
 * registered flag and a first-connection flag. The device id lives in a separate "hotspot" file
 * and is reached through static methods that open that file from the given context on every call.
 * Every write goes through commit, so the value is stored before the setter returns.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.Logger;

public class DsPrefs {

	private static final String PREFS_NAME = "DsPref";
	
	private static final String UUID = "ixvirio_uuid";
	private static final String DEVICE_ID = "device-id";
	private static final String IXVIRIO_REGISTERED = "ixvirio_registered";
	private static final String FIRST_CONNECTION = "first_connection";
	
	private static DsPrefs instance = null;
	
	private SharedPreferences prefs;
	
	private DsPrefs(Context context) {

		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Synchronized so that concurrent first calls build a single instance; later calls return that
	 * instance and ignore the context they pass.
	 */
	public static synchronized DsPrefs getInstance(Context context) {
		if(instance == null) {

			instance = new DsPrefs(context);
		}
		return instance;
	}

	/**
	 * return the device id stored in the "hotspot" preferences
	 * @return device id
	 */
	public static String getPrefDeviceId(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		return prefs.getString(DEVICE_ID,null);
	}
	
	/**
	 * check whether the deviceid is valid for DS
	 * @return boolean
	 */
	public static boolean isValidDeviceId(Context context) {
		
		// Reads from the "hotspot" file, not from the instance's "DsPref" file.
		String IdDeviceId = getPrefDeviceId(context);
		if(IdDeviceId == null) {
			
			Logger.info("DsPref", "device id is null");
			return false;
		}
		// A stored id is rejected when it equals this one fixed address string, compared ignoring
		// case; any other non-null value counts as valid.
		boolean retVal = !IdDeviceId.equalsIgnoreCase("02:00:00:00:00:00");
		
		return retVal;
	}
	
	/**
	 * write the device id to preferences 
	 */
	public static void setPrefDeviceId(Context context, String deviceId) {
		
		SharedPreferences prefs = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(DEVICE_ID,deviceId);
		edit.commit();
	}
	
	/**
	 * Clears only the "DsPref" file; the device id in the "hotspot" file survives, and afterwards
	 * the getters return their defaults: an empty uuid, first connection true and registered
	 * false.
	 */
	public void clearDsPref() {
        
        SharedPreferences.Editor edit = prefs.edit();
        
        edit.clear();
        
        edit.commit();
	}
	
	public String getUuid() {
		
	    return prefs.getString(UUID, "");
	}
	
	public boolean isDsFirstConnection() {
		
	    // Defaults to true, so a fresh install reports a first connection until
	    // setFirstConnectionDone stores false.
	    return prefs.getBoolean(FIRST_CONNECTION, true); 
	}
	
	public boolean isDsRegistered() {
		
	    return prefs.getBoolean(IXVIRIO_REGISTERED, false);
	}
	
	public void setDsRegistered(boolean isRegistered) {
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IXVIRIO_REGISTERED, isRegistered);
		edit.commit();
	}
	
	public void setFirstConnectionDone() {
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(FIRST_CONNECTION, false);
		edit.commit();
	}
	
	public void setUUID(String uuid) {
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(UUID, uuid);
		edit.commit();
	}
}
