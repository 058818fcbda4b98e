/*
 * Keeps JSON log collection and upload tied to app events and activation state. The constructor
 * subscribes an upload-request receiver and a forced-collection receiver that this code never
 * unsubscribes, then picks the other receivers by activation state. Before activation, Wi-Fi
 * connectivity events trigger uploads, and a successful provision event switches to the activated
 * set. After activation, Wi-Fi connection progress events drive log maintenance, failure logging
 * and uploads. Each upload is given the current battery charge state, and a low-battery,
 * non-charging connect subscribes a battery receiver so the upload waits until charging starts.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import app.resources.StringRes;
import app.event.EventCenter;
import app.oaa.store.OaaUtils;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.status.FailoverErrors;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.BatteryMonitor;
import com.sollevel.util.BatteryStatus;
import com.sollevel.util.NamedThread;

import java.util.List;

/**
 * This class manages log upload receivers that should start/stop getting events based on
 * app's activation state.
 * Startup:
 *   1. Register for UploadLogsEvent to handle regular upload requests
 *   2. Check app activation status and apply the configuration
 *   3. Register for ForceCollectLogsEvent to handle restricted logs collection request
 * When in NON_ACTIVATED state:
 *   1. Unregister the connection progress receiver
 *   2. Register ConnectivityReceiver and the provision event receiver
 * When a successful provision event is received:
 *   1. Unregister ConnectivityReceiver and the provision event receiver
 *   2. Register the connection progress receiver
 */
public class LogUploadManager
{
    private Context context;
    private JsonLogUploader logUploader;
    /**
     * Read once from a string resource in the constructor; Float.parseFloat throws
     * NumberFormatException on a non-numeric value, which aborts construction.
     */
    private float batteryThreshold;

    /**
     * The battery, connection-progress and connectivity fields are reset to null when
     * unsubscribed, so null there means no active subscription and the unregister methods can be
     * called repeatedly.
     */
    private ForceCollectReceiver forceCollectReceiver;
    private ConnectionProgressReceiver connectionProgressReceiver;
    private ConnectivityReceiver connectivityReceiver;
    private ProvisionEventReceiver provisionReceiver;
    private BatteryStatusReceiver batteryStatusReceiver;

    public LogUploadManager(Context context)
    {
        this.context = context;
        logUploader = JsonLogUploader.getInstance(context);
        batteryThreshold = Float.parseFloat(context.getString(StringRes.log_upload_battery_threshold));
        // Only a stored state equal to 2 counts as activated; any other value takes the
        // non-activated path.
        boolean activated = ApplicationPrefs.getInstance(context).getAppActivatedState() == 2;
        EventCenter.getInstance().subscribe(OMUploadLogsEvent.class, new UploadLogsReceiver());
        // Receivers are chosen before the forced-collection receiver is added, and each register
        // call first drops any earlier instance.
        applyActivationState(activated);
        registerForceCollectReceiver();
    }

    /**
     * Returns 1 when charging, 2 when the battery is above the threshold, otherwise 0.
     */
    private int getBatteryChargeState()
    {
        BatteryStatus batteryStatus = BatteryMonitor.getCurrentBatteryStatus();
        // A missing battery status counts as low battery, so callers treat it like state 0 and
        // defer the upload.
        if (batteryStatus == null)
            return 0;

        float currentBattery = batteryStatus.getBatteryPercent();
        boolean isCharging = batteryStatus.isCharging();
        // Charging wins over the percentage, and the comparison is strict: with a threshold of 30,
        // 20% while charging gives 1, 45% not charging gives 2, and exactly 30% not charging gives
        // 0.
        int chargeState = isCharging ? 1 :
                (currentBattery > batteryThreshold ? 2 : 0);

        ConnectionLog.info("SMC.JsonLogManager", "BatteryPercent = ",
                currentBattery, ", Charging = ", isCharging);
        return chargeState;
    }

    /*
     * Register necessary receivers based on activation state.
     * - If App not activated, unregister the connection progress receiver and register
     *   ConnectivityReceiver and the provision event receiver.
     * - If App is activated, unregister ConnectivityReceiver and register the connection
     *   progress receiver.
     */
    private void applyActivationState(boolean activated)
    {
        // The provision receiver is not removed here because ProvisionEventReceiver unsubscribes
        // itself before calling this with true.
        if (activated)
        {
            unregisterConnectivityReceiver();
            registerConnectionProgressReceiver();
        }
        else
        {
            unregisterConnectionProgressReceiver();
            registerConnectivityReceiver();
            registerProvisionReceiver();
        }
    }

    /**
     * Returns true only when a CMPolicyManager instance exists and its skip list is null or lacks
     * the code; with no policy manager nothing is logged. Example: a skip list of [17103] gives
     * false for 17103 and true for 17300.
     */
    private boolean shouldLogForError(int statusCode)
    {
        boolean shouldLog = false;
        CMPolicyManager cmPolicyManager = CMPolicyManager.getInstance();
        if (cmPolicyManager != null)
        {
            List<Integer> skipStatusCodeList = CMPolicyManager.getInstance().getLogUploadPolicyErrors();
            shouldLog = skipStatusCodeList == null || !skipStatusCodeList.contains(statusCode);
        }

        return shouldLog;
    }

