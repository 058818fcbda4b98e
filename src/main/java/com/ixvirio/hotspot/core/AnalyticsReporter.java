/*
 * Keeps analytics counters and strings in one private SharedPreferences file and turns them into a
 * JSON string for reporting. Each accessor reopens that file by name and writes with commit, so
 * the object holds no copy of the values. Callers can also register in-memory maps under a prefix.
 * getJSON merges those maps into its output as "prefix_key" entries, and clear() empties them
 * along with the stored preferences. The constructor registers the validation map under "val", so
 * it takes part from the start.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Stores analytics in a SharedPreferences bundle with a certain identifier and serializes it to a JSON {@link String}
 * 
 */
public class AnalyticsReporter {
	// Recorded WiFi types:
	public static final String RPT_WIFI_OPEN_TX = "srotx";
	public static final String RPT_WIFI_OPEN_RX = "srorx";
	public static final String RPT_WIFI_SECURE_TX = "srstx";
	public static final String RPT_WIFI_SECURE_RX = "srsrx";
	public static final String RPT_WIFI_OPEN_CONNECTION_COUNT = "sroct";
	public static final String RPT_WIFI_SECURE_CONNECTION_COUNT = "srsct";
	public static final String RPT_QOS_TEST_COUNT_WIFI = "qosw";
	
	public static final String RPT_4G_TX = "srm4tx";
	public static final String RPT_4G_RX = "srm4rx";
	public static final String RPT_3G_TX = "srm3tx";
	public static final String RPT_3G_RX = "srm3rx";
	public static final String RPT_MOB_TX = "srmutx";
	public static final String RPT_MOB_RX = "srmurx";
	public static final String RPT_QOS_TEST_COUNT_MOBILE = "qosm";
	
	// Capabilities
	public static final String RPT_LTE_MINS_NONE = "ltemn";
	public static final String RPT_LTE_MINS_BASIC = "ltemb";
	public static final String RPT_LTE_MINS_DECENT = "ltemd";
	public static final String RPT_LTE_MINS_GOOD = "ltemg";
	
	public static final String RPT_HND_NOTIFICATIONS_SHOWN = "ndnts";
	public static final String RPT_HND_NOTIFICATIONS_YES  = "ndnty";
	public static final String RPT_HND_NOTIFICATIONS_NO   = "ndntn";
	public static final String RPT_HND_NOTIFICATIONS_LATER   = "ndntl";
	public static final String RPT_HND_NOTIFICATIONS_TAPPED = "ndntt";
	public static final String RPT_HND_CONNECTIONS_COUNT = "ndccnt";
	
	public static final String RPT_CONNECTS_LOCATION = "rccloc";
	public static final String RPT_CONNECTS_POWER = "rccpwr";
	public static final String RPT_CONNECTS_NO_COVERAGE = "rcccvg";
	public static final String RPT_CONNECTS_USER_ACTIVITY = "rccua";
	public static final String RPT_CONNECTS_LOW_SIGNAL = "rcclsg";
	public static final String RPT_CONNECTS_ROAMING = "rccrmg";
	
	// Call trigger/disable reasons
	public static final String RPT_TRIGGER_POWER = "rctpwr";
	public static final String RPT_TRIGGER_DISABLE_POWER = "rcdpwr";
	public static final String RPT_TRIGGER_ENTERPRISE = "rctent";
	public static final String RPT_TRIGGER_DISABLE_ENTERPRISE = "rcdent";
	public static final String RPT_TRIGGER_USER_ACTIVITY = "rctua";
	public static final String RPT_TRIGGER_DISABLE_USER_ACTIVITY = "rcdua";
	public static final String RPT_TRIGGER_LOW_SIGNAL_3G = "rctls3";
	public static final String RPT_TRIGGER_DISABLE_LOW_SIGNAL_3G = "rcdls3";
	public static final String RPT_TRIGGER_LOW_SIGNAL_4G = "rctls4";
	public static final String RPT_TRIGGER_DISABLE_LOW_SIGNAL_4G = "rcdls4";
	public static final String RPT_TRIGGER_ROAMING = "rctrmg";
	public static final String RPT_TRIGGER_DISABLE_ROAMING = "rcdrmg";
	public static final String RPT_TRIGGER_NO_COVERAGE = "rctcvg";
	public static final String RPT_TRIGGER_DISABLE_NO_COVERAGE = "rcdcvg";
	public static final String RPT_TRIGGER_LOCATION = "rctloc";
	public static final String RPT_TRIGGER_DISABLE_LOCATION = "rcdloc";
	
	// WiFi user enable/disable
	public static final String RPT_WIFI_USER_ENABLE_COUNT = "rcuect";
	public static final String RPT_WIFI_USER_DISABLE_COUNT = "rcudct";

	public static final String RPT_SETTINGS = "settings";
	public static final String RPT_MODE = "mode";
	public static final String RPT_ANDROID_VERSION = "android";  
	public static final String RPT_TOS_EVENT = "tos";
	public static final String RPT_SECONDS_SINCE_LAST_REPORT = "rdiff";
		
	public static final String RPT_CONNECTION_PREFERENCE = "cpref";

	/**Capacity of Hotspot 2.0 connection history*/
	public static final String RPT_CONNECTION_HISTORY_CAPACITY = "hscap";
	
	/**Capacity of Secure WLAN SSID connection history*/
	public static final String RPT_CONNECTION_HISTORY_SECURE_CAPACITY = "hsscap";
	
	private static final String TAG = "HotspotAnalyticsReporter";
	private static final String ANALYTICS_BUNDLE = "hotspotanalytics";
	
