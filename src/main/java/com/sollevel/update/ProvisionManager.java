/*
 * Activates the app against a provisioning server and keeps its profile up to date, as a
 * process-wide singleton. doProvision and doUpdate check ProvisionStateMachine, then activate or
 * checkForUpdate sends an HTTP request. ProvisionHttpCallback sorts each response by status code,
 * and a 200 goes to handleHttpResponse, chosen by operationState: a pin login leads to a second
 * request, and a resource list starts the download thread. After downloading into Profile_update,
 * onDownloadStatusNotify and processDownloadedData load the data and post a swap task to
 * ActivationHandler. A five-minute handler tick, screen-on, clock-change and connectivity events
 * retry or start updates.
 */
package com.sollevel.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.resources.StringRes;
import app.event.EventCenter;
import app.handler.ServiceEventHandler;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import app.network2.NetworkService;
import app.oaa.store.OaaPrefs;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.aca.AcaMigrationData;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.auth.fhis.data.FhisV2DbHelper;
import com.sollevel.cert.CertificateManager;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.ActivationMode;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.Config.EnumLocation;
import com.sollevel.data.Config.EnumSubStore;
import com.sollevel.data.DsPrefs;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.ManualLogin.ManualLoginNetworkHelper;
import com.sollevel.data.PasswordXmlParser;
import com.sollevel.data.ResourceXmlDownloader;
import com.sollevel.data.UpdateResponseXmlParser;
import com.sollevel.data.UserOptionStore;
import com.sollevel.data.UserPreferences;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqm.ActivationConfirmRecord;
import com.sollevel.sqm.ActivationConfirmRecord.ActivationMethod;
import com.sollevel.sqm.connection.SQMConnectionHelper;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.NaiStringBuilder;
import com.sollevel.util.NamedThread;
import com.sollevel.util.ConfigMigrator;
import com.sollevel.util.StringUtils;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Provision Manager to handle provisioning (activation) and profile updates.
 */
public class ProvisionManager {
	private static final String TAG = "SMC.ProvisionManager";

	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. isUpdateDue compares the time since
	 * the last update with it, and the logs divide it by 3,600,000 to print "24" hours.
	 */
	private static long UPDATE_INTERVAL_MS = 24 * 3600 * 1000;
	
	/**
	 * Static so that the static helpers (getProfileUpdateDir, loadFhisDbConfig, extractFHIS2DB)
	 * can reach it; it is only set by the constructor, so getInstance must have run before those
	 * helpers are used.
	 */
	private static Context appContext; // application context
	/**
	 * Set through setProvisionManagerCallback; most callers check it for null, while
	 * SwapDbConfigTask calls it inside a try whose catch only logs.
	 */
	private static ServiceEventHandler provisionCallback;

	private static ProvisionManager instance = null;

	/**
	 * Held for the whole run of downloadRunnable, so two download runs never clean or fill
	 * Profile_update at the same time.
	 */
	private static final Object lock = new Object();

	/**
	 * Handed to CredentialSaver and then cleared by saveActivationRecord, which only runs for
	 * non-default activations.
	 */
	private PasswordXmlParser pendingSaveRecord;
	/**
	 * Created in the constructor, so its tasks run on that thread's looper, one at a time in the
	 * order they were posted.
	 */
	private ActivationHandler stateHandler;

	private ProvisionStateMachine stateMachine;

	/**
	 * Caller-supplied overrides that processDownloadedData applies to the downloaded config;
	 * checkForUpdate sets it to null so a scheduled update never reapplies overrides from an
	 * earlier doProvision call.
	 */
	private ProvisionConfiguration provisionConfig;

	/**
	 * Sent in the pin login, written into activation confirm records, and stored in
	 * UserPreferences by finishActivation; a 403 response with a non-empty pin triggers a new pin
	 * login.
	 */
	private String pin = "";
	
	private String email = "";
	
	/**
	 * Starts as the profile ID of the current Config and is replaced when doProvision receives a
	 * non-empty ID; used in URLs and confirm records.
	 */
	private String profileId;

	private boolean isTestProfile;

	/**
	 * True on the checkForUpdate path and false on doProvision. It selects the update URL after
	 * authorization, turns an empty resource list into PROFILE_UP_TO_DATE, and suppresses failure
	 * logs, stored pins and activation confirm records.
	 */
	private boolean isUpdateCheck;

	/**
	 * When set, SwapDbConfigTask posts a restart after it has sent its completion notices.
	 */
	private boolean restartAfterProvision;
	
    private NamedThread downloadThread = null; 
    
    /**
     * Handler passed to processDownloadedData; sendStatus sends message 6 to it when it is not
     * null.
     */
    private Handler downloadHandler;

	/**
	 * Built during field initialization, so it is bound to the looper of the thread that calls
	 * getInstance first.
	 */
	private PeriodicUpdateHandler periodicHandler = new PeriodicUpdateHandler();
    
	/**
	 * Only read through getBundleState; broadcastActivationFailure treats any value other than
	 * NONE as default mode.
	 */
	public enum BundleState {
		NONE, PROCESSING, SUCEEDED, FAILED
	};

	/**
	 * Hours to wait before the next pending retry. scheduleRetry doubles it up to 8, and
	 * resetRetryCount puts it back to 1.
	 */
	private int retryHours = 1;

	/**
	 * Makes registerReceivers idempotent, so the event subscriptions are added only once.
	 */
	private boolean receiversRegistered = false;

	private LocationEventReceiver locationListener = new LocationEventReceiver();
	
    /**
     * Time of the last failed attempt that scheduled a retry; 0 means retryPendingUpdate may retry
     * at once. doUpdate resets it to 0.
     */
    private long lastRetryTime = 0l;

    /**
     * Parsed update response, set by validateDownload and read later by the download thread and by
     * onDownloadStatusNotify.
     */
    private UpdateResponseXmlParser profileResources = null;
    
    /**
     * Set by each doProvision call and carried into every OMActivationEvent this class broadcasts.
     */
    private ActivationMode activationMode = ActivationMode.NONE;
    
    private BundleState bundleState = BundleState.NONE;

    private PreferenceProfileManager smcPreferenceProfileManager;

    private ApplicationPrefs appPrefs;

	/**
	 * Latitude and longitude are overwritten by LocationEventReceiver and copied into the
	 * activation confirm record; they stay empty until a location event arrives.
	 */
	private String latitude = "";

	private String longitude = "";
	
	/**
	 * saveActivationToken stores it only when it is non-empty and then always clears it.
	 */
	private String activationToken = "";
	
	/**
	 * The test flag from the last activate call; validateDownload uses it to tell a pin-login
	 * provision from a profile-finder provision when the server returns no resources.
	 */
	private boolean isApiProvision = false;

	/**
	 * Read from string resources in the constructor and sent as the X-OM-ACA-Key header on every
	 * activation and download request.
	 */
	private final String acaKey;
	
	//The transition functions are responsible to 
	//perform valid state transitions and prevent any 
	//illegal state transitions
	//PROVISION_ACTIVE - A provision request is in progress
	//UPDATE_PENDING - An update is to be performed (retry or after coming online)
	private enum ProvisionState {
		IDLE, // un-occupied
        UPDATE_PENDING, // An updated is ready to be checked for
        UPDATE_ACTIVE, // An update is in progress
        PROVISION_ACTIVE, // A provisioning operation is in progress
        /**
         * Initial state. setState ignores every change while in OFFLINE, so only
         * onConnectivityStateChange(true) can leave it.
         */
        OFFLINE
	}

	/**
	 * operationState holds one of these to record which response the next HTTP 200 belongs to;
	 * handleHttpResponse branches on it, and sendProvisionIntent overwrites it.
	 */
	public enum ProvisionOperationState {
		NONE, //no operation in progress
		REQUEST_AUTHORIZED, //Authorization request has been passed
		JOB_REQUEST_SUCCESS, //Job request for the update has been passed
		DOWNLOADED_RESOURCES, //Successfully downloaded the resources
		CERTIFICATE_INSTALL_PENDING, //Certificate Install is in pending state
		PROVISION_COMPLETED,
	};

	public enum ProvisionResult {
		NONE, 
		SUCCESS,
		FAILED, 
		INTERNAL_ERROR,
		INVALID_PROFILEID,
		INCOMPATIBLE_USERNAME,
		INCOMPATIBLE_DOMAIN,
	    INCOMPATIBLE_PASSWORD,
        INCOMPATIBLE_PREFIX,
	    INCOMPATIBLE_AUTO_CONNECT,
	    SERVER_ERROR,
		ACTIVATION_ERROR,
        NO_INTERNET_CONNECTION,
        INVALID_PIN,
        INVALID_PROFILE_MODE,
		PROFILE_UP_TO_DATE,
	};

    private ProvisionOperationState operationState = ProvisionOperationState.NONE;

    private ProvisionResult provisionResult = ProvisionResult.NONE;

	/**
	 * Returned at once to callers. The IN_PROGRESS values mean the real outcome arrives later as
	 * an OMProvisionEvent.
	 */
	public enum ProvisionStatus {
		NONE,
		STATUS_UPDATE_IN_PROGRESS,
		STATUS_PROVISION_IN_PROGRESS,
		STATUS_CONFIGURATION_IN_PROGRESS,
		STATUS_BUSY,
		STATUS_PROVISION_SUCCESSFUL,
		STATUS_PROVISION_FAILED,
		STATUS_NO_UPDATES,
		STATUS_UPDATE_INTERNAL_ERROR,
		STATUS_NOT_POSSIBLE,
		STATUS_INTERNAL_ERROR,
		STATUS_INVALID_PROFILE,
		STATUS_INCOMPATIBLE_DOMAIN,
		STATUS_INCOMPATIBLE_PREFIX,
		STATUS_SERVER_ERROR,
		STATUS_ACTIVATION_ERROR,
		STATUS_INVALID_PIN,
		STATUS_INVALID_PROFILE_MODE,
	};
	
