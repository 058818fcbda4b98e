/*
 * Turns connection progress events into SQM connection records on a single background event
 * thread. initialize subscribes a receiver that copies each progress event into a private event
 * and posts it to the thread, where onEvent hands it to dispatchEvent; a second receiver keeps the
 * latest position and provider, which go into every connect record. On a Wi-Fi CONNECTED status
 * the helper writes a start record, saves a provisional stop record to preferences and starts a 15
 * second cycle that refreshes that stop record with byte counts. A later disconnect writes the
 * final stop record and clears the saved one. The dispatch path and the refresh cycle share
 * stopRecordPending, the saved accumulator and connection, and the usage counter. Any leftover
 * saved stop record is written before each new record.
 */
package com.sollevel.sqm.connection;

import accumulator.CompositeAccumulator;
import android.content.Context;

import app.event.EventCenter;
import com.sollevel.cmpolicy.SessionLimitController;
import com.sollevel.conn.Connection;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.usageV2.WifiUsageCounter;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class SQMConnectionHelper extends EventHandlerThread
{

    private static final String TAG = "SMC.SQMConnectionHelper";

    /**
     * Uploader started when a Wi-Fi start record is written; cancelled on disconnect, re-login, or
     * an MDS CONNECTED status.
     */
    private SQMUploader sqmTracker;
    private Context context;

    /**
     * Single instance, created on the first getInstance call.
     */
    private static SQMConnectionHelper instance;

    /**
     * Accumulator of the tracked session, set on CONNECTED or CONNECTED_WALLED and read by
     * createHandler to rebuild the stop record; cleared on disconnect or when a new event cancels
     * the refresh.
     */
    private CompositeAccumulator connectionAccumulator;
    private WiFiNetwork wifiConnection;
    /**
     * Set by DISCONNECTING and consumed by the next DISCONNECTED or RE_LOGIN, where it becomes
     * disconnect reason 1 unless the session limit has ended.
     */
    private boolean disconnecting = false;
    private ConnectionProgressReceiver progressReceiver;
    private LocationReceiver locationReceiver;

    /**
     * Null until the first location event arrives; passed as is into every connect record.
     */
    private String location, locationProvider;
    private WifiUsageCounter usageCounter;
    /**
     * True between a start record and its stop record. While true, a second CONNECTED is refused
     * and the refresh cycle keeps running.
     */
    private boolean stopRecordPending = false;

    /**
     * Private so that getInstance is the only way in. It subscribes to location events and starts
     * the thread at once, but progress events only arrive after initialize.
     */
    private SQMConnectionHelper(Context con)
    {
        super("SMC.SQMConnectionHelper");

        super.setEventLoggingEnabled(false);
        context = con;

        sqmTracker = new SQMUploader(context);
        locationReceiver  = new LocationReceiver();

        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationReceiver);
        super.start();
    }

    private class LocationReceiver extends OMEventReceiver<OMLocationEvent>
    {
        @Override
        public void onEvent(OMLocationEvent evt) {

            // Any provider other than a case-insensitive "GPS" is recorded as "Other", including a
            // null or empty one.
            locationProvider = (StringUtils.isNullOrEmpty(evt.getProvider()) || !evt.getProvider().equalsIgnoreCase("GPS")) ?
                               "Other" : "GPS";
            // Latitude then longitude, joined by a comma with no space.
            location = evt.getLat()+","+ evt.getLong();

        }
    }

    /**
     * Writes a stop record that is still saved in preferences and then clears it, so it is written
     * only once. That record is the provisional one saved on CONNECTED and refreshed by
     * createHandler, left behind when no disconnect or lost-connectivity record cleared it.
     */
    private void releaseHandler(){
        //write any pending stop events first.
        String pendingStopRec = StopRecordStore.loadStopRecord(context);

        if(!StringUtils.isNullOrEmpty(pendingStopRec)){
            Logger.info(TAG, new Object[]{"Creating pending stop record"});
            SQMConnectionRecordWriter connWriter = new SQMConnectionRecordWriter(context);
            connWriter.writeSqmRecord(pendingStopRec);
            StopRecordStore.clearStopRecord(context);
        }
    }

    /**
     * Flushes any leftover stop record first, so that it lands ahead of the new start, failure or
     * cancel record, then adds the latest location to the record.
     */
    private void writeRecord(CompositeAccumulator accumulator, WiFiNetwork connection, SQMHelper.SQMRecordType type){
        releaseHandler();
        SQMConnectionRecordWriter connWriter = new SQMConnectionRecordWriter(context);
        connWriter.writeConnectRecord(accumulator, connection,
                                  type,
                                  location,
                                  locationProvider);
    }

    /**
     * Runs on the helper's thread for each copied progress event. It picks the record to write
     * from the network type and status, and it updates the session state that createHandler and
     * later events depend on.
     */
    private void dispatchEvent(ConnectionProgressEvent evt)
    {

        // Outside a tracked session, a new progress event cancels the pending 15 second refresh
        // and drops the saved accumulator. The CONNECTED branch reschedules it; other statuses
        // leave it cancelled.
        if (super.hasDelayedEvent() && !stopRecordPending)
        {
            super.removeDelayedEvent();
            connectionAccumulator = null;
        }

        EnumConnectionStatus status = evt.status;
        EnumOMNetworkType networkType = evt.networkType;
        EnumConnectionMode connectionMode = evt.connectionMode;

        int statusCode = evt.statusCode;
        CompositeAccumulator accumulator = evt.accumulator;

        // While the app is suspended, only CONNECTED and DISCONNECTED get through, so failure,
        // cancel and walled statuses write nothing.
        if(isSuspended() && !isTerminalStatus(status))
            return;

        // Network types other than Wi-Fi and MDS are ignored.
        if (networkType.equals(EnumOMNetworkType.WIFI))
        {
            // The cast relies on Wi-Fi events carrying a WiFiNetwork as their connection.
            WiFiNetwork connection = (WiFiNetwork)evt.connection;

            switch (status)
            {
                case CONNECTION_CANCELLED:
                    if(connection.isUserProbeEnabled())
                    {
                        Logger.info(TAG, new Object[]{"UserProbe connection found. Not creating SQM record"});
                        return;
                    }
                    // Only status code 23003 produces a CANCEL record. Other codes write nothing
                    // and leave stopRecordPending unchanged.
                    if(statusCode == 23003)
                    {
                        writeRecord(accumulator, connection, SQMHelper.SQMRecordType.CANCEL);
                        // Clearing the flag reopens the start-record path. Any pending refresh
                        // tick then does nothing, because createHandler requires the flag and does
                        // not reschedule.
                        stopRecordPending = false; 
                    }
                    break;
                case NETWORK_REQUEST_BLOCKED:
                    Logger.info(TAG, new Object[]{"creating SQM record for state: ", status.toString()});
                    // This status writes a FAILURE record with no user-probe or connection-mode
                    // check.
                    writeRecord(accumulator, connection, SQMHelper.SQMRecordType.FAILURE);
                    stopRecordPending = false;
                    break;
                case ASSOCIATION_FAILED:
                case LOGIN_FAILED:
                case IP_CONFIG_FAILED:
                case CERTIFICATE_EXPIRED:
                case AMION_FAILED:
                    //Ignore UserProbe connection failures
                    if(connection.isUserProbeEnabled())
                    {
                        Logger.info(TAG, new Object[]{"UserProbe connection found. Not creating SQM record"});
                        return;
                    }

                    //applications can add OS connections, these failures should only
                    //generate SQM records for login failures
                    if (connectionMode == EnumConnectionMode.OS_CONN &&
                        (status != EnumConnectionStatus.LOGIN_FAILED) )
                    {
                        Logger.info(TAG, new Object[]{"Not creating SQM Records for " + status.toString() +
                                                       " since connection mode is " + connectionMode.toString()});
                        return;
                    }

                    Logger.info(TAG, new Object[]{"creating SQM record for state: ", status.toString()});
                    writeRecord(accumulator, connection, SQMHelper.SQMRecordType.FAILURE);

                    stopRecordPending = false; 
                    break;

                case PRE_AUTH_RESULT_ACTION:
                    // Writes a FAILURE record unconditionally.
                    writeRecord(accumulator, connection, SQMHelper.SQMRecordType.FAILURE);
                    stopRecordPending = false; 
                    break;

                case CONNECTED:
                    // Refusing a second start record keeps each start record paired with exactly
                    // one stop record.
                    if(stopRecordPending)
                    {
                        Logger.info(TAG, new Object[]{"Cannot create start record as stop record is next"});
                        return;
                    }

                    // Saved for createHandler, which rebuilds the stop record from these two
                    // fields on every tick.
                    connectionAccumulator = accumulator;
                    wifiConnection = connection;
                    stopRecordPending = true;
                    Logger.info(TAG, new Object[]{"creating SQM record for state: ", status.toString()});

                    writeRecord(accumulator, connection, SQMHelper.SQMRecordType.SUCCESS);

                    //start listening for file uploads
                    sqmTracker.startUpload();
                    //save end record
                    String stopRec = (new SQMConnectionRecordWriter(context)).buildDisconnectRecord(1, connectionAccumulator, wifiConnection, 0,
                                                                                                    0);
                    // The provisional stop record uses reason 1 and zero uploaded and downloaded
                    // bytes. If no disconnect replaces it, releaseHandler writes it before the
                    // next record.
                    StopRecordStore.saveStopRecord(stopRec, context);

                    // The counter is normally created on RECEIVED_IP; it is made here only if that
                    // status never arrived.
                    if(usageCounter == null)
                        usageCounter = new WifiUsageCounter(context);

                    CounterIncrementEvent event = new CounterIncrementEvent();
                    // The first refresh runs 15000 ms from now, and createHandler posts each next
                    // one.
                    super.postDelayedEvent(event, 15000L);
                    break;

                case RECEIVED_IP:
                    //instantiate the Wifi Usage Counter at the start of a session
                    usageCounter = new WifiUsageCounter(context);
                    break;

                case RE_LOGIN:
                    //re-login is a disconnect/connect sequence, deliberately fall through...
                case DISCONNECTED:
                    sqmTracker.cancelUpload();
                    int disconnectReason = 0;

                    // Reason code: 5 if the session limit has ended, otherwise 1 if DISCONNECTING
                    // came first, otherwise 0. The session-limit check wins when both hold.
                    if(SessionLimitController.getInstance(context).isSessionEnded())
                        disconnectReason = 5;
                    else if(disconnecting)
                        disconnectReason = 1;

                    disconnecting = false;
                    // With these cleared, createHandler's condition fails, so a tick that is still
                    // pending does nothing.
                    connectionAccumulator = null;
                    wifiConnection = null;
                    // The final stop record is written only if a start was tracked and a counter
                    // exists. Otherwise any saved stop record stays in preferences for
                    // releaseHandler.
                    if(stopRecordPending && usageCounter != null)
                    {
                        usageCounter.updateIncremental();
                        Logger.info(TAG, new Object[]{"creating SQM record for state: ", status.toString()});
                        (new SQMConnectionRecordWriter(context)).writeDisconnectRecord(disconnectReason, accumulator, connection,
                                                                                   usageCounter.getBytesTx(), usageCounter.getBytesRx());
                        // Without this clear, releaseHandler would later write the provisional
                        // record again.
                        StopRecordStore.clearStopRecord(context);

                    }
                    // Reset in every case, so that the next CONNECTED can write a start record.
                    stopRecordPending = false;
                    usageCounter = null;
                    break;

                case CONNECTED_WALLED:
                    // Without ConnectivityFlags extras, the branch acts only on a network that is
                    // not identified, in a mode other than OS_CONN, and is not a user probe. There
                    // it writes a FAILURE record and starts tracking like CONNECTED.
                    if( evt.extras == null || !(evt.extras instanceof ConnectivityFlags))
                    {

                        if(!connection.isIpassIdentifiedNetwork() &&
                           connectionMode != EnumConnectionMode.OS_CONN) {
                            if(connection.isUserProbeEnabled()) {
                                Logger.info(TAG, new Object[]{"UserProbe connection found not creating SQM record"});
                                return;

                            } else {
                                writeRecord(accumulator, connection, SQMHelper.SQMRecordType.FAILURE);
                            }
                            connectionAccumulator = accumulator;
                            // Until a disconnect, failure or cancel status clears this, a
                            // following CONNECTED is refused.
                            stopRecordPending = true;
                            CounterIncrementEvent e = new CounterIncrementEvent();
                            super.postDelayedEvent(e, 15000L);
                        }
                    }
                    else
                    {
                        ConnectivityFlags flags = (ConnectivityFlags) evt.extras;

                        if(flags.isInternetConnectivityLost())
                        {
                            //write any outstanding stop event with the current time
                            if(usageCounter != null){
                                usageCounter.updateIncremental();
                                SQMConnectionRecordWriter writer = new SQMConnectionRecordWriter(context);

                                // A stop record with reason -1500 is written when internet
                                // connectivity is lost. The saved stop record is then cleared.
                                writer.writeDisconnectRecord(-1500, accumulator, connection,
                                                             usageCounter.getBytesTx(), usageCounter.getBytesRx());
                                StopRecordStore.clearStopRecord(context);
                            }

                            // The flag and counter are cleared even when there was no counter to
                            // report, which stops the refresh cycle and lets a new CONNECTED write
                            // a start record.
                            stopRecordPending = false;
                            usageCounter = null;

                        }
                    }

                    break;

                case DISCONNECTING:
                    // Remembered until the next DISCONNECTED or RE_LOGIN turns it into reason 1.
                    disconnecting = true;
                    break;

                default:
                    break;
            }

        }
        else if (networkType.equals(EnumOMNetworkType.MDS))
        {
            switch (status)
            {
                case CONNECTED:
                    // An MDS connection cancels the upload that a Wi-Fi start record began.
                    sqmTracker.cancelUpload();
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * These are the statuses that are still processed while the app is suspended.
     */
    private boolean isTerminalStatus(EnumConnectionStatus status)
    {
        return status == EnumConnectionStatus.CONNECTED || status == EnumConnectionStatus.DISCONNECTED;
    }

    /**
     * Runs every 15 seconds while a session is tracked. It replaces the saved stop record with
     * current byte counts, then reschedules itself. If the record comes back empty, the session
     * has ended, or the session fields have been cleared, the cycle stops.
     */
    private void createHandler()
    {
        //SQM stop record writing at regular intervals
        if(stopRecordPending && (connectionAccumulator != null && wifiConnection != null) && usageCounter != null)
        {
            usageCounter.updateIncremental();
            SQMConnectionRecordWriter wrt = new SQMConnectionRecordWriter(context);
            String rec = wrt.buildDisconnectRecord(1, connectionAccumulator, wifiConnection,
                                                          usageCounter.getBytesTx(), usageCounter.getBytesRx());
            // An empty record ends the cycle, because the record is neither saved nor rescheduled.
            if( !StringUtils.isNullOrEmpty(rec) )
            {
                StopRecordStore.clearStopRecord(context);
                StopRecordStore.saveStopRecord(rec, context);
                //schedule the next update as a delayed event
                CounterIncrementEvent evt = new CounterIncrementEvent();
                super.postDelayedEvent(evt, 15000L);
            }
        }
    }

    /**
     * Reads the preference on every call, so a change takes effect from the next event.
     */
    private boolean isSuspended()
    {
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

        return appPrefs.isSuspended();
    }

    /**
     * Does nothing when no receiver is subscribed. Nulling the field stops a second call from
     * unsubscribing again.
     */
    private void unsubscribeProgress()
    {
        if (progressReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(progressReceiver);
            progressReceiver = null;
        }
    }


    /**
     * Synchronized so only one instance is built. The context from the first call is kept and
     * later ones are ignored.
     */
    public synchronized static SQMConnectionHelper getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new SQMConnectionHelper(ctx);
        }

        return instance;
    }

    /**
     * Drops any earlier receiver first, so that calling this twice does not deliver each progress
     * event twice.
     */
    public void initialize()
    {
        unsubscribeProgress();

        progressReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressReceiver);
    }

    /**
     * Routes the two private event types; any other event is ignored.
     */
    @Override
    protected void onEvent(Event event)
    {

        if (event instanceof ConnectionProgressEvent)
        {
            ConnectionProgressEvent evt  = (ConnectionProgressEvent)event;
            dispatchEvent(evt);

        }
        else if(event instanceof CounterIncrementEvent)
        {
            createHandler();

        }

    }

    /**
     * Stops progress delivery and cancels a pending refresh tick. The location subscription and
     * the session fields are left as they are.
     */
    public void uninitialize()
    {
        unsubscribeProgress();
        super.removeDelayedEvent();

    }

    /**
     * Marker event for one tick of the 15 second stop-record refresh.
     */
    private class CounterIncrementEvent extends EventHandlerThread.Event
    {

        CounterIncrementEvent()
        {
            super("CounterIncrementEvent");
        }

    }

    /**
     * Holds the getter results taken when the event was received, so dispatchEvent reads fixed
     * values on the helper thread.
     */
    private class ConnectionProgressEvent extends EventHandlerThread.Event
    {
        private final EnumConnectionStatus status;
        private final EnumOMNetworkType networkType;
        private final EnumConnectionMode connectionMode;

        private final Connection connection;

        private final int statusCode;
        private final CompositeAccumulator accumulator;
        private final Object extras;

        private ConnectionProgressEvent(EnumConnectionStatus status,
                                        EnumOMNetworkType networkType,
                                        EnumConnectionMode connectionMode,
                                        Connection connection,
                                        int statusCode,
                                        CompositeAccumulator accumulator,
                                        Object extras)
        {
            super("ConnectionProgressEvent");

            this.status = status;
            this.networkType = networkType;
            this.connectionMode = connectionMode;
            this.connection = connection;
            this.statusCode = statusCode;
            this.accumulator = accumulator;
            this.extras = extras;
        }

    }

    /**
     * Handles nothing itself: it wraps each progress event and re-posts it, so all record writing
     * happens on the helper's thread.
     */
    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
    {

        @Override
        public void onEvent(OMConnectionProgressEvent evt)
        {
            ConnectionProgressEvent e = new ConnectionProgressEvent(evt.getStatus(),
                                                                    evt.getNetworkType(),
                                                                    evt.getConnectionMode(),
                                                                    evt.getNetwork(),
                                                                    evt.getStatusCode(),
                                                                    evt.getAccumulator(),
                                                                    evt.getExtras());

            // Uses the outer class's inherited postEvent to queue the event on the helper thread.
            SQMConnectionHelper.super.postEvent(e);

        }
        
    }

}