	private JSONObject mJson = null;
	/**
	 * Used on every call to reopen the preferences file, and held for the life of the reporter.
	 */
	private Context mContext = null;
	/**
	 * Maps prefix to a caller-owned map held by reference, so later changes to that map appear in
	 * getJSON, and clear() empties the caller's map itself.
	 */
	private Map<String, Map> mExtendedAnalytics;
	
	public AnalyticsReporter(Context context) {
		mContext = context;
		mExtendedAnalytics = new HashMap<String, Map>();
		// Entries of this map are reported with keys of the form "val_<key>".
		extendAnalytics("val", Validation.getValidationMap());
	}
	
	/**
	 * Registering a prefix a second time replaces the earlier map, since HashMap.put overwrites.
	 */
	public void extendAnalytics(String prefix, Map statsMap) {
		mExtendedAnalytics.put(prefix, statsMap);
	}

	/**
	 * A key that is absent reads as 0; a key stored as a String, such as one written by
	 * appendValue or settingPressed, makes getLong throw ClassCastException.
	 */
	public long getValue(String type) {
		SharedPreferences sp = mContext.getSharedPreferences(ANALYTICS_BUNDLE, 0);
		return sp.getLong(type, 0);
	}
	
	/**
	 * Concatenates with no separator and returns the new whole string: if "ab" is stored,
	 * appending "c" stores and returns "abc". An absent key starts from "".
	 */
	public String appendValue(String type, String val) {
		SharedPreferences sp = mContext.getSharedPreferences(ANALYTICS_BUNDLE, 0);
		SharedPreferences.Editor editor = sp.edit();
		String mapval = sp.getString(type, "");
		
		mapval += val;
		
		editor.putString(type, mapval);
		// commit writes synchronously before returning, so a following read sees the new value.
		editor.commit();
		return mapval;
	}
	
	public long setValue(String type, long val) {
		SharedPreferences sp = mContext.getSharedPreferences(ANALYTICS_BUNDLE, 0);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putLong(type, val);
		editor.commit();	
		return val;
	}
	
	/**
	 * Read-modify-write through two separate preference accesses: a stored 4 becomes and returns
	 * 5, and an absent key becomes 1.
	 */
	public long incValue(String type) {
		long now = getValue(type);
		now++;
		return setValue(type,now);
	}
	
	/**
	 * by may be negative: a stored 10 with by -3 becomes 7.
	 */
	public long incValue(String type, long by) {
		long now = getValue(type);
		now += by;
		return setValue(type,now);
	}
	
	
	/**
	 * Stored preferences are written first and registered maps after, so an extended "prefix_key"
	 * that equals a preference key overwrites it. For example, prefix "val" with entry "x"=3 adds
	 * "val_x":3. Returns null if JSONObject.put throws, for example on a NaN or infinite double.
	 */
	public String getJSON() {
		SharedPreferences sp = mContext.getSharedPreferences(ANALYTICS_BUNDLE, 0);
		Map map = sp.getAll();
		JSONObject json = new JSONObject();
		try {
			for (Object o : map.entrySet()) {
			    @SuppressWarnings({ "unchecked" })
			    Map.Entry<String, Object> e = (Map.Entry<String, Object>)o;
			    json.put(e.getKey(), e.getValue());
			}
			
			for (Object o : mExtendedAnalytics.entrySet()) {
				@SuppressWarnings({ "unchecked" })
				Map.Entry<String, Map> e = (Map.Entry<String, Map>)o;
				Map thismap = e.getValue();
				for (Object item : thismap.entrySet()) {
					@SuppressWarnings({ "unchecked" })
					Map.Entry<String,Object> item_val = (Map.Entry<String,Object>)item;
					json.put(e.getKey().toString() + "_" + item_val.getKey().toString(), item_val.getValue());
				}
			}
		} catch(JSONException err) {
			return null;
		}
		
		return json.toString();
	}
	
	/**
	 * Removes every stored preference and empties every registered map, including the validation
	 * map; the prefix registrations themselves stay in place.
	 */
	public void clear() {
		SharedPreferences sp = mContext.getSharedPreferences(ANALYTICS_BUNDLE, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		for (Object o : mExtendedAnalytics.entrySet()) {
		    @SuppressWarnings({ "unchecked" })
		    Map.Entry<String, Map> e = (Map.Entry<String, Map>)o;
		    e.getValue().clear();
		}
	}
	
	/**
	 * Only absent names are set to 0 and existing values are kept: a stored 7 stays 7. All names
	 * are written in a single commit.
	 */
	public void setToZeroIfNotPresent(String ... names) {
		SharedPreferences sp = mContext.getSharedPreferences(ANALYTICS_BUNDLE, 0);
		SharedPreferences.Editor editor = sp.edit();
		
		for (String name : names) {
			if (!sp.contains(name)) {
				editor.putLong(name,0);
			}
		}
		
		editor.commit();
	}
	
	public void settingPressed(String name, boolean onoff) {
		SharedPreferences sp = mContext.getSharedPreferences(ANALYTICS_BUNDLE, 0);
		SharedPreferences.Editor editor = sp.edit();
		// Add an entry to the shared preference "settings" string:
		// 	prefaced with + or - to indicate on or off
		String str = sp.getString(RPT_SETTINGS, "");
		StringBuilder b = new StringBuilder(str);
		char onChar = (onoff ? '+' : '-');
		// The settings string is a run of "+name," or "-name," entries. A name already present has
		// only its sign flipped, so "+wifi," with ("wifi", false) becomes "-wifi,", and a new
		// ("gps", true) then gives "-wifi,+gps,".
		int found = str.indexOf(name);
		if (found != -1) {
			// found - 1 is the sign character that precedes the first occurrence of the name.
			b.setCharAt(found - 1, onChar);
		} else {
			b.append(onChar);
			b.append(name);
			b.append(',');
		}
		editor.putString(RPT_SETTINGS, b.toString());
		editor.commit();
	}

}
