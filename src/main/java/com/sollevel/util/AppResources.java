/*
 * Reads app resource values and the package version name through one Context held in a static
 * field. setcontext must run before any getter, because each getter dereferences that stored
 * Context.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mazuma.wifi.R;
import app.resources.StringRes;

public class AppResources {
	
	private static Context context;

	/**
	 * Stores the given Context for every later getter; a later call replaces it.
	 */
	public static void setcontext(Context context) {
		AppResources.context = context;
	}
	
	public static String getAmIOnUrl() { 
		return context.getResources().getString(StringRes.am_i_on_url);
	}
	
	public static String getAmIOnResponse(){
		return context.getResources().getString(StringRes.response_sub_string);
	}
	
	public static int getMinAcSignalLevel(){
		return context.getResources().getInteger(R.integer.min_ac_signal_level);
	}
	
	public static boolean isTablet(){
		return context.getResources().getBoolean(R.bool.is_tablet);
	}
	
	public static String getAppVersion() {
        String version;
        
        try {
        	version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AppVersion", "Name not found");
            // A package-manager lookup failure is logged and yields an empty string instead of
            // propagating.
            version = "";
        }
        
        return version;
	}	

}
