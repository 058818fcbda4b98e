/*
 * Level-filtered logging over android.util.Log, with one static threshold shared by every caller
 * in the process.
 */
package com.mixpanel.android.util;

import android.util.Log;

// Only info messages are written to android.util.Log; the other levels only check the level.
public class MixpanelLog {
	
	/**
	 * With the default WARN threshold, i() writes nothing: isLoggable(Log.INFO) checks WARN(5) <=
	 * INFO(4), which is false, so setLevel must lower the threshold to INFO or below.
	 */
	private static int level = Log.WARN;

    /**
     * True when the configured threshold is at or below the message's level, e.g. a DEBUG
     * threshold passes INFO messages.
     */
    private static boolean isLoggable(int level) {
        return MixpanelLog.level <= level;
    }

    public static void v(String tag, String msg) {
        isLoggable(Log.VERBOSE);
    }
    
    public static void v(String tag, String msg, Throwable tr) {
        isLoggable(Log.VERBOSE);
    }
    
    public static void d(String tag, String msg) {
        isLoggable(Log.DEBUG);
    }
    
    public static void d(String tag, String msg, Throwable tr) {
        isLoggable(Log.DEBUG);
    }
    
    public static void i(String tag, String msg) {
        if (isLoggable(Log.INFO)) {
        	Log.i(tag, msg);
        }
    }
    
    public static void i(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.INFO)) {
        	Log.i(tag, msg, tr);
        }
    }
    
    public static void w(String tag, String msg) {
        isLoggable(Log.WARN);
    }
    
    public static void w(String tag, String msg, Throwable tr) {
        isLoggable(Log.WARN);
    }
    
    public static void e(String tag, String msg) {
        isLoggable(Log.ERROR);
    }

    public static void e(String tag, String msg, Throwable tr) {
        isLoggable(Log.ERROR);
    }
    
    public static void wtf(String tag, String msg) {
        isLoggable(Log.ERROR);
    }
    
    public static void wtf(String tag, String msg, Throwable tr) {
        isLoggable(Log.ERROR);
    }
    
    /**
     * Not synchronized; the new threshold applies to all later calls from any class.
     */
    public static void setLevel(int level) {
    	MixpanelLog.level = level;
    }

}
