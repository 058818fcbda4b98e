/*
 * Static helpers for checking Wi-Fi and network state, for testing capability strings from a scan,
 * for hex and BSSID string conversion, for MD5 hex digests and for reading the default WebView
 * user agent. isWifiConnected relies on stripBssid to recognise an all-zero BSSID. hexString and
 * unhexString form an inverse pair, and both use the platform default charset. The only shared
 * state is the constant HEX digit table.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;

public class CoreUtils {
	private static final String TAG = "CoreUtils";
	/**
	 * A plain substring test: "[WPA2-PSK-CCMP][ESS]" is secure through "WPA", and "[ESS]" alone is
	 * not. A null argument throws NullPointerException.
	 */
	public static boolean hasSecureCapabilities(String capabilities) {
		if (capabilities.contains("WEP") || capabilities.contains("WPA") ||
				capabilities.contains("RSN")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For example, "[WPA2-EAP-CCMP]" matches.
	 */
	public static boolean hasEnterpriseSecureCapabilities(String capabilities) {
		if (capabilities.contains("EAP")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always returns false, so a caller can log a reason and fail with one return statement. It
	 * logs only when quiet is false.
	 */
	private static boolean quietLog(boolean quiet, String s) {
		if (!quiet) {
			Hotspot.hotspotLog(TAG, s);
		}
		return false;
	}
	
	public static boolean isWifiConnected(Context context, WifiInfo wi) {
		return isWifiConnected(context, wi, false);
	}

	public static boolean isWifiConnected(Context context, WifiInfo wi, boolean quiet) {

		
		// When no WifiInfo is passed in, falls back to the current connection info from
		// WifiManager.
		if (wi == null) {
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wm != null)
				wi = wm.getConnectionInfo();
		}


		// Checks run in order and the first one that fails returns false with its reason.
		try {
			if (wi == null) {
				return quietLog(quiet, "isWifiConnected: wi == null");
			}
			if (wi.getSupplicantState() != SupplicantState.COMPLETED) {
				return quietLog(quiet, "isWifiConnected: getSupplicantState == "+wi.getSupplicantState());
			}
			if (wi.getBSSID() == null) {
				return quietLog(quiet, "isWifiConnected: bssid == null");
			}
			if (wi.getSSID() == null) {
				return quietLog(quiet, "isWifiConnected: ssid == null");
			}
			int ipaddr = wi.getIpAddress();
			if (ipaddr == 0) {
				return quietLog(quiet, "isWifiConnected: ipaddr == 0");
			}
			// Colons are removed first, so "00:00:00:00:00:00" compares equal to twelve zeros and
			// counts as not connected.
			String bssid = CoreUtils.stripBssid(wi.getBSSID());
			if (bssid.equals("000000000000")) {
				return quietLog(quiet, "isWifiConnected: bssid == 000000000000");
			}
		} catch (Exception e) {
			// Exceptions are logged even when quiet is true.
			Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + e);
			return false;
		}

		
		// On older APIs the active network must also be wifi.
		if (Build.VERSION.SDK_INT < 21)
		{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// A null active network also counts as not connected on these versions.
			if (ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI) {
				return quietLog(quiet, "isWifiConnected: active network not wifi "+ni);
			}
		}
		
		return true;
	}

	/**
	 * True only when an active network exists and reports connected; a missing ConnectivityManager
	 * gives false.
	 */
	public static boolean isAnyConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected())
				return true;
		}
		return false;
	}

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * If the string starts with a quote and has at least two characters, its first and last
	 * characters are dropped. Each remaining byte then becomes two lowercase hex digits, high
	 * nibble first: "\"AB\"" gives "4142".
	 */
	public static String hexString(String s)
	{
		if (s == null)
			return null;

		// dequote
		if (s.length() >= 2 && s.substring(0,1).equals("\"")) {
			s = s.substring(1, s.length()-1);
		}

		byte[] b = s.getBytes();
		char[] ret = new char[2*b.length];
		for(int i=0; i<b.length; i++)
		{
			// Masking before the shift keeps negative bytes in range: 0xC3 gives index 12, 'c'.
			ret[i*2+0] = HEX[(b[i] & 0xF0) >>> 4];
			ret[i*2+1] = HEX[(b[i] & 0x0F)];
		}

		return new String(ret);
	}

	/**
	 * Parses each two-character pair as base-16: "4142" gives "AB". The input is read two
	 * characters per byte.
	 */
	public static String unhexString(String s)
	{
		if (s == null)
			return null;

		byte[] b = new byte[s.length() / 2];
		for (int p = 0, i = 0, n = s.length(); p < n; p = p + 2, i++)
			b[i] = (byte) (Integer.parseInt(s.substring(p, p + 2), 16) & 0xFF);
		return new String(b);
	}

	public static String stripBssid(String bssid) {
		if (bssid == null)
			return null;
		return bssid.replace(":","");
	}

	// adds colons to bssids that have lost them
	public static String unStripBssid(String bssid) {
		if (bssid == null)
			return null;
		// Only 12-character input is changed: "a1b2c3d4e5f6" gives "a1:b2:c3:d4:e5:f6".
		if (bssid.length() != 12)
			return bssid;
		StringBuilder b = new StringBuilder(17);
		b.append(bssid.substring(0, 2));
		b.append(":");
		b.append(bssid.substring(2, 4));
		b.append(":");
		b.append(bssid.substring(4, 6));
		b.append(":");
		b.append(bssid.substring(6, 8));
		b.append(":");
		b.append(bssid.substring(8, 10));
		b.append(":");
		b.append(bssid.substring(10, 12));
		return b.toString();
	}
	
	/**
	 * Returns 32 lowercase hex characters. Null input or any exception gives null.
	 */
	public static String md5(String in) {
		if (in == null)
			return null;

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit bytes: 0x0A gives "a", which becomes "0a" so every byte takes
				// two characters.
				if (h.length() == 1)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (Exception e) {
		}
		return null;
	}
	
	@SuppressLint("NewApi")
	public static String getDefaultUserAgentString(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return NewApiWrapper.getDefaultUserAgent(context);
			}

			Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
			constructor.setAccessible(true);
			try {
				WebSettings settings = constructor.newInstance(context, null);
				return settings.getUserAgentString();
			} finally {
				constructor.setAccessible(false);
			}
		} catch (Exception e) {
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) 
	private static class NewApiWrapper {
		public static String getDefaultUserAgent(Context context) {
			return WebSettings.getDefaultUserAgent(context);
		}
	}
}