	/*
	 * Private constructor
	 */
	private ProvisionManager(Context p_appContext) {
        // Construction order matters. The state machine starts OFFLINE, and the connectivity check
        // then moves it to IDLE (pending is false) if MDS or Wi-Fi is up. Receivers, the first
        // periodic tick, the clock receiver and the location listener are registered afterwards.
        stateHandler = new ActivationHandler();
		appContext = p_appContext;
        appPrefs = ApplicationPrefs.getInstance(p_appContext);
		stateMachine = new ProvisionStateMachine();
		stateMachine.onConnectivityStateChange(MdsUtil.isMdsConnected(appContext) || WifiUtil.getsInstance(appContext).isConnected());
        String profileid = Config.getInstance(p_appContext).getProfileID();
        profileId = profileid;
        registerReceivers();
        // The first tick comes after PERIODIC_INTERVAL (five minutes); PeriodicUpdateHandler then
        // schedules each following tick itself.
        periodicHandler.sendEmptyMessageDelayed(PERIODIC_UPDATE_MSG, PERIODIC_INTERVAL);
        // The instance is not stored; registering its receiver with the context keeps it active
        // for the life of the process.
        new TimeSetReceiver(appContext);
		registerLocationListener();

		acaKey = p_appContext.getResources().getString(StringRes.aca_key_value);

	}

