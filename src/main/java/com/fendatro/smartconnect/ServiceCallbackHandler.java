/*
 * Implements the service event callbacks, mostly as no-ops or fixed return values. Only
 * deactivation does real work: it uninitializes the configuration and activity-detection helpers,
 * reports provisioning as not complete, and uninitializes the connection helper bound to the
 * context stored at construction. The handler holds no other state, so every other callback gives
 * the same result on every call.
 */
package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;

import app.handler.AlertInfo;
import app.handler.ServiceEventHandler;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.Config;
import com.sollevel.sqm.connection.SQMConnectionHelper;
import com.sollevel.util.ActivityDetectionUtil;

import java.util.ArrayList;
import java.util.List;

class ServiceCallbackHandler implements ServiceEventHandler {

	/**
	 * Stored by the constructor and read only by handleDeactivated, where it fetches the
	 * connection helper instance.
	 */
	private Context context;

	ServiceCallbackHandler(final Context appContext) {
		context = appContext;
	}

	@Override
	public void deleteHotspotDb(final Context context1) {
	}

	@Override
	public void dismissAlert(final String msg) {
	}

	@Override
	public boolean showAlert(final String msg, final AlertInfo alertInfo) {
		// Reports true without showing anything.
		return true;
	}

	@Override
	public void handleDeviceRegistrationStatusChange(final int reason, final boolean status) {
		// No Implementation is needed.
	}

	@Override
	public void handleUpdate() {
		// No Implementation is needed.
	}

	@Override
	public void handleNotifications() {
		// No Implementation is needed.
	}

	@Override
	public Class getWifiSessionLimitHandler() {
		// Supplies no handler class.
		return null;
	}

	@Override
	public List<String> getDependentPartnerFiles(final String fileExt, final List<String> oldFileNames) {
		// Returns a new empty list each time and ignores both arguments.
		return new ArrayList<String>();
	}

	@Override
	public String getNotificationsVersion() {
		return "";
	}

	@Override
	public void launchAcaEmailVerifiedActivity(final ArrayList<String> list) {
	}

	@Override
	public Intent makeAcaEmailRequiredIntent(final ArrayList<String> list) {
		return new Intent();
	}

	@Override
	public Intent makeAcaEmaVerifiedScreenIntent(final ArrayList<String> list) {
		return new Intent();
	}

	@Override
	public void handleProvisionDeactivated() {
	}

	/**
	 * Unwinds in a fixed order: static config, then activity detection, then the not-complete
	 * notification, then the connection helper for the stored context.
	 */
	@Override
	public void handleDeactivated() {
		Config.uninitialize();
		ActivityDetectionUtil.uninitialize();
		SolleVel.notifyProvisionComplete(false);
		SQMConnectionHelper.getInstance(context).uninitialize();
	}

	@Override
	public Intent handleUserSuspendedInActivated() {
		return new Intent();
	}

	@Override
	public void handleUserSuspendedInDeactivated() {
	}

	@Override
	public void handleAcaSucceeded() {

	}

	@Override
	public boolean handlePreConnectEvent(final WiFiNetwork wiFiNetwork) {
		// Always returns false and does not inspect the network.
		return false;
	}

	@Override
	public void handleRoamServerUser() {

	}
}
