package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import app.event.EventCenter;

import com.sollevel.conn.Connection;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;

/**
 * Keeps a list of temporary (lazy) Wi-Fi profiles and removes them some time
 * after the connection is lost instead of right away.
 */
public class LazySsidCache
{
    private static final int QUEUE_REMOVAL = 1;
    private static final int REMOVE_PROFILES = 2;
    /**
     * 540000 ms is 9 minutes, the delay before queued profiles are removed.
     */
    private static final long CLEANUP_TIMEOUT = 540000L;

    // class to store ssid and time remaining when profile should be removed
    public class LazySsidInfo
    {
        public String ssid;
        public long expiration = 0; // expiration time (ms)
        public EnumConnectionMode mode = EnumConnectionMode.UNINITIALIZED;

        public LazySsidInfo(String ssid, long expirationTime,
                EnumConnectionMode mode)
        {
            // With a null ssid the fields keep their defaults, expiration 0 and mode
            // UNINITIALIZED.
            if (ssid != null)
            {
                this.ssid = ssid;
                this.expiration = expirationTime;
                this.mode = mode;
            }
        }

        @Override
        public String toString()
        {
            CharSequence s = DateFormat.format("yyyy/MM/dd HH:mm:ss",
                    expiration);
            return "Lazy ssid:" + ssid + " expiration:" + s.toString()
                    + " mode:" + mode.toString();
        }
    }

    private class RemovalRequest
    {
        public final WiFiNetwork network;
        public final EnumConnectionMode mode;

        public RemovalRequest(WiFiNetwork network, EnumConnectionMode mode)
        {
            this.network = network;
            this.mode = mode;
        }
    }

    /**
     * Static fields are overwritten by every new instance, so only the latest cache's handler,
     * context and list are used.
     */
    private static LazyRemovalHandler removalHandler;
    private static Context context;

    // this is a list of lazy profiles
    private static ArrayList<LazySsidInfo> lazySsids;

    private ConnectionProgressReceiver connectionReceiver;

    public LazySsidCache(Context ctx)
    {
        context = ctx;
        removalHandler = new LazyRemovalHandler();
        lazySsids = new ArrayList<LazySsidInfo>();
        connectionReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                connectionReceiver);
    }

    // see if a given ssid is in the lazy cache
    public LazySsidInfo getLazyInfo(String ssid)
    {
        LazySsidInfo lazySsidInfo = null;
        if (ssid != null && lazySsids != null && lazySsids.size() > 0)
        {
            for (LazySsidInfo info : lazySsids)
            {
                if ((info.ssid != null) && info.ssid.equals(ssid))
                {
                    lazySsidInfo = info;
                    JsonLog.ConnectionLog.info("OM.LazySsidManager", ssid,
                            "is in lazy cache");
                    break;
                }
            }
        }
        return lazySsidInfo;
    }

    // unregister lazy event receiver
    public void unregisterReceiver()
    {
        EventCenter.getInstance().unsubscribe(connectionReceiver);
    }

    // Listen for the events and cleanup temporary profiles
    private class ConnectionProgressReceiver extends
            OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent evt)
        {
            // check null everytime
            if (evt == null)
                return;
            // The return value is discarded.
            evt.getNetworkType();
            Connection connection = evt.getNetwork();
            if (connection == null)
                return;
            // only handle the event for Wi-Fi connections
            if (connection instanceof WiFiNetwork)
            {
                WiFiNetwork nw = (WiFiNetwork) connection;
                EnumConnectionStatus evtStatus = evt.getStatus();
                EnumConnectionMode evtmode = evt.getConnectionMode();

                // connection is disconnected lets free up resources
                if (evtStatus == EnumConnectionStatus.DISCONNECTED)
                {
                    // let the removal handler queue the lazy SSID for cleanup
                    RemovalRequest req = new RemovalRequest(nw, evtmode);

                    // queue the lazy-removal request to handler
                    Message msg = new Message();
                    msg.obj = req;
                    msg.what = QUEUE_REMOVAL;
                    removalHandler.sendMessage(msg);
                }
                else if (evtStatus == EnumConnectionStatus.AMION_FAILED)
                {
                    // Remove the profile of a failed lazy ssid, but only
                    // for connections not made by the user
                    LazySsidInfo info = getLazyInfo(nw.ssid);
                    // The list entry is removed here from the receiver thread, while the handler
                    // changes the same list elsewhere.
                    if (info != null && evtmode != EnumConnectionMode.USER_CONN)
                    {
                        JsonLog.ConnectionLog.info("OM.LazySsidManager",
                                "remove profile:", nw.ssid);
                        ConnectionManagerSM.getInstance(context).delete(nw, false);
                        lazySsids.remove(info);
                    }
                }
            }
        }

    }

    /**
     * Queues lazy profiles and removes them after a delay.
     */
    private class LazyRemovalHandler extends Handler
    {
        // remove the configured profiles of the lazy ssids
        private void removeLazyNetworks()
        {
            // Every queued entry is passed to removeConfiguredNetworks; this code does not remove
            // the passed entries from the list afterwards.
            ConnectionManagerSM.getInstance(context).getWifiSM()
                    .removeConfiguredNetworks(lazySsids);
        }

        // add the network to the cleanup queue and schedule the removal
        private void queueLazyRemoval(WiFiNetwork nw, EnumConnectionMode mode)
        {
            if (nw != null)
            {
                synchronized (this)
                {
                    if (!StringUtils.isNullOrEmpty(nw.ssid))
                    {
                        // Networks that need authentication are always cleaned up; from user
                        // connections only open networks are; all other cases are never queued.
                        boolean cleanupSSID = false;
                        // check for enterprise, supplied or lazy ssids
                        if (nw.supportsAuthentication())
                        {
                            cleanupSSID = true;
                        }
                        else if (mode == EnumConnectionMode.USER_CONN)
                        {
                            // from a user connection only open networks
                            // are cleaned up
                            if (!nw.hasSecurity())
                            {
                                cleanupSSID = true;
                            }
                        }
                        // Only networks that still have a saved configuration are queued.
                        if (cleanupSSID && WifiUtil.getsInstance(context).isConfigurationExists(nw)
                                )
                        {
                            JsonLog.ConnectionLog.info("OM.LazySsidManager",
                                    "queue lazy removal: ", nw.ssid, "mode:",
                                    mode);
                            long exp = System.currentTimeMillis()
                                    + CLEANUP_TIMEOUT;
                            LazySsidInfo lazySsidInfo = new LazySsidInfo(
                                    nw.ssid, exp, mode);
                            lazySsids.add(lazySsidInfo);
                            // this will take care of batching up the removal
                            // requests
                            removalHandler.sendEmptyMessageDelayed(
                                    REMOVE_PROFILES, CLEANUP_TIMEOUT);
                        }
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case QUEUE_REMOVAL:
                    RemovalRequest reqMsg = (RemovalRequest) msg.obj;
                    queueLazyRemoval(reqMsg.network, reqMsg.mode);
                    break;
                case REMOVE_PROFILES:
                    removeLazyNetworks();
                    break;
            }
        }
    }
}
