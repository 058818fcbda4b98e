/*
 * Static setters that fill ConnectFragment's @Inject fields from outside the class, one setter per
 * dependency. They must run before onCreate, which initializes runtimePermissions and dialogHelper
 * only when both are set. They must also run before onResume, which uses connectionManager without
 * a check.
 */
package com.weldezo.flow.connect.defaultUI;

import app.core.dialog.DialogHelper;
import app.ui.wifi.WifiIconPresenter;
import app.core.domain.RuntimePermissionHelper;
import app.wifi.smartconnect.NetworkItem;
import app.wifi.smartconnect.SmartConnectManager;

public final class ConnectFragmentInjector {

	public static void injectConnectionManager(ConnectFragment instance, SmartConnectManager connectionManager) {

		instance.connectionManager = connectionManager;
	}

	public static void injectDialogHelper(ConnectFragment instance, DialogHelper dialogHelper) {

		instance.dialogHelper = dialogHelper;
	}

	public static void injectRuntimePermissionsWrapper(ConnectFragment instance, RuntimePermissionHelper runtimePermissions) {

		instance.runtimePermissions = runtimePermissions;
	}

	/**
	 * The adapter is stored by reference, and the fragment later refills it through init.
	 */
	public static void injectLvAdapter(ConnectFragment instance, NetworkListAdapter<NetworkItem> networkItemNetworkListAdapter) {

		instance.lvAdapter = networkItemNetworkListAdapter;

	}

	public static void injectUiHelper(ConnectFragment instance, WifiIconPresenter wifiIconPresenter) {

		instance.uiHelper = wifiIconPresenter;
	}

}
