/*
 * Static helpers that ask Android's telephony and connectivity services about the cellular link: a
 * label for the radio technology, whether the active network is something other than Wi‑Fi, and
 * whether it is roaming. Each call reads the current system state afresh, and the class keeps no
 * state except its log tag.
 */
package com.sollevel.conn.mds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sollevel.jsonlog.connection.ConnectionLog;

public class MdsUtil {

	private static String logTag = "OM.MdsUtil";

	/**
	 * Maps the TelephonyManager network type to a short label; for example, NETWORK_TYPE_LTE gives
	 * "LTE". A SecurityException is treated as NETWORK_TYPE_UNKNOWN, and that type or any unlisted
	 * type gives "Unknown". The lowercase "unknown" set at the start is returned only when the
	 * telephony service is missing.
	 */
	public static String getDetailedNetworkClass(Context ctxt){
		String mdsNetworkClass = "unknown";
		TelephonyManager telMgr = (TelephonyManager)ctxt.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			int networkType;
			try {
				networkType = telMgr.getNetworkType();
			} catch (SecurityException e) {
				networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
			}
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT: 
				mdsNetworkClass = "1xRTT";
				break;

			case TelephonyManager.NETWORK_TYPE_CDMA: 
				mdsNetworkClass = "CDMA";
				break;

			case TelephonyManager.NETWORK_TYPE_EDGE: 
				mdsNetworkClass = "EDGE";
				break;

			case TelephonyManager.NETWORK_TYPE_EHRPD: 
				mdsNetworkClass = "EHRPD";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_0: 
				mdsNetworkClass = "EVDO_0";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_A: 
				mdsNetworkClass = "EVDO_A";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_B: 
				mdsNetworkClass = "EVDO_B";
				break;

			case TelephonyManager.NETWORK_TYPE_GPRS: 
				mdsNetworkClass = "GPRS";
				break;

			case TelephonyManager.NETWORK_TYPE_HSDPA: 
				mdsNetworkClass = "HSDPA";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPA: 
				mdsNetworkClass = "HSPA";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPAP: 
				mdsNetworkClass = "HSPAP";
				break;

			case TelephonyManager.NETWORK_TYPE_HSUPA: 
				mdsNetworkClass = "HSUPA";
				break;

			case TelephonyManager.NETWORK_TYPE_IDEN: 
				mdsNetworkClass = "IDEN";
				break;

			case TelephonyManager.NETWORK_TYPE_LTE: 
				mdsNetworkClass = "LTE";
				break;

			case TelephonyManager.NETWORK_TYPE_UMTS: 
				mdsNetworkClass = "UMTS";
				break;

			case TelephonyManager.NETWORK_TYPE_UNKNOWN: 
				mdsNetworkClass = "Unknown";
				break;

			default:
				mdsNetworkClass = "Unknown";
				break;
			}
		}
		return mdsNetworkClass;
	}

	/**
	 * Returns true for any active network whose type is not TYPE_WIFI, so a type such as
	 * TYPE_ETHERNET also counts. It returns false when there is no service or no active network.
	 * The active network is logged on every call.
	 */
	public static boolean isMdsConnected(Context context) {

		boolean mdsConnected = false;
		ConnectivityManager mConnManager;

		mConnManager = ((ConnectivityManager)context.getSystemService(
				android.content.Context.CONNECTIVITY_SERVICE));
		if(null != mConnManager){
			NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				ConnectionLog.info(logTag, "active network:", networkInfo);
				if(networkInfo.getType()!=ConnectivityManager.TYPE_WIFI){
					mdsConnected = true;
				}
			}
		}
		return mdsConnected;
	}

	/**
	 * Unlike isMdsConnected, this does not check the network type; it returns the active network's
	 * roaming flag, or false when there is no service or no active network.
	 */
	public static boolean isMdsRoaming(Context context) {
		ConnectivityManager mConnManager = ((ConnectivityManager)context.getSystemService(
				android.content.Context.CONNECTIVITY_SERVICE));
		if(null != mConnManager){
			NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
			if(networkInfo != null){
				return networkInfo.isRoaming();
			}
		}
		return false;
	}
}
