/*
 * NetworkTransport used below Android 5.0, where no network request is made. Binding reports
 * success without doing anything, requests return NOT_REQUESTED, evaluate returns false and both
 * getters return null. The ConnectivityManager argument is not kept.
 */
package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.sollevel.conn.NetworkTransportHelper.NetworkTransport;
import com.sollevel.conn.NetworkTransportHelper.NetworkTransportStatusCode;
import com.sollevel.constants.EnumTransportNetwork;

@SuppressLint("NewApi")
public class LegacyNetworkTransport implements NetworkTransport {

	LegacyNetworkTransport(ConnectivityManager cm) {

	}

	@Override
	public boolean bindProcessToNetwork() {
		return true;
	}

	@Override
	public boolean evaluate(boolean status) {
		return false;
	}
	
	@Override
	public NetworkCapabilities getNetworkCapabilities() {
		return null;
	}

	@Override
	public Network getTransportNetwork() {
		return null;
	}
	
	@Override
	public NetworkTransportStatusCode requestNetwork(EnumTransportNetwork networkType) {
		return NetworkTransportStatusCode.NOT_REQUESTED;
	}
}