	private class TimeSetReceiver {
        BroadcastReceiver timeSetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context p_context, Intent p_intent) {
            	// Locks the manager, the same monitor that doProvision, checkForUpdate and the
            	// periodic handler use.
            	synchronized(ProvisionManager.this)
            	{
            		String action = p_intent.getAction();
            		ActivationLog.i(TAG, "Received intent: " + action);
            		if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            			ActivationLog.i(TAG, "Update State: " + stateMachine.toString());
            			// Queues an immediate periodic tick, so a clock change re-evaluates
            			// isUpdateDue and pending retries without waiting up to five minutes.
            			Message msg = Message.obtain(periodicHandler, PERIODIC_UPDATE_MSG, 0);
            			periodicHandler.sendMessage(msg);
            		}
            	}
            }            
        };

        public TimeSetReceiver(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            context.registerReceiver(timeSetReceiver, filter);
        }
    }
	
    /**
     * Pairs the current ProvisionState with a pending flag that means a forced update still has to
     * succeed; the flag survives OFFLINE so that going back online resumes it.
     */
    private class ProvisionStateMachine {
    	private ProvisionState state;
    	private boolean pending;
    	
    	ProvisionStateMachine()
    	{
    		this.state = ProvisionState.OFFLINE;
    		this.pending = false;
    	}
    	
    	ProvisionState getState()
    	{
    		return state;
    	}
    	
    	/**
    	 * Changes are ignored while OFFLINE, but leaving a non-offline state for OFFLINE works.
    	 * Entering IDLE always clears pending, so any path that goes to IDLE drops a queued retry.
    	 */
    	void setState(ProvisionState state)
    	{
    		if (this.state != ProvisionState.OFFLINE) //ignore event when offline
    		{
    			this.state = state;

    			if (state == ProvisionState.IDLE) //clear the pending flag when we are back in explicit user states
    				this.setPending(false);
    		}
    	}
    	
    	void setPending(boolean pending)
    	{
    		this.pending = pending;
    	}
    	
    	boolean isPending()
    	{
    		return pending;
    	}
    	
    	/**
    	 * Going online only acts when OFFLINE: with pending set it goes to UPDATE_PENDING (picked
    	 * up by retryPendingUpdate), otherwise to IDLE. Going offline stores OFFLINE from any
    	 * other state and keeps pending.
    	 */
    	public void onConnectivityStateChange(boolean online) {
    		if (online)
    		{
    			if (state == ProvisionState.OFFLINE)
    			{
    				if (pending)
    					state = ProvisionState.UPDATE_PENDING;
    				else
    					state = ProvisionState.IDLE;
    			}
    		}
    		else
    			setState(ProvisionState.OFFLINE);
    	}
    }

	/*
	 * Class to handle Activation/Deactivation of device
	 */
	private class ActivationHandler extends Handler {	

		/**
		 * Posts only when the app has an activated state (not 0), unless sdkOnly forces an
		 * SDK-only wipe.
		 */
		public void deactivate(boolean sdkOnly) {
			if ((appPrefs.getAppActivatedState() != 0) || sdkOnly) {
				post(new DeactivateTask(sdkOnly));
			}
		}

		/**
		 * Unlike the overload above, there is no sdkOnly bypass: nothing is posted when the
		 * activated state is already 0.
		 */
		public void deactivate(boolean callback, boolean doRestart, Intent intent) {
			if (appPrefs.getAppActivatedState() != 0) {
				post(new DeactivateTask(callback, doRestart, intent));
			}
		}

		/**
		 * With force the task runs on the calling thread. SwapDbConfigTask uses that through
		 * finishActivation(true, true), because it already runs on this handler; other callers
		 * post it.
		 */
		public void recordActivationEvent(boolean fromDefault, boolean force) {
			if (force) {
				ActivationLog.i(TAG, "calling ActivateEvent synchronously..");
				new ActivateTask(fromDefault).run();
			} else {
				ActivationLog.i(TAG, "calling ActivateEvent asynchronously..");
				post(new ActivateTask(fromDefault));
			}
		}

		/**
		 * Posted, so the process is killed only after the tasks queued before it have run.
		 */
		public void restart() {
			post(new RestartTask());
		}

		public void swapDbConfig(boolean cleanDb, boolean blackListNetworks, boolean sendBroadcast, boolean deactivated, DownloadListener downloadListener) {
			post(new SwapDbConfigTask(cleanDb, blackListNetworks, sendBroadcast, deactivated, downloadListener));
		}		
		
		/*
		 * -clear network records and caches
		 * -delete Profile, databases and shared_prefs directories
		 * -clear preferences and set the default activated state
		 */
		private class DeactivateTask implements Runnable {
			/**
			 * The one-argument constructor sets either sdkOnly or callback, never both. restart
			 * and intent are set only by the three-argument form.
			 */
			private boolean callback, sdkOnly, restart;
			private Intent intent;

			DeactivateTask(boolean sdkOnly) {
				if (sdkOnly)
					this.sdkOnly = true;
				else
					this.callback = true;
			}

			DeactivateTask(boolean callback, boolean doRestart, Intent intent) {
				this.callback = callback;
				this.restart = doRestart;
				this.intent = intent;
			}

			@Override
			public void run() {
				// The download is aborted first so the download thread stops before the
				// directories and stores it writes to are cleared.
				ActivationLog.i(TAG, "deactivation - start");
				abortDownloadIfInProgress();
				// clear the Network db
				clearNetworkRecords();
				if(provisionCallback != null)
				{
					provisionCallback.deleteHotspotDb(appContext);
				}
				// clear the config file data
				deleteAppDirectories();
				clearPreferences(sdkOnly);
				// clear everything in NS cache
				NetworkService.getInstance(appContext).deleteAllCachedData();
				uninitializeConnection();
				resetOperationState();
				// doRestart ends with System.exit, so when restart is set the handleDeactivated
				// call and the end log below do not run.
				if (restart) {
					doRestart(intent, 100);
				}
				// handleDeactivated is only for SDK-only wipes; the other path notifies through
				// handleProvisionDeactivated in uninitializeConnection.
				if (provisionCallback != null)
					if(sdkOnly) 
						provisionCallback.handleDeactivated();

				ActivationLog.i(TAG, "deactivation - end");
			}
	        
			/**
			 * Each directory is handled on its own: a failed delete or an exception is logged and
			 * the loop goes on to the next one. Context.getDir creates a directory if it is
			 * missing before it is deleted.
			 */
			private void deleteAppDirectories() {
                String[] directories = new String[] {"Profile", "databases",
                        "shared_prefs",};
                for (String directory : directories) {
                    try {
                        if (!new iPassFile(appContext.getDir(directory, Context.MODE_PRIVATE).toString())
                                .delete()) {
                            ActivationLog.e(TAG, String.format("failed to delete directory - %s", directory));
                        } else {
                        	ActivationLog.i(TAG, String.format("deleted directory - %s", directory));
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                        ActivationLog.e(TAG, String.format("Error deleting directory - %s", directory));
                    }
                }
			}
	        
			/**
			 * Both steps share one try, so an exception from the WifiNetworkHelper step skips the
			 * cache clear and is only logged.
			 */
			private void clearNetworkRecords() {
				try {
	    			ActivationLog.i(TAG, "clearing network records/cache");
		    		WifiNetworkHelper.getInstance(appContext).handleDeactivation();
					IpassNwListStore.getInstance(appContext).clearCache();
				} 
				catch (Exception e) {
					ActivationLog.e(TAG, "clearNetworkStores: " + e.getMessage());
				}
			}

			/**
			 * An SDK-only wipe clears just the SDK part of ApplicationPrefs and keeps
			 * UserPreferences; every other store is cleared in both cases. The activated state
			 * ends at 0, and the Demeter device record is updated after that.
			 */
			private void clearPreferences(boolean sdkOnly) {
                ActivationLog.i(TAG, "clearing preferences");
				if (sdkOnly)
					appPrefs.clearSdkPrefs();
				else {
					appPrefs.clearPrefs();
					UserPreferences.getInstance(appContext).clearPrefs();
				}
				appPrefs.cleanExclusiveNetwork();
				appPrefs.cleanReferrerToken();
				appPrefs.cleanExclusiveNetworkEx();
				appPrefs.clearPreferredNetworksPref();
				appPrefs.clearJsonLogPrefStore();
                UserOptionStore.getInstance(appContext).clearPrefs();
                DsPrefs.getInstance(appContext).clearDsPref();
				OaaPrefs.clearOAAPrefs(appContext);

				appPrefs.setActivatedState(0);
				deactivateDemeter();
			}

	        private void deactivateDemeter() {
	        	DemeterManager.getInstance(appContext).updateDeviceRecord();
			}
	        
			/**
			 * Runs on every deactivation; the provision callback is told only when the task was
			 * built with callback set.
			 */
			private void uninitializeConnection() {
                SQMConnectionHelper.getInstance(appContext).uninitialize();
				if (callback) {
		    		if (provisionCallback != null)
		        		provisionCallback.handleProvisionDeactivated();
				}
			}
		}

		/*
		 * -save the pending credentials and activation token
		 * -move the app into the activated state
		 */
		private class ActivateTask implements Runnable {
			private boolean isFromDefault;

			ActivateTask(boolean fromDefault) {
				isFromDefault = fromDefault;
			}

			@Override
			public void run() {
				ActivationLog.i(TAG, "running ActivateEvent");

				// Default-bundle activations have no pending credentials or token, so only the
				// state change runs.
				if (!isFromDefault) {
					saveActivationRecord();
					saveActivationToken();
				}
				activateState();
			}

			/**
			 * States 2 and 3 are left alone. From default with a default bundle: state 1 and
			 * return. From default without one: success broadcast, state 2, then an update.
			 * Otherwise: success broadcast, state 2 and a SUCCESS log.
			 */
			private void activateState() {

				if (appPrefs.getAppActivatedState() != 2 &&
						appPrefs.getAppActivatedState() != 3) // only when not already activated or suspended
				{
					if (isFromDefault) {
						if (appPrefs.isDefaultBundle()) {
							appPrefs.setActivatedState(1);

							ActivationLog.i(TAG, "activated default profile");
							return;
						} else {

							broadcastActivationSuccess(isFromDefault);

                            appPrefs.setActivatedState(2);

							// doUpdate comes after the state is set to 2, because checkForUpdate
							// refuses to run in any other activated state.
							doUpdate();
						}
					} else
					{
						broadcastActivationSuccess(isFromDefault);

                        appPrefs.setActivatedState(2);
                		collectFailureLog("SUCCESS");
                		ActivationLog.i(TAG, "activated successfully");
					}
				}

                // For a provisioning (not an update check), a profile ID in UserPreferences that
                // differs from the loaded Config's ID switches the confirm records to the Generic
                // activation method.
                try {
                    if (!isUpdateCheck) {
                        String expectedProfileID = UserPreferences.getInstance(appContext).getProfileID();
                        if ((expectedProfileID != null) && !Config.getInstance(appContext).getProfileID().equals(expectedProfileID)) {
                            activationMethod = ActivationMethod.Generic;
                        }
                    }
                } catch (Exception e) {
                    ActivationLog.e(TAG, e.getMessage());
                }

            }

			public void saveActivationToken() {
				if (!StringUtils.isNullOrEmpty(activationToken))
				{
					ApplicationPrefs.getInstance(appContext).setLastSuccessfulActivationToken(activationToken);
				}
				activationToken = ""; //clear the reference
			}
		}

		/*
		 * -restart the app
		 */
		private class RestartTask implements Runnable {
			/**
			 * Kills only the current process; unlike doRestart it schedules no relaunch intent.
			 */
			@Override
			public void run() {
				ActivationLog.i(TAG, "RESTARTING...");
				int pid = android.os.Process.myPid();
				
				android.os.Process.killProcess(pid);
			}
		}
		
		/*
		 * -swap in the updated config and databases
		 * -notify listeners that the provisioning completed
		 */
		private class SwapDbConfigTask implements Runnable {
			/**
			 * Copied from swapDbConfig's arguments in the same positions.
			 */
			private boolean cleanDb, blackListNetworks, sendBroadcast, deactivated;
			private DownloadListener downloadCallback;

			public SwapDbConfigTask(boolean cleanDb, boolean blackListNetworks, boolean sendBroadcast, boolean deactivated, DownloadListener downloadListener)
			{
				this.cleanDb = cleanDb;
				this.blackListNetworks = blackListNetworks;
				this.sendBroadcast = sendBroadcast;
				this.deactivated = deactivated;
				this.downloadCallback = downloadListener;
			}

			@Override
			public void run() {
				// An exception at any step skips the remaining swap steps; it is only logged, and
				// the finally block still sends all completion notices.
				try {
					ActivationLog.i(TAG, String.format("swapDbConfig: swapDb=%s", cleanDb));
					if (blackListNetworks) {
						// Call swapInstances for Manual Login Network Helper
						ActivationLog.i(TAG, "Swap BlacklistNetwork DB");
						ManualLoginNetworkHelper.swapInstances(appContext);
					}
					Config.swapInstances(appContext);
					IpassNwListStore.getInstance(appContext).clearCache();
					provisionCallback.handleUpdate();
					CMPolicyManager.getInstance().reinit();
					// Stamping the last update here starts a new 24-hour wait in isUpdateDue.
					appPrefs.setLastUpdate(System.currentTimeMillis());
					Config instance = Config.getInstance(appContext);
					// The profile ID and version are read after the swap and policy reinit, and
					// are reported in the "Activated" confirm record.
					String newProfileID = instance.getProfileID();
					String profileVersion = instance.getProfileVersion();

					sendActivationConfirm(newProfileID, profileVersion, pin, email, "Activated");

				} 
				catch (Exception e) {
					ActivationLog.e(TAG, e.getMessage());
				}
				finally {
					// Runs even when the swap threw. With sendBroadcast set, the activation is
					// recorded synchronously as a default activation and the state machine returns
					// to IDLE, which clears pending.
					if (sendBroadcast) {
						finishActivation(true, true);
						stateMachine.setState(ProvisionState.IDLE);
					}

					// State 3 is the suspended state; when the caller passed deactivated, resume
					// is called here.
					boolean smartPaused = ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 3;
					if (smartPaused && deactivated)
						SolleVel.resume(true);

					loadSMCManagerData();
					if (downloadCallback != null)
						downloadCallback.onDownloadSucess();
					// Listeners get PROVISION_COMPLETED with SUCCESS every time this task runs,
					// after the success listener and the UI handler message.
					sendStatus(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.SUCCESS);
					sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.SUCCESS);
					// restart posts a RestartTask behind this task, so the process is killed only
					// after the notices above are out.
					if (restartAfterProvision)
						stateHandler.restart();
					
				}
			}
		} // end Swap db configs
	}

    /**
     * Extracts the FHIS2 database before the FHIS one. One try covers both, so an exception from
     * the first skips the second and is only logged.
     */
    private static void loadDatabases(Context context, Config config) {
        try {
            extractFHIS2DB(context, config);
            loadFhisDbConfig(appContext, config);
        } catch (Exception e) {
            ActivationLog.e(TAG, e.getMessage());
        }
    }

	/*
	 * Interface to let handle the callback functions
	 */

	public interface DownloadListener {
		public void onDownloadSucess();

		public void onDownloadFail();

    }

	/*
	 * Return instance of manager
	 */

	public static synchronized ProvisionManager getInstance(Context p_context) {
		if (instance == null) {
			ActivationLog.i(TAG, "new instance");
			instance = new ProvisionManager(p_context);
		}
		return instance;
	}

	/*
	 * Copy and unzip the FHIS database from the first config directory that has it
	 * 
	 * return: VOID
	 */
	private static void loadFhisDbConfig(Context context, Config config) {
		// Holds FhisDbHelper.LOCK and closes the helper so the database file is not open while it
		// is replaced. Directories are searched in order Custom, Profile, then the bundle client
		// config; the first one with fhis.sqlite.zip wins, and if none has it nothing changes.
		synchronized (FhisDbHelper.LOCK) {
			final FhisDbHelper helper = FhisDbHelper.getInstance(appContext);
			helper.close();

			ArrayList<String> profileDirs = new ArrayList<String>();

			String omConfigDir = config.makeConfigPath(EnumLocation.Custom, EnumSubStore.None, "");
			profileDirs.add(omConfigDir);

			String profileDir = config.makeConfigPath(EnumLocation.Profile, EnumSubStore.None, "");
			profileDirs.add(profileDir);

			String smcConfig = config.makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmClientConfig, "");
			profileDirs.add(smcConfig);

			for (String path : profileDirs) {
				// The file name is concatenated directly onto the path returned by makeConfigPath,
				// with no separator added here.
				File zipFile = new iPassFile(path + "fhis.sqlite.zip");
				if (zipFile.exists()) {
					ActivationLog.i(TAG, zipFile, " exists");
					final String destination = context.getApplicationInfo().dataDir + "/databases/";
					iPassFile dbzipFile = new iPassFile(destination + "fhis.sqlite.zip");
					if (dbzipFile.exists()) {
						dbzipFile.delete();
					}
					// A failed copy is only logged; the old database is still deleted and the
					// unzip below runs on whatever is at the destination.
					try {
						dbzipFile.copyFile(zipFile);
					} catch (Exception exception) {
						ActivationLog.e(TAG, "Exception", exception.getMessage());
					}
					final File dbFile = new File(destination, "fhis.sqlite");
					if (dbFile.exists()) {
						dbFile.delete();
					}
					ZipUtil.unzip(dbzipFile.toString(), destination);
					if (dbzipFile.exists()) {
						dbzipFile.delete();
					}
					ActivationLog.d(TAG, "Done loadFHISDBConfig()");
					break;
				} else {
					continue;
				}
			}
		}
    }

	/**
	 * Staging directory for downloaded resources. It is static but reads appContext, so
	 * getInstance must have run first; Context.getDir creates it if needed.
	 */
	public static File getProfileUpdateDir() {
		return appContext.getDir("Profile_update", Context.MODE_PRIVATE);
	}

	/*
	 * Register receivers
	 * 
	 * return: true once the receivers are registered
	 */

	private boolean registerReceivers() {
		ActivationLog.i(TAG, "register BCR");

		if (receiversRegistered) {
			return receiversRegistered;
		}

		// connection events
		EventCenter.getInstance().subscribe(OMConnectivityEvent.class,
				new ConnectivityEventReceiver());

		// Screen events
		EventCenter.getInstance().subscribe(OMScreenEvent.class,
				new ScreenEventReceiver());
		receiversRegistered = true;
		return receiversRegistered;
	}
	
	/*
	 * Check for updates
	 * 
	 * return: result
	 */
	private ProvisionStatus checkForUpdate(boolean force) {
        // Refuses unless the app is fully activated (state 2). Otherwise it clears caller
        // overrides and acts by state: from IDLE or UPDATE_PENDING it sends the update request;
        // while busy or offline it only adjusts the pending flag. Example: IDLE with force true
        // resets retryHours to 1 and sets pending, so a failed response schedules a retry.
        synchronized (this) {
        	int activatedState = ApplicationPrefs.getInstance(appContext).getAppActivatedState();
        	if(activatedState != 2){
        		ActivationLog.v(TAG, "Updates not allowed in default mode");
        		return ProvisionStatus.NONE;
        	}
        	
        	provisionConfig = null;
        	ActivationLog.i(TAG, "checkForUpdate: entering with state: " + stateMachine.getState());
    	
        	switch (stateMachine.getState()) {
        		case IDLE:
        		case UPDATE_PENDING:
        		{
        			restartAfterProvision = false;
        			isUpdateCheck = true;
	    		
        			// Starting from IDLE replaces pending with force; starting from UPDATE_PENDING
        			// only adds to it, so an earlier forced retry is not lost by a non-forced
        			// check.
        			if (stateMachine.getState() == ProvisionState.IDLE) {
        				resetRetryCount();
        				stateMachine.setPending(force);
        			} else {
        				stateMachine.setPending(force || stateMachine.isPending());
        			}
	    		
        			Config instance = Config.getInstance(appContext);
        			ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);

        			ProvisionHttpCallback httpCallback = new ProvisionHttpCallback(Constants.appName);
        			// A new callback and client are made for every check, and cookies are cleared
        			// so no session from an earlier activation is reused.
        			httpCallback.getHttpClient().clearCookies();
				
					final String cv = appContext.getString(StringRes.ipass_configuration_version);
        			// Config builds the base update URL from the client ID; zip acceptance and the
        			// configuration version from resources are appended here.
        			String profileUpdateURL = instance.getUpdateUrl(appPrefs.getClientID(), provisionCallback) +  "&acceptszip=true"+ "&cv=" + cv;
	    		
        			ActivationLog.i(TAG, "sendHttpRequest to download profile");
        			// The state machine moves into UPDATE_ACTIVE before the request and stays
        			// there until the HTTP callback changes it.
        			stateMachine.setState(ProvisionState.UPDATE_ACTIVE);
        			httpCallback.sendHttpRequest(profileUpdateURL, 0 , null);
	    		
        			// Marks the next 200 response as the resource list, which handleHttpResponse
        			// passes to validateDownload.
        			setOperationState(ProvisionOperationState.JOB_REQUEST_SUCCESS);
        			return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
        		}
        		// A provisioning run is in progress; the update is neither queued nor marked
        		// pending.
        		case PROVISION_ACTIVE:
        			return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
        		case UPDATE_ACTIVE:
        			ActivationLog.i(TAG, "An update is already in progress");
        			// Same as force || isPending(): a forced check made during an update marks
        			// pending so a failure is retried.
        			stateMachine.setPending(force || stateMachine.isPending()?true:false);
        			return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
        		// A non-forced check while offline is refused. A forced one sets pending, so the
        		// next online event moves to UPDATE_PENDING and the periodic tick or connectivity
        		// handler retries it.
        		case OFFLINE:
        			if(!force)
        				return ProvisionStatus.STATUS_NOT_POSSIBLE;
        			stateMachine.setPending(true);
        			if(stateMachine.getState() == ProvisionState.IDLE)
        			{
        				resetRetryCount();
        				stateMachine.setState(ProvisionState.UPDATE_PENDING);
        			}
        			return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
        		default:
        			return ProvisionStatus.STATUS_NOT_POSSIBLE;
        	}
        }
    }  
    
	/*
	 * Perform provisioning with given parameters
	 * 
	 * return: result
	 */
	public ProvisionStatus doProvision(String profileid, String _pin, String email, boolean isTestProfile,
                                       ProvisionConfiguration provisionConfig, boolean isRestartRequired, ActivationMode activationMode) {
		// The counter is incremented before the lock is taken, so calls that wait for the lock are
		// still counted.
		ActivationLog.incrementCounter();
		synchronized (this) {
            ActivationLog.i(TAG,
                    String.format("doProvision: profileId=%s pin=%s test=%s config[%s] restart=%s", profileid,
                            _pin != null ? "*" : "null", isTestProfile, provisionConfig == null ? "" : provisionConfig.toString(), isRestartRequired));
            int activatedState = ApplicationPrefs.getInstance(appContext).getAppActivatedState();
            ProvisionStatus status = ProvisionStatus.NONE;
			this.activationMode = activationMode;	

	    	// Outcome by state. IDLE or UPDATE_PENDING with a profile ID: a server activation.
	    	// Without an ID: local overrides, depending on the activated state. Busy states give
	    	// STATUS_BUSY. OFFLINE allows only local overrides on an activated app.
	    	switch (stateMachine.getState()) {
	    		case IDLE: 
	    		case UPDATE_PENDING:
	    		{
	    			this.provisionConfig = provisionConfig;
	    			this.restartAfterProvision = isRestartRequired;
	    			isUpdateCheck = false;
	    			this.email = email;
	    			
		    		// A non-empty ID means a server activation using the caller's test flag: true
		    		// sends the pin login, false sends the profile-finder request.
		    		if (profileid != null && !StringUtils.isNullOrEmpty(profileid)) { // call provision only if profileiD 
		    			profileId = profileid;
		    			pin = _pin;
		    			this.isTestProfile = isTestProfile;
		    			activationMethod = ActivationMethod.Code;
		    			status = activate(profileid, _pin, isTestProfile);
		    		} else {// has no profile ID
		    			// With no ID and no configuration, status stays NONE. State 2 applies
		    			// overrides straight to the live Config, state 3 (suspended) leaves status
		    			// NONE, and states 0 and 1 report an invalid profile.
		    			if(provisionConfig != null) {
							switch (activatedState) {
								case 2:
									if(!provisionConfig.hasOverrides()){
										ActivationLog.e(TAG, "No provision parameters supplied");
										// This early return skips the closing log line and leaves
										// the state machine unchanged.
										return ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
									}
									else 
									{
										activationMethod = ActivationMethod.API;

										ProvisionResult r = provisionConfig.applyTo(Config.getInstance(appContext),UserPreferences.getInstance(appContext));
										sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED,r);
										status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
										// A restart is posted only when applying the overrides
										// succeeded; the provision event with the result was
										// already sent above in every case.
										if (r == ProvisionResult.SUCCESS) {
											stateHandler.restart();
										}
										break;	
									}
									case 3:
										ActivationLog.i(TAG, "SDK is in suspended state, not performing update");
									break;
									default:
										if (provisionConfig != null && provisionConfig.hasOverrides() )
										{
											ActivationLog.e(TAG, "Cannot provision credentials to unactivated client");
											status = ProvisionStatus.STATUS_INVALID_PROFILE;
											break;
										} else {
											ActivationLog.e(TAG, "Invalid profile id");
											collectFailureLog("INVALID_PROFILE_ID");
											status = ProvisionStatus.STATUS_INVALID_PROFILE;
											break;
										}
							}
						}
		    		}
		    		break;
	    		}
	    		
	    		case PROVISION_ACTIVE:	    			
	    		case UPDATE_ACTIVE:
	    			status = ProvisionStatus.STATUS_BUSY;
	    			break;
	    			
	    		case OFFLINE:
	    			this.provisionConfig = provisionConfig;
	    			this.restartAfterProvision = isRestartRequired;
	    			isUpdateCheck = false;
	    			// Any non-null ID is refused while offline, even an empty one: profileid ""
	    			// gives STATUS_NOT_POSSIBLE, while null goes on to the local override path.
	    			if (profileid != null) {
	    				ActivationLog.e(TAG, "Cannot provision profile in OFFLINE state");
	    				collectFailureLog("FAIL");
	    				status = ProvisionStatus.STATUS_NOT_POSSIBLE;
	    				break;
	    			}
	    			if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 2) {
	    				if (this.provisionConfig == null || !this.provisionConfig.hasOverrides()) {
							ActivationLog.e(TAG, "No provision parameters supplied");
							status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
						} else {
							ProvisionResult r = this.provisionConfig.applyTo(Config.getInstance(appContext), UserPreferences.getInstance(appContext));
							sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, r);
							status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
							if (r == ProvisionResult.SUCCESS) {
								stateHandler.restart();
							}
						}
	    			} else {
	    				ActivationLog.e(TAG, "Cannot provision credentials to unactivated client");
	    				collectFailureLog("FAIL");
	    				status = ProvisionStatus.STATUS_INVALID_PROFILE;
	    			}
	    			
	    			break;
				default:
	    			status = ProvisionStatus.STATUS_NOT_POSSIBLE;
	    			break;
	    	}	
            ActivationLog.i(TAG, String.format("doProvision: state_machine=%s status=%s", stateMachine.getState().toString(),
                    status.toString()));
	    	return status;
	    }
    }

    /*
     * Perform update
     * 
     * return: result
     */
    public ProvisionStatus doUpdate() {
        synchronized (this) {
        	// Resetting lastRetryTime means that if this forced check ends in UPDATE_PENDING
        	// again, the next retryPendingUpdate call does not wait for the backoff from before.
        	lastRetryTime = 0;
			return checkForUpdate(true);
        }
    }
    
    public BundleState getBundleState() {
        return bundleState;
    }

    public PreferenceProfileManager getSMCPreferenceProfileManager() {
        return smcPreferenceProfileManager;
    }

    /*
     * Schedule the given activity intent after a delay in milliseconds
     * and exit the process
     * 
     * return: VOID
     */
    public void doRestart(Intent intent, long period) {
        try {
            if (appContext == null) {
                ActivationLog.i(TAG, "doRestart:Was not able to restart application, Context null");
                return;
            }
            ActivationLog.i(TAG, "doing Restart");
            
            if (appContext != null) {
                PendingIntent mPendingIntent = null;
                if (intent != null) {
                    mPendingIntent = PendingIntent.getActivity(appContext, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + period, mPendingIntent);
                }
                System.exit(0);
            }
        } catch (Exception e) {
            ActivationLog.e(TAG, "Was not able to restart application");
        }
    }
    
    /*
	 * Handle the responses of the provisioning requests
	 */
	
	private class ProvisionHttpCallback implements HttpCallback {		
		/**
		 * One client per callback. handleHttpResponse reuses it for the second request after
		 * authorization, so the session cookies from the login carry over.
		 */
		OMHttpClient httpClient = null;
		
		public ProvisionHttpCallback(String userAgent)
		{
			httpClient = new OMHttpClient(this, userAgent);
		}
		
		public OMHttpClient getHttpClient()
		{
			return httpClient;
		}		
		/*
		 * -callback from httpClient for result of request made
		 */
		@Override
		public void httpInterfaceCallback(OMHttpRequest request) {
			// Locks only this callback object, not the manager, so it does not wait behind
			// doProvision or checkForUpdate.
			synchronized(this)
			{
				int responseCode = httpClient.getStatusCode();

				if (responseCode == HttpURLConnection.HTTP_OK) { // success
					// The manager's current operationState is passed as the expected state and
					// picks the response branch.
					handleHttpResponse(httpClient, operationState);
					return;
				}

				switch (responseCode) {
					// A 404 ends the run as INVALID_PIN with a "NotActivated" confirm at version
					// "0.000" and a failure broadcast; no retry is scheduled.
					case HttpURLConnection.HTTP_NOT_FOUND:  //404
						ActivationLog.i(TAG, "not found");
						stateMachine.setState(ProvisionState.IDLE);
						sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
						sendActivationConfirm(profileId, "0.000", pin, email,"NotActivated");
						broadcastActivationFailure();
						break;

					case HttpURLConnection.HTTP_FORBIDDEN: //403
						// With a pin, the state goes back to IDLE first because activate only
						// accepts IDLE or UPDATE_PENDING, then a pin login is sent. Without one,
						// the last-update stamp is set so the daily check waits another 24 hours.
						if (!StringUtils.isNullOrEmpty(pin)) { 
							// new activation request
							ActivationLog.i(TAG, "Authorizing the request");
							stateMachine.setState(ProvisionState.IDLE);
							activate(profileId, pin, true);
									
						} else {
							ActivationLog.i(TAG, "no pin");
							ApplicationPrefs.getInstance(appContext).setLastUpdate(System.currentTimeMillis());
							stateMachine.setState(ProvisionState.IDLE);
							sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
							sendActivationConfirm(profileId, "0.000", pin, email,"NotActivated");
							broadcastActivationFailure();
						}
						
						break;
						
					case HttpURLConnection.HTTP_UNAUTHORIZED: //401
						ActivationLog.i(TAG, "pin mismatch");
						stateMachine.setState(ProvisionState.IDLE);
						sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
						sendActivationConfirm(profileId, "0.000", pin, email,"NotActivated");
						broadcastActivationFailure();
						break;
						
					// A negative code means no HTTP status was received, reported as SERVER_ERROR;
					// any other status is ACTIVATION_ERROR. With pending set, the state goes to
					// UPDATE_PENDING and the backoff grows; otherwise it goes to IDLE, which ends
					// the run.
					default:
						ProvisionResult result = ProvisionResult.ACTIVATION_ERROR;
						broadcastActivationFailure();

						if (responseCode < 0) {
							result = ProvisionResult.SERVER_ERROR;
							ActivationLog.e(TAG, "socket exception: " + httpClient.getExceptionMessage());
						} else {
							ActivationLog.e(TAG, "server error: " + httpClient.getStatusCode());
						}
						if (stateMachine.isPending()) {
							stateMachine.setState(ProvisionState.UPDATE_PENDING); //start timer
							scheduleRetry();
						} else
							stateMachine.setState(ProvisionState.IDLE);
						sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, result);
						break;
				}
			}
		}

		public void sendHttpRequest(String profileUpdateURL, int get, String body) {
			httpClient.sendHttpRequest(profileUpdateURL, get, body);			
		}	
	}
	
	/*
	 * Handle profile request made to the profile finder
	 * 
	 * return: VOID
	 */
	private void handleHttpResponse(OMHttpClient httpClient, ProvisionOperationState provisionState) {
		// Returns without any notification when the states differ, leaving the state machine as it
		// is.
		if (operationState != provisionState) {
			ActivationLog.e(TAG, "State mismatch! Discarding state: " + provisionState.toString());
			return;
        }

        String responseXML = httpClient.getResponseData();
		
		switch (provisionState) {
		// Answer to the pin login. An update check reuses the update URL; a provisioning run
		// builds a download URL. Example: profileId "ABC" with isTestProfile false gives
		// "?id=<client>&profileid=ABC.V0&test=false&acceptszip=true&cv=<cv>".
		case REQUEST_AUTHORIZED: {
			ApplicationPrefs pref = ApplicationPrefs.getInstance(appContext);
			Config instance = Config.getInstance(appContext);
			String clientID = pref.getClientID();

			String urlTargetPlatform;
			
			if(isUpdateCheck) {
				final String cv = appContext.getString(StringRes.ipass_configuration_version);
				urlTargetPlatform = instance.getUpdateUrl(clientID, provisionCallback) + "&acceptszip=true"+ "&cv=" + cv;					 
			} else 
			{
				final String cv = appContext.getString(StringRes.ipass_configuration_version);
				urlTargetPlatform = instance.getUpdateURL() +
		        "?id=" + URLEncoder.encode(clientID)
		        + "&profileid=" + URLEncoder.encode(profileId + ".V0")
		        + "&test=" + ((isTestProfile) ? "true" : "false")
		        +  "&acceptszip=true" + "&cv=" + cv;
			}					
			
			// sync cookies with Webview http
			try {
				// The login's Set-Cookie header is copied into the WebView cookie store for the
				// download URL; any exception ends the run as INVALID_PIN and returns the state
				// machine to IDLE.
				CookieSyncManager.createInstance(appContext)
				.sync();
				CookieManager.getInstance().setCookie(
						urlTargetPlatform,
						httpClient.getResponseHeader("Set-Cookie"));
			}
			catch (Exception e) {
				ActivationLog.e(TAG,
						"Exception occured :" + e.getMessage());
				stateMachine.setState(ProvisionState.IDLE);
				sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
				return;
			}               
			
			ActivationLog.i(TAG, "sendHttpRequest to download profile");
	        httpClient.setHeader("X-OM-ACA-Key", acaKey);
			httpClient.sendHttpRequest(urlTargetPlatform, 0 , null);
			// Set after the request is sent; the next 200 is treated as the resource list.
			setOperationState(ProvisionOperationState.JOB_REQUEST_SUCCESS);
			break;
		}
		
		case JOB_REQUEST_SUCCESS: {
			// When validateDownload returns false it has already set the state and sent any
			// notification, so nothing else happens here.
			if (validateDownload(responseXML)) { // valid download
				ActivationLog.i(TAG, "Resources found");
				startDownloadThread();
			}
			
			break;
		}
			
		// Reached for NONE and later states, for example after resetOperationState. It returns to
		// IDLE and repeats the stored operation state and result.
		default:
			ActivationLog.e(TAG, String.format("unknown detailed state %s", provisionState.toString()));
			stateMachine.setState(ProvisionState.IDLE);
			sendProvisionIntent(operationState,provisionResult);
			break;
		}
    }
	    
	   
	/*
	 * Download resources on different thread
	 * 
	 * return: VOID
	 */
	private Runnable downloadRunnable = new Runnable() {

		@Override
		public void run() {
			// Any compressed resource named "Profile" means the update brings a full profile.
			// Otherwise the current Profile is copied into the emptied staging directory, so
			// Profile_update always ends up holding a complete profile.
			synchronized (lock) {
				boolean isProfilePresent = false;
				final iPassFile  updatedProfileDir   = new iPassFile(appContext.getDir("Profile_update", Context.MODE_PRIVATE).toString());

				for (ResourceXmlDownloader resource : profileResources.getResourceList()) {
					if (resource.getName().equals("Profile") && resource.isCompressed()) {
						isProfilePresent = true;
						break;
					}
				}

				try {
					ActivationLog.i(TAG, "Cleaning Profile_update directory");
					// The staging directory is emptied and recreated before each download; a
					// failure here is reported as an internal error and stops the run.
					updatedProfileDir.delete();
					updatedProfileDir.mkdirs();
				} catch (Exception exception) {
					ActivationLog.e(TAG, exception.getMessage());
					onDownloadStatusNotify(DownloadCallback.DownloadResult.DOWNLOAD_INTERNAL_ERROR);
					return;
				}

				if (isProfilePresent){
					ActivationLog.i(TAG, "Update contains profile");
				} else {
					ActivationLog.i(TAG, "Update does not contain profile, copying Profile to Profile_update");
					final iPassFile  currentProfileDir   = new iPassFile(appContext.getDir("Profile", Context.MODE_PRIVATE).toString());
					try {
						updatedProfileDir.copyDir(currentProfileDir);
					} catch (Exception exception) {
						onDownloadStatusNotify(DownloadCallback.DownloadResult.DOWNLOAD_INTERNAL_ERROR);
						ActivationLog.e(TAG, exception.getMessage());
						return;
					}
				}

				try {
					for (ResourceXmlDownloader resource : profileResources.getResourceList()) {
						// Each resource is written into Profile_update, and a compressed Profile
						// is unpacked in place. The first failed download or extraction reports
						// DOWNLOAD_FAILED and stops, leaving the staging directory partly filled.
						boolean success = resource.downloadToInternalMemory(appContext, "Profile_update");	 
						if(!success){
							ActivationLog.e(TAG, String.format("download failed %s", resource.getUrl()));
							onDownloadStatusNotify(DownloadCallback.DownloadResult.DOWNLOAD_FAILED);
							return;
						} else if (resource.getName().equals("Profile")
							&& resource.isCompressed()
							&& !ZipUtil.extractZipFile(appContext, "Profile_update",resource.getFilename(),"Profile_update")) {
							ActivationLog.e(TAG, "Error while extracting the zip file");
							onDownloadStatusNotify(DownloadCallback.DownloadResult.DOWNLOAD_FAILED);
							return;
						}
						// Interruption is only checked between resources, so
						// abortDownloadIfInProgress takes effect after the current resource.
						// Thread.interrupted also clears the flag.
						if (Thread.interrupted()) { // Check whether the thread is interrupted
							throw new InterruptedException();
						}
					}							
				} catch (InterruptedException e) { // download was aborted
					ActivationLog.e(TAG, "download interrupted");
					// An aborted download only resets the operation state; no provision event is
					// sent and the state machine is left as it is.
					resetOperationState();
					return;
				}
				
				// Reported on the download thread, so all of the processing below runs there while
				// still holding lock.
				onDownloadStatusNotify(DownloadCallback.DownloadResult.DOWNLOAD_SUCCESSFUL);

			}
		}
	};

	/*
	 * Handle download status from the UpdateDownloader
	 * 
	 * return: VOID
	 */
	public void onDownloadStatusNotify(DownloadCallback.DownloadResult downloadResult) {
		ActivationLog.i(TAG, "Download Status: " + downloadResult.toString());
		// Starts as INTERNAL_ERROR, so an invalid loaded configuration, which only breaks out of
		// the switch, ends with that result.
		ProvisionResult finalResult = ProvisionResult.INTERNAL_ERROR;
		
		switch (downloadResult) {
		case DOWNLOAD_SUCCESSFUL: {
			// The staged config is unpacked and loaded, then checked for validity and for the
			// platform; only a config that passes both is handed to processDownloadedData.
			Config updateConfig = Config.getUpdateInstance(appContext);
			applyDownloadedConfig(updateConfig);
			updateConfig.loadConfig(true, true);

			if (!updateConfig.isValid()) {
				ActivationLog.e(TAG, "invalid configuration found!!");
				break;
			}
			
			if (!updateConfig.isValidPlatform()) {
				finalResult = ProvisionResult.INVALID_PROFILEID;
				collectFailureLog("INVALID_PROFILE_ID");
				break;
			}
			
	        // The arguments are hasDirectory, hasPolicy and hasProfile, then deactivated false, no
	        // UI handler, withSmc true and no listener.
	        finalResult = processDownloadedData(profileResources.hasDirectory(), profileResources.hasPolicy(), profileResources.hasProfile(), false, null, true, null);
			
			break;
		}
		
		case DOWNLOAD_FAILED: {
			// stop downloading and wait for the reconnection
			if (stateMachine.getState() == ProvisionState.OFFLINE) {
				finalResult = ProvisionResult.NO_INTERNET_CONNECTION;
			} 
        }
		
		default:
			ActivationLog.e(TAG, "Failed to download");
			collectFailureLog("FAIL");
			sendActivationConfirm(profileId, "0.000", pin, email,"NotActivated");
		}
		
		if (finalResult == ProvisionResult.SUCCESS) { 
			// successfully accommodated update
			ActivationLog.i(TAG, "provisioned successfully");
			ActivationLog.i(TAG, "The next update will run after  " +  UPDATE_INTERVAL_MS/(60*60*1000) +  " hours");
			// The activation is recorded asynchronously as a non-default activation, so the stored
			// pin is updated unless this was an update check.
			finishActivation(false, false);
			stateMachine.setState(ProvisionState.IDLE); //no pending update
		} else {
			// A failure with pending set waits for a backoff retry; otherwise it returns to IDLE.
			// Both send the result as PROVISION_COMPLETED.
			if (stateMachine.isPending()) {
				stateMachine.setState(ProvisionState.UPDATE_PENDING);
				scheduleRetry();
			} else			
				stateMachine.setState(ProvisionState.IDLE);
			sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, finalResult);
		}
	}
	
	/*
	 * Process downloaded configuration XML files, Policy, Hot spot list,FHIS database
	 * and Profile
	 * 
	 * return: result
	 */
    public ProvisionResult processDownloadedData(boolean swapDb, boolean blackListNetworks, boolean updateSettings, boolean deactivated, Handler uiHandler, boolean withSmc, DownloadListener listner)
    {
    	// Wraps the WifiNetworkHelper load in one transaction. Applying overrides or loading
    	// records can fail, and then it returns early; finally ends the transaction without
    	// marking it successful. On success the certificates, notifications and FHIS databases are
    	// prepared, and the config swap is posted.
    	downloadHandler = uiHandler;
		// Sent first, so listeners see DOWNLOADED_RESOURCES before the swap task later reports
		// PROVISION_COMPLETED.
		sendProvisionIntent(ProvisionOperationState.DOWNLOADED_RESOURCES, ProvisionResult.SUCCESS);
    	ProvisionResult finalResult = ProvisionResult.SUCCESS;
		WifiNetworkHelper db = WifiNetworkHelper.getInstance(appContext);
		try {
			Config updateConfig = Config.getUpdateInstance(appContext);
			UserPreferences pref = UserPreferences.getInstance(appContext);

			logConfigValidity(true);
			db.beginTransaction();

			if (provisionConfig != null) {
				activationMethod = ActivationMethod.API;
				finalResult = provisionConfig.applyTo(updateConfig, pref);
				if (finalResult != ProvisionResult.SUCCESS)
				{
					ActivationLog.e(TAG, "Failed to apply the configuration");
					if(listner != null) {
						listner.onDownloadFail();
					}
					return finalResult;
				}
			}

            
            ActivationLog.i(TAG, "Loading directory data");
			
			boolean ret= db.loadRecords();
				
            if (!ret) {
    			finalResult = ProvisionResult.INTERNAL_ERROR;
				if(listner != null) {
					listner.onDownloadFail();
				}
				return finalResult;
    		}
			
			// Failing to load blacklist records is not fatal; it only turns off the blacklist DB
			// swap for this run.
			if(blackListNetworks && !ManualLoginNetworkHelper.loadBlacklistNetworkRecords(appContext))
			{
				ActivationLog.w(TAG, "Failed to load black list records");
				blackListNetworks = false;   			   			
			}

            // Certificates from Profile_update/Custom are registered for installation;
            // finishActivation later reports CERTIFICATE_INSTALL_PENDING if any still need
            // installing.
            final File certDir = getCustomConfigDir();
            final CertificateManager certManager = new CertificateManager(appContext);
            certManager.registerCertDirForInstall(certDir);

            unzipGlobalNotifications(updateConfig);
            loadDatabases(appContext, updateConfig);
            // Posted to the activation handler, so the swap runs on that looper after this call
            // has queued it.
            stateHandler.swapDbConfig(swapDb, blackListNetworks, deactivated, withSmc, listner);
		} 
		finally {
			// finalResult is still SUCCESS unless an early return changed it, so reaching here
			// means the load completed and is committed; the state returns to IDLE while the swap
			// task is still queued.
			if (finalResult == ProvisionResult.SUCCESS) { // successfully accommodated update
				ActivationLog.i(TAG, "Successfully loaded directory data");
				ActivationLog.i(TAG, "The next update will run after  " +  UPDATE_INTERVAL_MS/(60*60*1000) +  " hours");
				stateMachine.setState(ProvisionState.IDLE); //no pending update
				db.setTransactionSuccessful();
            }
			db.endTransaction();
			logConfigValidity(false);
		}
		if(listner != null && finalResult != ProvisionResult.SUCCESS) {
			listner.onDownloadFail();
		}
		return finalResult;
	}

    public static void extractFHIS2DB(Context context, Config config) {
        // Same steps as loadFhisDbConfig for fhis21.sqlite.zip under FhisV2DbHelper.LOCK, but it
        // only searches the Profile directory and then the bundle client config, not Custom.
        synchronized (FhisV2DbHelper.LOCK) {
            final FhisV2DbHelper helper = FhisV2DbHelper.getInstance(appContext);
            helper.close();
            final ArrayList<String> profileDirs = new ArrayList<String>();

            profileDirs.add(config.makeConfigPath(EnumLocation.Profile, EnumSubStore.None, ""));
            profileDirs.add(config.makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmClientConfig, ""));

            for (String path : profileDirs) {
                File zipFile = new iPassFile(path + "fhis21.sqlite.zip");
                if (zipFile.exists()) {
                    ActivationLog.i(TAG, "FHIS2 file ", zipFile, " exists");
                    final String destination = context.getApplicationInfo().dataDir + "/databases/";
                    iPassFile dbzipFile = new iPassFile(destination + "fhis21.sqlite.zip");
                    if (dbzipFile.exists()) {
                        dbzipFile.delete();
                    }
                    try {
                        dbzipFile.copyFile(zipFile);
                    } catch (Exception exception) {
                        ActivationLog.e(TAG, "Exception", exception.getMessage());
                    }
                    final File dbFile = new File(destination, "fhis21.sqlite");
                    if (dbFile.exists()) {
                        dbFile.delete();
                    }
                    ZipUtil.unzip(dbzipFile.toString(), destination);
                    if (dbzipFile.exists()) {
                        dbzipFile.delete();
                    }
                    ActivationLog.d(TAG, "Done loadFHIS2DBConfig()");
                    break;
                } else {
                    continue;
                }
            }
        }
    }

	/**
	 * Keeps only the latest coordinates; a null event changes nothing.
	 */
	private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent> {
		  @Override
		  public void onEvent(OMLocationEvent event) {
			  if(event != null)
			  	{
				latitude = event.getLat();
				longitude = event.getLong();
			}
		}
	}

	public void registerLocationListener() {
		EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
	}

	public void registerLocationRequest() {
		// The broadcast request is answered, if at all, through OMLocationEvent to
		// locationListener, so confirm records carry whatever coordinates have arrived by the time
		// they are sent.
		OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
		EventCenter.getInstance().broadcast(event);
	}
	
	/*
	 * Attempt activation
	 * 
	 * return: result
	 * 
	 * Sends the activation (pin) request or the profile finder request;
	 * the response is handled in handleHttpResponse
	 */
	private ProvisionStatus activate(String profileId, String pin, boolean test) {
		// Acts only in IDLE or UPDATE_PENDING. With test set it sends the pin login to the
		// activation login URL and expects REQUEST_AUTHORIZED; otherwise it queries the profile
		// finder with the trimmed ID and expects a resource list straight away.
		synchronized (this) {

			ActivationLog.i(TAG, "activate: entering with state: "
					+ stateMachine.getState());
			
			registerLocationRequest();

			switch (stateMachine.getState()) {
				case IDLE:
				case UPDATE_PENDING:
					isApiProvision = test;
					if (test) {
						String query = buildActivationQuery(profileId, ".V0", pin);
						final String url = Config.getInstance(appContext).getActivationLoginURL();
						stateMachine.setState(ProvisionState.PROVISION_ACTIVE);
						// The expected state is set before the request goes out, so
						// handleHttpResponse accepts the reply.
						operationState = ProvisionOperationState.REQUEST_AUTHORIZED; 

                        ProvisionHttpCallback httpCallback = new ProvisionHttpCallback(Constants.appName);
                        httpCallback.getHttpClient().setHeader("X-OM-ACA-Key", acaKey);
                        httpCallback.getHttpClient().clearCookies();
                        httpCallback.sendHttpRequest(url, 1, query);
                    } else {
						final String cv = appContext.getString(StringRes.ipass_configuration_version);
						String url = Config.getInstance(appContext).getProfileFinderURL() + "?targetplatform=Android"
								+ "&targetclass=" + appContext.getString(StringRes.target_class)
								+ "&profileid=" + URLEncoder.encode(profileId.trim())
                                + "&acceptszip=true" + "&cv=" + cv;
                        stateMachine.setState(ProvisionState.PROVISION_ACTIVE);
                        operationState = ProvisionOperationState.JOB_REQUEST_SUCCESS;

                        ProvisionHttpCallback httpCallback = new ProvisionHttpCallback(Constants.appName);
                        httpCallback.getHttpClient().setHeader("X-OM-ACA-Key", acaKey);
                        httpCallback.sendHttpRequest(url, 0, null);

                    }

                    return ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                default: {
                    return ProvisionStatus.STATUS_NOT_POSSIBLE;
                }
            }
        }
	}
	
	/**
	 * Example: profileId " ABC ", suffix ".V0", pin "12 34" gives "profileid=ABC.V0&pin=12+34",
	 * since URLEncoder encodes a space as "+". An empty or null ID gives an empty body.
	 */
	private static String buildActivationQuery(String profileId, String suffix, String pin) {
    	StringBuffer strbuf = new StringBuffer();
    	if (StringUtils.isNullOrEmpty(profileId)) {
    		ActivationLog.e(TAG, "profile ID is empty!!");
    	} else {
    		String encProfileId = URLEncoder.encode(profileId.trim() + suffix);
    		String encPin = URLEncoder.encode(pin);
	    	strbuf.append("profileid=" + encProfileId );
	        strbuf.append("&pin=" + encPin);
    	}
        return strbuf.toString();
    }
	
	public void deactivate(boolean isSDKOnly) {
		stateHandler.deactivate(isSDKOnly);
	}

	public void deactivate(boolean callback, boolean doRestart, Intent activateIntent) {
		stateHandler.deactivate(callback, doRestart, activateIntent);
	}
	
    private void resetOperationState() {
    	// After this, a late 200 response falls into the default branch of handleHttpResponse.
    	operationState = ProvisionOperationState.NONE;
    	provisionResult = ProvisionResult.NONE;
    }
	
	public void sendProvisionIntent(ProvisionOperationState state, ProvisionResult result) {
		// Also stores the state and result, so broadcasting PROVISION_COMPLETED marks any late 200
		// response as unexpected for handleHttpResponse.
		operationState = state;
		provisionResult = result;
		boolean autoconnectMode = Config.getInstance(appContext).hasForceAutoConnectDir();
		OMProvisionEvent event = new OMProvisionEvent(state, result, autoconnectMode, false);
		EventCenter.getInstance().broadcast(event);
	}

	/**
	 * Same as the overload above, but passes the caller's event flag where the other passes false.
	 */
	public void sendProvisionIntent(ProvisionOperationState state, ProvisionResult result, boolean eventFlag) {
		operationState = state;
		provisionResult = result;
		boolean autoconnectMode = Config.getInstance(appContext).hasForceAutoConnectDir();
		OMProvisionEvent event = new OMProvisionEvent(state, result, autoconnectMode, eventFlag);
		EventCenter.getInstance().broadcast(event);
	}
	
	/**
	 * The arguments are not used; only message 6 is sent to the UI handler, when one was given.
	 */
	public void sendStatus(ProvisionOperationState state, ProvisionResult result) {
		if(downloadHandler!= null){
			downloadHandler.sendEmptyMessage(6);
		}
	}
	
	private class ConnectivityEventReceiver extends OMEventReceiver<OMConnectivityEvent> {

		@Override
		public void onEvent(OMConnectivityEvent event) {
			if(event != null) {
				onConnectivityEvent(event);
			}
		}
	}
	
	
	private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent>
	{
	    @Override
	    public void onEvent(OMScreenEvent event) {
	    	
	    	if (event != null) {
	    		// Each screen-on runs the same state check as the periodic tick, so an overdue
	    		// update starts when the user wakes the device.
	    		if (event.isScreenOn()) {
	    			checkUpdateOnState();
	    		}
	    	}
	    }
	}
    

	private void saveActivationRecord() {
		CredentialSaver saver = new CredentialSaver(appContext);
		saver.save(pendingSaveRecord);
		pendingSaveRecord = null;
	}

	public void loadSMCManagerData() {
		// The ProvisionHelper instance is not kept; only its constructor runs.
		smcPreferenceProfileManager = new PreferenceProfileManager(appContext);
		new ProvisionHelper(appContext);
	}
	
	/**
	 * Five minutes: 5 * 60 * 1000 = 300,000 ms between periodic ticks.
	 */
	private static final long PERIODIC_INTERVAL = 5*60*1000l;
	private static final int PERIODIC_UPDATE_MSG = 2;

	private class PeriodicUpdateHandler extends Handler {
		
          @Override
          public void handleMessage(Message msg) {
              // On each tick it checks for a due update when IDLE, retries when UPDATE_PENDING,
              // and only logs otherwise. The next tick is queued only if none is queued yet,
              // because TimeSetReceiver can add extra messages and they must not multiply the
              // ticks.
              synchronized (ProvisionManager.this) {
                  super.handleMessage(msg);
                  if (msg.what == PERIODIC_UPDATE_MSG) {
                      ProvisionState currState = stateMachine.getState();
                      ActivationLog.i(TAG, "Received PERIODIC_UPDATE_MSG. " + "Current state = ", currState);
                      if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() != 2) {
                          ActivationLog.v(TAG, "Updates not allowed in default mode");
                          // Ticks go on while the app is not fully activated, so updates resume
                          // once the state becomes 2.
                          if (!hasMessages(PERIODIC_UPDATE_MSG)) {
                              this.sendEmptyMessageDelayed(PERIODIC_UPDATE_MSG, PERIODIC_INTERVAL);
                          }
                          return;
                      }

                      switch (currState) 
                      {
                          case IDLE: 
                          {
                              if (isUpdateDue()) 
                              {
                                  ActivationLog.i(TAG, "Initiating daily updates ..");
                                  // getInstance returns this same manager, so this is a plain
                                  // doUpdate on it.
                                  getInstance(appContext).doUpdate();
                              }
                              break;
                          }
                          case UPDATE_PENDING:
                              retryPendingUpdate();
                              break;
                          case UPDATE_ACTIVE:
                              ActivationLog.i(TAG, "Active Update is in progress");
                              break;
                          case OFFLINE:
                              break;
                          default:
                              ActivationLog.i(TAG, "unknown state");
                      }

                      if (!hasMessages(PERIODIC_UPDATE_MSG)) {
                          this.sendEmptyMessageDelayed(PERIODIC_UPDATE_MSG, PERIODIC_INTERVAL);
                      }
                  }
              }
          }
      }

	private void resetRetryCount() {
		retryHours = 1;		
	}
	private void retryPendingUpdate() {
		// Example: lastRetryTime T with retryHours 2 waits until T + 7,200,000 ms; when
		// lastRetryTime is 0, the check runs at once.
		if (lastRetryTime != 0) {
			long doit = (lastRetryTime + retryHours * 3600 * 1000L);
			// wait until the retry interval has passed
			if (System.currentTimeMillis() < doit)
				return;
			ActivationLog.i(TAG, "Initiating pending retry updates ..");
		} else {
			ActivationLog.i(TAG, "Initiating pending updates ..");
		}
		checkForUpdate(true);
	}

	/**
	 * Never due while the device dozes. Example: a last-update stamp of 0 makes the difference at
	 * least 86,400,000 ms, so an update is due at once.
	 */
	private boolean isUpdateDue() {
		if (DozeUtil.isDozing(appContext)) return false;
		ApplicationPrefs  appPrefs = ApplicationPrefs.getInstance(appContext);
		long now = System.currentTimeMillis();

		return now - appPrefs.getLastUpdate() >= UPDATE_INTERVAL_MS;
	}

	private void checkUpdateOnState() {
		// Same decision as the periodic tick but without queuing a tick; PROVISION_ACTIVE lands in
		// the default branch.
		if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() != 2) {
			ActivationLog.v(TAG, "Updates not allowed in default mode");
			return;
		}
		ProvisionState currState = stateMachine.getState();
		switch (currState) {
			case IDLE: {
				if (isUpdateDue()) {
					ActivationLog.i(TAG, "Initiating auto-update");
					getInstance(appContext).doUpdate();
				}
				break;
			}
			case UPDATE_PENDING:
				retryPendingUpdate();
				break;
			case UPDATE_ACTIVE:
				ActivationLog.i(TAG, "Active Update is in progress");
				break;
			case OFFLINE:
				break;
			default:
				ActivationLog.i(TAG, "unknown state");
				break;
		}
	}

	private void scheduleRetry() {
		// From 1, the waits go 2, 4, 8, 8 hours: the first retry already waits 2 hours, and the
		// cap is 8.
		lastRetryTime = System.currentTimeMillis();
		int nextTry = retryHours * 2;
		if (nextTry < 8)
			retryHours = nextTry;
		else
			retryHours = 8;
		ActivationLog.i(TAG, "The next update retry will run after " + retryHours + " hours");		
	}



    private void logConfigValidity(boolean before) {
    	// Logs validity and record count before and after loading downloaded data, to compare the
    	// two.
    	int count = WifiNetworkHelper.getInstance(appContext).getRecordCount();
		boolean valid = Config.getInstance(appContext).isValid();
		ActivationLog.i(TAG, "Valid config " + (before ? "before" : "after") + " upgrade: " + Boolean.toString(valid) + ", record count = ", count);
    }
    
    private boolean validateDownload(String responseXML) {
		// The parser is stored even when it is invalid. An invalid response with pending set
		// schedules a retry and reports FAILED; without pending it goes on to the resource-count
		// check below.
		final UpdateResponseXmlParser parser = new UpdateResponseXmlParser("", responseXML);
		profileResources = parser;
		
		if (!parser.isValid()) {
			ActivationLog.e(TAG, "DOWNLOAD_FAILED");
		
			if (this.stateMachine.isPending()) {
				stateMachine.setState(ProvisionState.UPDATE_PENDING);
				scheduleRetry();
				sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.FAILED);
				return false;
			}
		}				
		
		// No resources: an update check reports PROFILE_UP_TO_DATE; a profile-finder provision
		// falls back to a pin login (the state is already IDLE, so activate accepts it); a
		// pin-login provision reports INVALID_PROFILE_MODE.
		if (parser.getResourceList().size() == 0) { //No more downloads just the wrap up
			ApplicationPrefs.getInstance(appContext).setLastUpdate(System.currentTimeMillis());
			stateMachine.setState(ProvisionState.IDLE);
			ProvisionOperationState dState = ProvisionOperationState.PROVISION_COMPLETED;
			ProvisionResult dStatus = ProvisionResult.NONE;
			
			if (isUpdateCheck) {
				ActivationLog.i(TAG, "PROFILE_UP_TO_DATE");
				ActivationLog.i(TAG, "The next update is scheduled to run after  " + UPDATE_INTERVAL_MS/(60*60*1000) +  " hours" );				
				dStatus = ProvisionResult.PROFILE_UP_TO_DATE;
			} else if (!isApiProvision)	{				
				ActivationLog.i(TAG, "NO_RESOURCES");
				activate(profileId, pin, true);
                return false;
			} else {
				ActivationLog.i(TAG, "INVALID_MODE");
				dStatus = ProvisionResult.INVALID_PROFILE_MODE;
			}
			
			sendProvisionIntent(dState, dStatus);
			return false;
		}
		return true;
	}

	private void setOperationState(ProvisionOperationState newState) {
		operationState = newState;
	}
    
	private void applyDownloadedConfig(Config updateConfig) {
		// Runs only when the update carries a profile; exceptions are logged, and loading
		// continues with whatever was unpacked.
		try {
			if (profileResources.hasProfile()) {
			    final String baseDir = getCustomConfigDir().getPath();
                unzipConfigFiles(updateConfig, baseDir);
                synchronizeCustomFiles(updateConfig);
            }
        } catch (Exception exception) {
            ActivationLog.e(TAG, "Exception: ", exception.getMessage());
        }
    }

    private void synchronizeCustomFiles(Config config) {
        // For both config sub-stores, if the downloaded Custom copy exists, files in the bundle
        // copy with no match there are deleted; if it is missing, the bundle copy is deleted.
        EnumSubStore[] destinations = new EnumSubStore[] {EnumSubStore.OmConfig, EnumSubStore.PartnerConfig,};

        for (EnumSubStore subStore : destinations) {
            String src = Config.getInstance(appContext).makeConfigPath(EnumLocation.Bundle, subStore, "");
            iPassFile srcDir = new iPassFile(src);
            String dest = config.makeConfigPath(EnumLocation.Custom, subStore, "");
            File destDir = new iPassFile(dest);
            if (destDir.exists()) {
                deleteStaleFiles(srcDir, destDir);
                ActivationLog.i(TAG, "Synchronize files src=", destDir, ", Dest=", srcDir);
            } else if (srcDir.exists()) {
                srcDir.delete();
                ActivationLog.i(TAG, "Deleting " + srcDir);
            }
        }
    }

    /**
     * Removes the files in dir that have no namesake in refDir. Example: dir {a, b} and refDir {a}
     * deletes b. A null listing (dir missing) deletes nothing.
     */
    private void deleteStaleFiles(File dir, final File refDir) {
        String[] filesToDelete = dir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                File newFile = new File(refDir, filename);
                return !newFile.exists();
            }
        });

        if (filesToDelete == null)
            return;

        for (String filenamename : filesToDelete) {
            File file = new File(dir, filenamename);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void unzipConfigFiles(Config config, String baseDir) {
        Map<String, String> zipDestDirs = new HashMap<String, String>();
        String omZipFilename = baseDir + File.separator + "omconfig.zip";
        String spZipFilename = baseDir + File.separator + "partnerconfig.zip";
        zipDestDirs.put(spZipFilename, baseDir + File.separator + "partnerconfig");
        zipDestDirs.put(omZipFilename, baseDir + File.separator + "omconfig");
        
        // omconfig.zip is unpacked before partnerconfig.zip, and partner files are migrated right
        // after omconfig. The zips are not deleted afterwards.
        for (String zipFilename : new String[]{omZipFilename, spZipFilename}) {
            File removableZipFile = new iPassFile(zipFilename);
            if (removableZipFile.exists()) {
                String destDir = zipDestDirs.get(zipFilename);
                ZipUtil.unzip(zipFilename, destDir);
                if (zipFilename.equals(omZipFilename)) {
                    ConfigMigrator.migratePartnerFiles(config, EnumLocation.Custom, provisionCallback);
                }
            }
        }
    }

    private void unzipGlobalNotifications(Config config) {

        // Unpacks the notifications archive in place inside the staged profile directory, if
        // present.
        String profileDir = config.makeConfigPath(EnumLocation.Profile, EnumSubStore.None, "");
        String zippedPolicyFilename = profileDir + "GlobalNotifications.zip";
        final File zipFile = new File(zippedPolicyFilename);
        if (zipFile.exists()) {
        	ActivationLog.i(TAG, "Unzipping " + zippedPolicyFilename);
            ZipUtil.unzip(zippedPolicyFilename, profileDir);
        }
    }
    
	/**
	 * Path only: Profile_update/Custom, which this method does not create.
	 */
	private File getCustomConfigDir() {
		final File baseDir = getProfileUpdateDir();
		final String path = baseDir.getAbsolutePath().concat("/").concat("Custom");
		final File customConfigDir = new File(path);
		return customConfigDir;
    }

    /*
	 * Handle status change of network connection/disconnection
	 * 
	 * return: VOID
	 */
	private void onConnectivityEvent(OMConnectivityEvent event) {
		if (event != null) {
			// Only ONLINE and DISCONNECTED change the state machine; after any event the state is
			// logged and checked, so coming online with pending set can start a retry at once.
			switch (event.getConnectionState()) {
			case ONLINE:
				stateMachine.onConnectivityStateChange(true);
				break;
			case DISCONNECTED:
				stateMachine.onConnectivityStateChange(false);
				break;
			default:
				break;
			}
		}
    
		ActivationLog.i(TAG, new Object[] {"Status:", event.getConnectionState(),", Network Type:",
				event.getNetworkType(),", State: ",stateMachine.getState()});

		checkUpdateOnState();
	}

	/*
	 * Record the activation and report pending certificate installs
	 */
	private void finishActivation(boolean fromDefault, boolean synchronous) {
		stateHandler.recordActivationEvent(fromDefault, synchronous);
		// The pin is stored only for a user provisioning, not for a default activation or an
		// update check.
		if (!fromDefault && !isUpdateCheck) {
			UserPreferences.getInstance(appContext).setPin(pin);
		}
		if (CertificateManager.needToInstallCerts()) {
			sendProvisionIntent(ProvisionOperationState.CERTIFICATE_INSTALL_PENDING, ProvisionResult.SUCCESS);
			ActivationLog.i(TAG, "certificates are pending to be installed");
		}
	}

	/*
	 * Signal Provision State
	 */
	
	private void broadcastActivationSuccess(boolean fromDefault) {
		// Auto-assigned credentials also send an ACA success event with the device ID, profile ID
		// and company ID; any exception is logged, and the activation itself is not undone.
		try {
			ActivationLog.i(TAG, "onActivationSuccess");
			OMActivationEvent activationEvent = new OMActivationEvent(activationMode, true, fromDefault);
			EventCenter.getInstance().broadcast(activationEvent);
			UserPreferences preferences = UserPreferences.getInstance(appContext);
			if(preferences.getCredType() == EnumCredentialType.AUTO_ASSIGNED) {				
				AcaMigrationData migrateData = new AcaMigrationData();
				migrateData.requestData.setGuid(DeviceInfo.getSecuredDeviceId(appContext));
				Config config = Config.getInstance(appContext);
				migrateData.requestData.setProfileid(config.getProfileID());
				migrateData.requestData.setCustomerid(config.getCompanyID());				
				OMAcaStateChangeEvent event = new OMAcaStateChangeEvent(OMAcaStateChangeEvent.AcaStateType.aca_success, migrateData, EnumCredentialType.AUTO_ASSIGNED);
				EventCenter.getInstance().broadcast(event);		
			}
		} catch (Exception e) {
			ActivationLog.e(TAG, "onActivationEvent failed to send event " + e);
		}
    }

	private void broadcastActivationFailure() {
		try {
			ActivationLog.i(TAG, "onProvisionFailed");
			collectFailureLog("FAIL");
			
			// Failure events are sent only while the app is unactivated (0) or on the default
			// profile (1); a failed update on an activated app sends none.
			final boolean fromDefaultMode = (getBundleState() != ProvisionManager.BundleState.NONE);
			int activatedState = ApplicationPrefs.getInstance(appContext).getAppActivatedState();
			if(activatedState == 0 || activatedState == 1)
			{
				OMActivationEvent activationEvent = new OMActivationEvent(activationMode, false, fromDefaultMode);
				EventCenter.getInstance().broadcast(activationEvent);
			}
			
		} catch (Exception e) {
			ActivationLog.e(TAG, "onActivationEvent failed to send event " + e);
		}
    }

    private void collectFailureLog(String status) {
    	try {
			// Skipped for update checks, so only provisioning failures and successes are
			// collected.
			if (!isUpdateCheck) {
				ActivationLog.collectLog(status);
			}
		} catch (Exception e) {
			ActivationLog.e(TAG, e.getMessage());
		}
	}

	private void sendActivationConfirm(String profileID, String profileVersion, String pin, String email,String status) {
    	// Skipped for update checks. nai is the plain username unless a domain and a username are
    	// both set, in which case NaiStringBuilder builds it using the account auth format.
    	if (!isUpdateCheck) {
			final String bundleClass = appContext.getString(StringRes.target_class);
			final String name = appContext.getString(StringRes.entity_name);
			final String version = appContext.getString(StringRes.ipass_internal_version_number);
			String guid = DeviceInfo.getSecuredDeviceId(appContext);
			String companyID = Config.getInstance(appContext).getCompanyID();
			String authFormat = Config.getInstance(appContext).getAccounts().getAuthFormat();

			UserPreferences preferences = UserPreferences.getInstance(appContext);

			NaiStringBuilder nsb = new NaiStringBuilder();
			nsb.setAuthFormat(authFormat);
			nsb.setUserName(preferences.getUserName());
			nsb.setCustomerPrefix(preferences.getPrefix());
			String nai = preferences.getUserName();
			if (!StringUtils.isNullOrEmpty(preferences.getDomain()) && !StringUtils.isNullOrEmpty(nai)) {
				nsb.setDomain(preferences.getDomain());
				nai = nsb.naiString(Config.getInstance(appContext));
			}
			ActivationConfirmRecord record = new ActivationConfirmRecord();
			record.setAttribute("bundleClass", bundleClass);
			record.setAttribute("name", name);
			record.setAttribute("platform", "Android");
			record.setAttribute("version", version);
			record.setAttribute("profileId", profileID);
			record.setAttribute("profileVersion", profileVersion);
			record.setAttribute("pin", pin);
			record.setAttribute("companyId", companyID);
			record.setAttribute("email", email);
			record.setAttribute("guid", guid);
			record.setAttribute("nai", nai);
			record.setAttribute("status", status);
			record.setAttribute("lat", latitude);
			record.setAttribute("lng", longitude);
			record.sendActivationConfirmRecord(appContext, activationMethod);

		}
    }

	/**
	 * Set to Code, API or Generic by the provisioning paths and passed with each confirm record;
	 * null until one of them runs.
	 */
	private ActivationMethod activationMethod;

	public void abortDownloadIfInProgress() {
		// Only interrupts; downloadRunnable notices it between resources and resets the operation
		// state.
		if (downloadThread != null && downloadThread.isAlive()) {
			ActivationLog.i(TAG, "abortDownloadIfInProgress: download is in progress aborting download");
            downloadThread.interrupt();
        } else {
        	ActivationLog.i(TAG, "abortDownloadIfInProgress: download is not in progress not doing anything");
        }
	}
	
	/**
	 * Synchronized on the manager; a call while a download thread is alive does nothing, so only
	 * one download runs.
	 */
	private synchronized void startDownloadThread() {
		if (downloadThread == null || !downloadThread.isAlive()) {
			downloadThread = new NamedThread(downloadRunnable, "OM.ProvisionMgr.downloadThread");
            downloadThread.start();
        }
    }

    /**
     * Stored in the static field that deactivation, the swap task and URL building read.
     */
    public void setProvisionManagerCallback(ServiceEventHandler callback) {
		provisionCallback = callback;
	}
}
