/*
 * Tracks failed logins per access point and starts a credential check when they pile up. The first
 * getInstance call builds the single controller, and that constructor subscribes three receivers
 * with EventCenter. A LOGIN_FAILED with code 17505 records the Wi-Fi SSID and BSSID in
 * ApplicationPrefs. A CONNECTED event on Wi-Fi or non-roaming MDS reads the count prefs hold for
 * code 17505 and, at four or more, runs AcaCredentialChecker on a worker thread. Its result either
 * clears the recorded list or broadcasts an OMRequestAcaReissueEvent. The list is also cleared on
 * suspension, on a reissue-success state change and on certain login successes.
 */
package com.sollevel.aca;

import android.content.Context;

import app.event.EventCenter;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;

public class AcaController {

	private static final String LOG_TAG = "SMC.AcaController";
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static AcaController instance;
	private Context context;
	private ApplicationPrefs prefs;
    private NamedThread credentialThread;

	private AcaController (Context ctx) {

		context = ctx;
		prefs = ApplicationPrefs.getInstance(context);

		// Subscriptions happen only here, so they are made once, when the singleton is first
		// built.
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectionProgressReceiver());
		EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new StateChangeReceiver());
		EventCenter.getInstance().subscribe(OMAcaSuspendedEvent.class, new AcaSuspendedReceiver());
	}

	private class AcaSuspendedReceiver extends OMEventReceiver<OMAcaSuspendedEvent> {
		@Override
		public void onEvent(final OMAcaSuspendedEvent event) {
			Logger.i(LOG_TAG, "Receieved Aca Suspended Event");
			prefs.clearUniqueBssidList();
		}
	}

	private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
		@Override
		public void onEvent(final OMConnectionProgressEvent cpe) {
			// Null events are dropped before they reach the status switch.
			if (cpe != null)
				AcaController.this.onConnectionProgress(cpe);
		}
	}

	private class StateChangeReceiver extends OMEventReceiver<OMAcaStateChangeEvent> {
		@Override
		public void onEvent(final OMAcaStateChangeEvent arg) {
			if (arg != null) {
				OMAcaStateChangeEvent.AcaStateType acaState = arg.getAcaState();
				// Every other ACA state is ignored here.
				if (acaState == OMAcaStateChangeEvent.AcaStateType.aca_reissue_success) {
					Logger.i(LOG_TAG, "received OMAcaStateChangeEvent AcaStateType = ", acaState);
					AcaController.this.prefs.clearUniqueBssidList();
				}
			}
		}
	}

	private void onConnectionProgress(OMConnectionProgressEvent cpe) {

		switch (cpe.getStatus()) {
			case LOGIN_FAILED:
				// remember the BSSID on which the login failed with status 17505
				if (cpe.getStatusCode() == 17505) {
					// Assumes the network of a 17505 failure is a WiFiNetwork; any other type
					// would throw ClassCastException on this cast.
					WiFiNetwork net = (WiFiNetwork)cpe.getNetwork();
					prefs.setErrorCodeWithBssid(cpe.getStatusCode(), net.getSSID(), net.getBSSID());
				}
				break;
			case LOGIN_SUCCESS:
			    // Either success code resets the failure tracking; success with any other code
			    // leaves the recorded BSSIDs in place.
			    if (cpe.getStatusCode() == 17050
                        || cpe.getStatusCode() == 26050) {
                    prefs.clearUniqueBssidList();
                }
				break;
			case CONNECTED:
				// Roaming MDS and every other network type fall to the else branch and only log.
				if (cpe.getNetworkType() == EnumOMNetworkType.WIFI ||
						(cpe.getNetworkType() == EnumOMNetworkType.MDS && !((MdsNetwork)cpe.getNetwork()).isRoaming())) {
					int unique_bssids = prefs.getUniqueBssidCount(17505);
					// Example: a count of 3 does nothing on this connect; once a fourth BSSID is
					// recorded, the next qualifying connect starts a check.
					if (unique_bssids >= 4) {
						Logger.i(LOG_TAG, "Total connections failed on unique bssids:", unique_bssids);
                        // At most one check thread runs at a time; a connect during a running
                        // check starts nothing new.
                        if (credentialThread == null || !credentialThread.isAlive()) {
                            credentialThread = new NamedThread(new Runnable() {
                                @Override
                                public void run() {
                                    String status = AcaCredentialChecker.getInstance(context)
                                            .performAcaCredentialCheck();
                                    // Runs on the worker thread, so prefs updates and the reissue
                                    // broadcast happen off the caller's thread.
                                    onCredentialStatus(status);
                                }
                            }, "OM.AcaController.PerformCredentialCheck");
                            credentialThread.start();
                        }
					}
				} else {
					Logger.i(LOG_TAG, "connected to network type other than Wi-Fi");
				}
				break;
		}
	}

	private void onCredentialStatus (String status) {

		// The checker returns an empty string on HTTP errors and parse failures, so those end here
		// without any state change.
		if (StringUtils.isNullOrEmpty(status)) return;

		Logger.i(LOG_TAG, "Aca Credential status:", status);

		// Statuses other than these two are logged and otherwise ignored.
		switch (status) {
            case "AUTHENTICATED":
                // credentials are in sync with the server, reset the failure tracking
                prefs.clearUniqueBssidList();
				break;
            case "REJECTED":
                // the failure tracking is left as is while the credentials are rejected
				Logger.i(LOG_TAG, "Credentials are rejected.Sending Aca reissue event");
				EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
				break;
		}
	}

	/**
	 * The context from the first call is the one kept; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static AcaController getInstance(Context context) {
		if (instance == null) {
			instance = new AcaController(context);
		}
		return instance;
	}
}
