/*
 * Turns authentication responses into on-net location events. Authenticator events carrying a
 * GisAuthNotification pass their response code to a handler, which treats 14407 and 17050 as
 * on-net, 20003 as off-net and ignores every other code. An on-net result can fire one monthly
 * event per calendar month. Each result, on or off, then feeds a counter stored in preferences
 * that limits location broadcasts to five distinct access points. The constructor subscribes both
 * receivers, and unregisterEvents removes them.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import accumulator.CompositeAccumulator;
import accumulator.DataAccumulatorManager;

import app.event.EventCenter;
import app.network2.NetworkService;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMonthlyOnNetEvent;
import com.sollevel.events.OMOnNetEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.receiver.OMEventReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Class to handle NetLocation PreOnNet and OnNet events
 */
public class NetLocationHelper
{
    /**
     * These are static, so each new instance replaces the context and handler that the receivers
     * and handler of every instance read.
     */
    private static Context context;
    private static LocationHandler locationHandler;
    private ConnectionFailedReceiver connectionReceiver;
    private AuthEventReceiver authReceiver;

    public NetLocationHelper(Context ctx)
    {
        context = ctx;
        // The no-argument Handler binds to the looper of the constructing thread. Response codes
        // are therefore processed on that thread rather than on the thread that delivered the
        // event, and construction needs a thread that has a looper.
        locationHandler = new LocationHandler();
        authReceiver = new AuthEventReceiver();
        connectionReceiver = new ConnectionFailedReceiver();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionReceiver);
    }

    // Handles auth network response; code 17100 is only logged.
    private void handleAuthResponse(int respCode)
    {
        JsonLog.ConnectionLog.info("OM.NetLocationHelper", "Received auth response: ", respCode);
        if(17100 == respCode)
            return;
        // The int is boxed into an Integer for msg.obj, and handleMessage casts it back.
        // Message.obtain takes a pooled message already targeted at locationHandler.
        Message msg = Message.obtain(locationHandler, LocationHandler.HANDLE_RESPONSE, respCode);
        locationHandler.sendMessage(msg);
    }

    // Unregisters net location events.
    public void unregisterEvents()
    {
        EventCenter.getInstance().unsubscribe(authReceiver);
        EventCenter.getInstance().unsubscribe(connectionReceiver);
    }

    // listens for the auth response and handles network response accordingly
    private class AuthEventReceiver extends OMEventReceiver<OMAuthenticatorEvent>
    {
        @Override
        public void onEvent(OMAuthenticatorEvent evt)
        {
            AuthNotification authNotification = evt.getAuthNotification();
            // Other notification types, and a null notification, fail the instanceof test and are
            // dropped.
            if (authNotification instanceof GisAuthNotification)
                handleAuthResponse(authNotification.getResponseCode());
        }
    }

    // listens for connection failed events, and handles auth failure
    private class ConnectionFailedReceiver extends OMEventReceiver<OMConnectionProgressEvent>
    {

        @Override
        public void onEvent(OMConnectionProgressEvent evt)
        {
            // A failure with status code 17100 is passed on, but handleAuthResponse returns right
            // after logging that code, so this path only writes a log line. Other failure codes
            // are not forwarded.
            if (evt.getStatus() == EnumConnectionStatus.CONNECTION_FAILED)
            {
                // Handle the network auth failure
                if(17100 == evt.getStatusCode())
                    handleAuthResponse(evt.getStatusCode());
            }            
        }

    }

    private class LocationHandler extends Handler
    {
        /**
         * This is the only message kind, and its obj holds the Integer response code.
         */
        private final static int HANDLE_RESPONSE = 1;

        private String currentMonthYear()
        {

          // Gives a US three-letter month, a hyphen and a two-digit year, so the string changes
          // once per calendar month and serves as the monthly marker.
          SimpleDateFormat format = new SimpleDateFormat("MMM-yy", Locale.US);
          Date date = new Date();
          return format.format(date);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
              case HANDLE_RESPONSE:
                handleResponseCode((Integer) msg.obj);
                break;
            }
        }

        // handles the various auth net response codes
        private void handleResponseCode(int respCode)
        {
            boolean onNetResult = false;
            switch (respCode) {
              case 14407:
              case 17050:
                onNetResult = true;
                break;
              case 20003:
                onNetResult = false;
                break;
              default:
                // other codes are ignored
                return;
            }
            // log the current onnet result and activity broadcast
            handleOnNetResult(onNetResult);
        }

        // gets the onnet success/failure result
        private void handleOnNetResult(boolean onNetStatus)
        {
            if(onNetStatus)
            {
                String calToBeSent = currentMonthYear();
                ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
                String lastCalMarker = prefs.getLastOnNetSentCal();

                // A stored marker that differs, or none at all, sends the event. Writing the
                // marker after the broadcast limits the event to once per month-year string.
                if (!(calToBeSent.equals(lastCalMarker)))
                {
                    JsonLog.ConnectionLog.info("OM.NetLocationHelper",
                            "OnNet current cal: ", calToBeSent, " last GA sent cal: ", lastCalMarker);
                    OMMonthlyOnNetEvent onNetEvent = new OMMonthlyOnNetEvent(calToBeSent);
                    EventCenter.getInstance().broadcast(onNetEvent);
                    ApplicationPrefs.getInstance(context).setLastOnNetSentCal(calToBeSent);
                }
            }

            // Send LocationInfo BroadCast for onNet-offNet events
            processOnNetCounter(onNetStatus);
        }

        private void broadcastOnNetEvent(boolean onNetStatus, String ssid)
        {
            // Any failure while building or broadcasting is logged and swallowed, so the caller's
            // counter update still runs.
            try
            {
                String profileId = Config.getInstance(context).getProfileID();
                String longitude = "";
                String latitude = "";
                // Latitude and longitude stay empty strings unless a locationInfo accumulator is
                // registered with the manager.
                CompositeAccumulator accumulator = DataAccumulatorManager.getInstance().getAccumulator(
                        "locationInfo");
                if (accumulator != null)
                {
                    longitude = accumulator.getValue("longitude");
                    latitude = accumulator.getValue("latitude");
                }
                OMOnNetEvent onNetEvent = new OMOnNetEvent(onNetStatus, ssid, latitude, longitude, profileId);
                EventCenter.getInstance().broadcast(onNetEvent);
            }
            catch (Exception e)
            {
                JsonLog.ConnectionLog.error("OM.NetLocationHelper", e.getMessage());
            }
        }

        // checks if the provided oneNatAddrs contains the activeApMacAddr
        // checks by splitting the oneNatAddrs by white spaces and checks if
        // the array of tokens contains the active ap mac addr
        private boolean containsToken(String oneNatAddrs, String activeApMacAddr)
        {
            boolean result=false;
            String delims = " ";
            // Matching is exact and case-sensitive on single-space tokens. For example, stored "A
            // B" with active "B" gives true, while active "C" gives false.
            String [] tokens = oneNatAddrs.split(delims);

            for(String token : tokens)
            {
                if (token.equals(activeApMacAddr))
                {
                    result = true;
                    break;
                }
            }
            return result;
        }


        // sends the onnet event at most 5 times per result, once per access point
        private void processOnNetCounter(boolean onNetStatus)
        {
            ApplicationPrefs appPrefs= ApplicationPrefs.getInstance(context);
            // On-net and off-net results keep separate counters and address lists, selected by
            // onNetStatus.
            int counterValue = appPrefs.getOnNetCounter(onNetStatus);

            // The network comes from NetworkService rather than the event, so the broadcast
            // describes whichever network is active when the handler runs.
            WiFiNetwork activeNetwork = NetworkService.getInstance(context).getActiveNetwork();

            // if we can't get active network we can't send out info.. just ignore
            if (activeNetwork == null)
            {
                JsonLog.ConnectionLog.info("OM.NetLocationHelper", "Active network is null. Not sending location info.");
                return;
            }

            // A blank SSID ends processing before any counter or list is changed.
            String ssid = activeNetwork.getSSID();
            String activeApMacAddr = activeNetwork.getBSSID();

            JsonLog.ConnectionLog.info("OM.NetLocationHelper", "OnNetSuccess = " + onNetStatus + ",Counter is: " + counterValue);
            // if the ssid is null then return
            if (ssid == null || ssid.trim().length() == 0)
                return;
            // At counts 0 to 3 the event is broadcast and the BSSID appended. At 4 it is
            // broadcast, the list removed and the count set to 5, which skips this branch from
            // then on. An access point already listed neither broadcasts nor advances the count.
            if (counterValue < 5)
            {
                String onNetAddrs = appPrefs.getOnNetMacAddrs(onNetStatus);
                JsonLog.ConnectionLog.info("OM.NetLocationHelper", "OnNet current Accesspoint Mac Addr is: " +
                        activeApMacAddr + ",Mac Addrs in Prefs is: " + onNetAddrs);
                if( !containsToken(onNetAddrs,activeApMacAddr) )
                {
                    // Send Broadcast message
                    broadcastOnNetEvent(onNetStatus, ssid);
                    // on the last allowed event stop storing onnet mac addresses
                    // and remove them from prefs
                    if (counterValue == 4)
                    {
                        appPrefs.removeOnNetMacAddrs(onNetStatus);
                    }
                    else
                    {
                        // append mac to list - separated by space
                        onNetAddrs += " " + activeApMacAddr;
                        appPrefs.setOnNetMacAddrs(onNetStatus, onNetAddrs);
                    }
                    // we are done in this method now increase the counter
                    counterValue++;
                    appPrefs.setOnNetCounter(onNetStatus, counterValue);
                }
            }
        }
    }
}
