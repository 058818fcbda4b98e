/*
 * Brings up the client's services after a successful provision, as a process-wide singleton. The
 * first getInstance call that passes a context builds the instance, which registers itself with
 * its ProvisionReceiver and prepares the policy manager, battery monitor and log upload manager.
 * The no-argument getInstance only returns that instance once it exists. On each successful
 * provision callback, activate creates SQMHelper, AcaController and the other managers once, then
 * starts the SQM receivers and sends a client record when the activated state is 2. onResumeState
 * and onSuspendState register and unregister the SQM receiver.
 */
package com.sollevel.update;

import android.content.Context;

import app.handler.ServiceEventHandler;

import com.sollevel.aca.AcaController;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.LogUploadManager;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.sqm.SQMClientHelper;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.sqm.connection.SQMConnectionHelper;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.AppResources;
import com.sollevel.util.BatteryMonitor;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.DeviceEventLog;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

/**
 * Initialize necessary components once the application profile has been set, or when
 * moved to resume state.
 */
public class ClientInitializer extends ProvisionCallbackBase {
    private String logTag = "OM.ClientInitializer";
    private Context context;
    private SQMClientHelper sqmClient;
    private CMPolicyManager cmPolicy;
    private ServiceEventHandler policyListener;
    private ProvisionReceiver provisionReceiver2 = new ProvisionReceiver();
    /**
     * Set after the first activate, so the managers below are created and initialized only once
     * however many provisions succeed; nothing in this class resets it.
     */
    boolean initialized = false;
    private static ClientInitializer instance;

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore the context and listener they pass.
     */
    public static ClientInitializer getInstance(Context _context, ServiceEventHandler _policyListener) {
        if (instance == null)
            instance = new ClientInitializer(_context, _policyListener);
        return instance;
    }

    /**
     * For callers without a context; it throws until the two-argument getInstance has built the
     * instance.
     */
    public static ClientInitializer getInstance() throws Exception {
        if (instance == null)
            throw new Exception("ClientInitializer is not initialized");
        return instance;
    }

    private ClientInitializer(Context _context, ServiceEventHandler _policyListener) {
        context = _context;
        // the config's default AmIOn entry reads its resources through AppResources
        AppResources.setcontext(context);
        // Registering in the constructor makes this instance receive provision results from
        // creation on, before activate has run.
        provisionReceiver2.register(this);
        policyListener = _policyListener;
        cmPolicy = CMPolicyManager.getInstance();
        cmPolicy.setContext(context);
        // the log upload manager reads the battery status that the monitor keeps
        BatteryMonitor.init();
        new LogUploadManager(context);
    }

    /**
     * Once the application is activated, initialize client services.
     */
    private void activate() {
        // Read on every call, not only the first, so the SQM steps below follow the current
        // activated state even after the one-time setup is done.
        boolean sendSqm = (ApplicationPrefs.getInstance(context).getAppActivatedState() == 2);
        if (!initialized) {
            Logger.info(logTag, "activate");
            if (sqmClient == null) {
                sqmClient = new SQMClientHelper(context);
            }
            SQMHelper.getInstance(context);
            RecentConnectionHelper.getInstance(context);
            AcaMigrationManager.getInstance(context);
            AcaController.getInstance(context);
            IpassNwListStore.getInstance(context).initialize();
            CMPolicyManager.getInstance().initialize(context, policyListener);
            DemeterManager.getInstance(context).initialize(false);
            initialized = true;
        }
        Logger.info(logTag, String.format("sendSQM=%s", sendSqm));
        Logger.info(logTag, "SDK version:", CoreUtil.getSDKVersion());
        if (sendSqm) {
            // activity detection is skipped when the pre-suspension state was 2
            if (ApplicationPrefs.getInstance(context).getPreSuspensionState() != 2)
             ActivityDetectionUtil.init(context);
            SQMHelper.getInstance(context).initReceiver();
            SQMConnectionHelper.getInstance(context).initialize();
            if (sqmClient != null) {
                sqmClient.sendClientRecord();
            }
        }
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent _provisionEvent) {
        // Only PROVISION_COMPLETED together with SUCCESS activates; any other combination goes
        // straight to the base handler.
        if (isProvisionSuccessful(_provisionEvent.getOperationState(), _provisionEvent.getResult())) {
            // Startup events skip the log entry but still activate.
            if (!_provisionEvent.isStartUp()){
                String profileID = StringUtils.null2Empty(Config.getInstance(context).getProfileID());
                String profileVersion = StringUtils.null2Empty(Config.getInstance(context).getProfileVersion());
                DeviceEventLog.log(logTag, "Provision Completed. ProfileId :  ",
                        profileID, " Profile Version : ", profileVersion);
            }
            activate();
        }
        super.onProvisionCallback(_provisionEvent);
    }

    /**
     * Resume runtime services for sqm.
     */
    public void onResumeState() {
        // Registers again the receiver that onSuspendState removes; activate also registers it
        // when SQM sending is on.
        SQMHelper.getInstance(context).initReceiver();
    }

    /**
     * Pause runtime services for sqm.
     */
    public void onSuspendState() {
        SQMHelper.getInstance(context).uninitReceiver();
    }
}