    private void registerBatteryStatusReceiver()
    {
        // Dropping any earlier receiver first keeps one subscription, so repeated low-battery
        // connects do not stack battery receivers.
        unregisterBatteryStatusReceiver();
        batteryStatusReceiver = new BatteryStatusReceiver();
        EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, batteryStatusReceiver);
    }

    private void registerConnectionProgressReceiver()
    {
        unregisterConnectionProgressReceiver();
        connectionProgressReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);
    }

    private void registerConnectivityReceiver()
    {
        // Unsubscribing first keeps a single connectivity receiver when the non-activated state is
        // applied again.
        unregisterConnectivityReceiver();
        connectivityReceiver = new ConnectivityReceiver();
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
    }

    private void registerForceCollectReceiver()
    {
        // Created once from the constructor.
        forceCollectReceiver = new ForceCollectReceiver();
        EventCenter.getInstance().subscribe(OMForceCollectLogsEvent.class, forceCollectReceiver);
    }

    private void registerProvisionReceiver()
    {
        ConnectionLog.info("SMC.JsonLogManager", "Registering ProvisionEventReceiver!");
        // This field is not cleared here; the receiver unsubscribes itself once provisioning
        // succeeds.
        provisionReceiver = new ProvisionEventReceiver();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
    }

    private void unregisterBatteryStatusReceiver()
    {
        if (batteryStatusReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(batteryStatusReceiver);
            batteryStatusReceiver = null;
        }
    }

    private void unregisterConnectionProgressReceiver()
    {
        if (connectionProgressReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(connectionProgressReceiver);
            connectionProgressReceiver = null;
        }
    }

    private void unregisterConnectivityReceiver()
    {
        if (connectivityReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /*
     * Battery status event receiver
     */
    private class BatteryStatusReceiver extends OMEventReceiver<OMBatteryStatusEvent>
    {
        @Override
        public void onEvent(OMBatteryStatusEvent event)
        {
            // Only charging events trigger an upload. The receiver stays subscribed until a later
            // connection progress event unregisters it, so each charging event until then can
            // upload again.
            if (event.isCharging())
                logUploader.uploadInBackground(getBatteryChargeState());
        }
    }

    /*
     * Regular upload request event receiver.
     */
    private class UploadLogsReceiver extends OMEventReceiver<OMUploadLogsEvent>
    {
        @Override
        public void onEvent(OMUploadLogsEvent event)
        {
            logUploader.uploadInBackground(getBatteryChargeState());
        }
    }

    /*
     * Forced log collection request event receiver. Collects activation or connection logs
     * on a background thread and registers the upload callback of the request.
     */
    private class ForceCollectReceiver extends OMEventReceiver<OMForceCollectLogsEvent>
    {
        @Override
        public void onEvent(final OMForceCollectLogsEvent event)
        {
            // Collection runs synchronously on its own thread so event dispatch is not blocked,
            // and the callback is registered only after collection returns.
            NamedThread collectAndSendIssuesLog = new NamedThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Log types other than "activation" and "connection" collect nothing but still
                    // register the callback.
                    switch(event.getLogType())
                    {
                        case "activation":
                        {
                            // The counter is incremented before the transaction id is read for
                            // collection, and the id is reset only after collection returns.
                            ActivationLog.incrementCounter();
                            JsonLogCollector.getInstance(context).
                                    collectActivationLogsInSync(ActivationLog.getTransactionId(), event.getReason());
                            ActivationLog.resetTransactionId();
                            break;
                        }
                        case "connection":
                        {
                            ConnectionLog.incrementCounter();
                            // Unlike the activation case, the request's reason is not passed;
                            // fixed empty, null and false values fill the other arguments.
                            JsonLogCollector.getInstance(context).collectConnectionLogsInSync(ConnectionLog.getTransactionId(),
                                    "", "", null, false);
                            ConnectionLog.resetTransactionId();
                            break;
                        }
                    }
                    logUploader.registerUploadCallback(event.getLogUploadCallback());
                }
            });
            collectAndSendIssuesLog.start();
        }
    }

    /*
     * Connection progress event receiver
     */
    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
    {
        private void logConnectionFailure(OMConnectionProgressEvent event, WiFiNetwork wifiNetwork)
        {
            // A failure is recorded when the network is identified or the status code is in the
            // fixed list below; for example, 17300 on an unidentified network is still logged.
            if (wifiNetwork.isIpassIdentifiedNetwork() || isIgnoredStatusCode(event.getStatusCode()))
            {
                ConnectionLog.collectLog(wifiNetwork.getSSID(), wifiNetwork.getBSSID(),
                        event.getAccumulator(), event.getStatus(), event.getStatusCode());
            }
        }

        /*
         * Status codes that are logged even when the network is not an iPass identified network.
         */
        private boolean isIgnoredStatusCode(int statusCode)
        {
            // Codes are compared literally; any other code depends only on the network check
            // above.
            return (statusCode == 17103 ||
                    statusCode == 17105 ||
                    statusCode == 17300 ||
                    statusCode == 18100);
        }

        private boolean isUserOrAutoConnection(EnumConnectionMode mode)
        {
            return mode == EnumConnectionMode.USER_CONN || mode == EnumConnectionMode.AUTO_CONN;
        }

        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            // Non-Wi-Fi events return before the cast below, so the WiFiNetwork cast only applies
            // to Wi-Fi events.
            if (event.getNetworkType() != EnumOMNetworkType.WIFI)
                return;

            EnumConnectionStatus status = event.getStatus();
            EnumConnectionMode connMode = event.getConnectionMode();
            WiFiNetwork wifiNetwork = (WiFiNetwork) event.getNetwork();
            // The skip-list check covers every status, including CONNECTED, so a skipped code also
            // skips maintenance and upload.
            if (shouldLogForError(event.getStatusCode()))
            {
                switch (status)
                {
                    case CONNECTED:
                    {
                        //Trigger log maintenance on success
                        JsonLogCollector.getInstance(context).performMaintenance();
                        // The second clause repeats the identified check, so this reduces to:
                        // upload for unidentified networks, or identified ones whose current auth
                        // record is open access.
                        if ((!wifiNetwork.isIpassIdentifiedNetwork()) ||
                                (wifiNetwork.isIpassIdentifiedNetwork() && OaaUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord())))
                        {
                            int batteryChargeState = getBatteryChargeState();
                            // State 1 or 2 uploads at once and cancels any waiting battery
                            // receiver; state 0 waits for a charging event instead.
                            if (batteryChargeState != 0)
                            {
                                unregisterBatteryStatusReceiver();
                                logUploader.uploadInBackground(batteryChargeState);
                            }
                            else
                            {
                                registerBatteryStatusReceiver();
                            }
                        }
                        break;
                    }
                    case CONNECTION_FAILED:
                    case ASSOCIATION_FAILED:
                    case IP_CONFIG_FAILED:
                    {
                        // Every status other than CONNECTED cancels a pending battery-triggered
                        // upload.
                        unregisterBatteryStatusReceiver();
                        // These connection-level failures are logged only for user or auto
                        // connections, while the login-stage failures below are logged for every
                        // connection mode.
                        if (isUserOrAutoConnection(connMode))
                            logConnectionFailure(event, wifiNetwork);
                        break;
                    }
                    case LOGIN_FAILED:
                    case PRE_AUTH_RESULT_ACTION:
                    case AMION_FAILED:
                    case SERVICE_CHECK_EXCEPTION:
                    {
                        unregisterBatteryStatusReceiver();
                        logConnectionFailure(event, wifiNetwork);
                        break;
                    }
                    case LOGIN_SUCCESS:
                    {
                        unregisterBatteryStatusReceiver();
                        // A successful login is logged as a failure only when failover errors were
                        // gathered on the way; an empty list or any other extras logs nothing.
                        if (event.getExtras() instanceof FailoverErrors)
                        {
                            FailoverErrors errors = (FailoverErrors) event.getExtras();
                            if (errors.getFailoverErrorList().size() > 0)
                                logConnectionFailure(event, wifiNetwork);
                        }
                        break;
                    }
                    default:
                        unregisterBatteryStatusReceiver();
                        break;
                }
            }
            else
            {
                ConnectionLog.info("SMC.JsonLogManager", "Error Code ", event.getStatusCode(),
                        " present in the skip list of GlobalCMPolicy.Not generating logs");
            }
        }
    }
    
    /*
     * Connectivity event receiver
     */
    private class ConnectivityReceiver extends OMEventReceiver<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            // Only Wi-Fi connectivity changes trigger an upload while the app is not activated.
            if (NetworkUtil.isWiFiType(event.getNetworkType()))
                logUploader.uploadInBackground(getBatteryChargeState());
        }
    }

    /*
     * Provision event receiver
     */
    private class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent event)
        {
            // Both the completed state and a success result are required; any other combination
            // keeps the receiver waiting.
            if (event.getOperationState() == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED &&
                    event.getResult() == ProvisionManager.ProvisionResult.SUCCESS)
            {
                ConnectionLog.info("SMC.JsonLogManager", String.format(
                        "Provision event received. ProvisionOperationState : %s, ProvisionResult : %s",
                        event.getOperationState(), event.getResult()));
                // Unsubscribing before the switch means later provision events are ignored.
                // applyActivationState then replaces the connectivity receiver with the connection
                // progress receiver.
                EventCenter.getInstance().unsubscribe(this);
                applyActivationState(true);
            }
        }
    }

}
