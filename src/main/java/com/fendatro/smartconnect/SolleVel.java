/*
 * Static entry point that owns the SDK's process-wide state: the application context and the
 * connection controller, both set by initialize and read back by the getters. initialize wires one
 * ServiceCallbackHandler into the client initializer and into provisioning. suspend and resume
 * move the activated state in ApplicationPrefs and tell the connection controller and the client
 * initializer. notifyProvisionComplete loads the profile data and sends the startup provision
 * event. The methods that change state are synchronized on the class, so they run one at a time,
 * and the usage tracker is created with the class and needs no initialize.
 */
package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.network.ConnectionController;
import com.fendatro.smartconnect.network.NetworkConnectionManager;
import com.sollevel.auth.ISEELAccessHelper;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.DataMigrator;
import com.sollevel.osplugin.OSInitializer;
import com.sollevel.update.ClientInitializer;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Logger;

import app.event.EventCenter;
import app.logging.LogExtractor;

/**
 * The SDK facade. initialize starts the engine once per process; the other calls reach the parts
 * it started and throw SMCException until it has run. Activated states are those of
 * ApplicationPrefs: 0 not activated, 1 default, 2 complete, 3 suspended.
 */
public class SolleVel {
    private static final String TAG = "OM.SolleVel";

    private static Context appContext = null;
    private static ConnectionController connectionController = null;
    private static final UsageTracker usageTracker = new UsageTracker();

    private SolleVel() {
    }

    /**
     * Starts logging, the event center, the OS plug-ins, the iSEEL key check, the client initializer,
     * provisioning and the connection controller, in this order, then runs the data migration of a
     * new SDK or app version. An app that was activated before gets the startup provision event,
     * which brings up Wi-Fi management without a new provisioning.
     *
     * @param appId the SDK key the app was given; it is sent with activation requests
     */
    public static synchronized void initialize(String appId, Context context) throws SMCException {
        if (context == null) {
            throw new SMCException("Invalid context");
        }
        // A second call returns here without starting anything again, so its appId and context are
        // ignored; only a non-null context is needed to reach this point.
        if (appContext != null) {
            return;
        }
        // The application context lives as long as the process, so keeping it in a static field
        // does not hold on to an activity the caller passed in.
        Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Logger.createInstance(ctx, false);
        EventCenter.getInstance().initialize(ctx);
        Logger.i(TAG, "initialize");
        ApplicationPrefs.getInstance(ctx).setSDKKey(appId);
        OSInitializer.getInstance(ctx);
        ISEELAccessHelper.getInstance(ctx).initialize(ctx);
        // One handler instance receives both the client initializer's callbacks and the
        // provisioning callbacks.
        ServiceCallbackHandler handler = new ServiceCallbackHandler(ctx);
        ClientInitializer.getInstance(ctx, handler);
        ProvisionManager.getInstance(ctx).setProvisionManagerCallback(handler);
        connectionController = ConnectionController.getInstance(ctx);
        // Set only after every part has started; if a step above throws, appContext stays null,
        // the checked getters keep throwing SMCException, and a later initialize starts over.
        appContext = ctx;
        // an upgrade is a start whose stored app version is set and differs from the installed one
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(ctx);
        int storedVersion = prefs.getStoredAppVersionCode();
        // Example: a stored code of 0 (first run) gives false, a stored 12 with 13 installed gives
        // true, and equal codes give false.
        DataMigrator.getInstance(ctx).handleUpgrade(storedVersion != 0 && storedVersion != prefs.getVersionCode());
        // Stored after the migration, so the next start compares against this version and does not
        // migrate a second time.
        prefs.storeCurrentAppVersionCode();
        if (ApplicationPrefs.getInstance(ctx).getAppActivatedState() != 0) {
            notifyProvisionComplete(true);
        }
    }

    public static Context getApplicationContext() throws SMCException {
        checkInitialized();
        return appContext;
    }

    public static NetworkConnectionManager getConnectionManager() throws SMCException {
        checkInitialized();
        return connectionController;
    }

    public static PreferenceProfileProvider getSMCPreferenceProfileManager() throws SMCException {
        checkInitialized();
        return ProvisionManager.getInstance(appContext).getSMCPreferenceProfileManager();
    }

    public static UsageTracker getUsageTracker() {
        return usageTracker;
    }

    public static boolean isActivated() {
        // Only the complete state counts: default, suspended and not activated all return false,
        // and so does an SDK that was never initialized.
        return appContext != null && ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 2;
    }

    /**
     * Keeps the activated state to come back to, marks the SDK suspended and stops connection
     * management and SQM reporting.
     */
    public static synchronized void suspend() throws SMCException {
        checkInitialized();
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
        // Returning early stops a second suspend from saving the suspended state itself as the
        // state to restore.
        if (prefs.getAppActivatedState() == 3) {
            return;
        }
        Logger.i(TAG, "suspend");
        prefs.savePreSuspensionState();
        prefs.setActivatedState(3);
        connectionController.onSuspendState();
        ClientInitializer.getInstance(appContext, null).onSuspendState();
    }

    public static void resume() throws SMCException {
        checkInitialized();
        resume(false);
    }

    /**
     * Leaves the suspended state: to a complete activation when activationComplete, otherwise to
     * the state saved by suspend.
     */
    public static synchronized void resume(boolean activationComplete) {
        // Unlike the other calls, this one does not throw before initialize; it simply does
        // nothing.
        if (appContext == null) {
            return;
        }
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
        Logger.i(TAG, "resume, activationComplete=" + activationComplete);
        if (activationComplete) {
            prefs.setActivatedState(2);
        } else {
            prefs.restorePreSuspensionState();
        }
        connectionController.onResumeState();
        ClientInitializer.getInstance(appContext, null).onResumeState();
    }

    /**
     * Called with true when a provisioned profile is in force: the preference profiles are loaded
     * and the startup provision event goes out to the parts waiting for it. False (after a
     * deactivation) has nothing to load.
     */
    public static synchronized void notifyProvisionComplete(boolean complete) {
        // Before initialize there is nothing to load, so the call is ignored.
        if (complete && appContext != null) {
            ProvisionManager provisionManager = ProvisionManager.getInstance(appContext);
            provisionManager.loadSMCManagerData();
            provisionManager.sendProvisionIntent(ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                    ProvisionManager.ProvisionResult.SUCCESS, true);
        }
    }

    /**
     * Writes Logs.zip into the app's external files directory, on a background thread.
     */
    public static void extractLogs() throws SMCException {
        checkInitialized();
        // The listener only logs the outcome; the caller is not told whether extraction succeeded.
        LogExtractor.extractLogs(appContext, new LogExtractionListener() {
            @Override
            public void onLogExtracted(boolean succeeded, String fileName) {
                Logger.i(TAG, "Logs extracted: " + succeeded + " " + fileName);
            }
        });
    }

    private static void checkInitialized() throws SMCException {
        if (appContext == null) {
            throw new SMCException("SDK is not initialized");
        }
    }
}
