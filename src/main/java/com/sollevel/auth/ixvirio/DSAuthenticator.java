/*
 * Turns local broadcast login, logout and login-started events into AuthNotification events sent
 * through EventCenter, and records connection-end details into an accumulator. The constructor
 * registers loginReceiver with LocalBroadcastManager, and it stays registered until uninitialize
 * is called. login and logoff only call DSHelper and return nothing about the outcome; results
 * reach this class later as status broadcasts handled by loginReceiver. Every notification path
 * ends in the public notifyConnectionManager(AuthNotification). Accumulator recording happens only
 * after setAccumulator has been given a non-null value.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.TimeUtils;

/**
 * The DSAuthenticator implementation for the IxvirioAPI
 */
public class DSAuthenticator implements ServiceConnection, DSAuthenticatorApi
{

    private static String TAG = "DSAuthenticator";

    private DSHelper dsHelper;
    private Context context;
    /**
     * Stays null until setAccumulator is called; recordConnectionEnd and recordLoginSequence do
     * nothing while it is null.
     */
    private CompositeAccumulator accumulator;

    public DSAuthenticator(Context ctx)
    {
        context = ctx;
        // A shared singleton, so login, logoff and location updates from any instance go to the
        // same helper.
        dsHelper = DSHelper.getInstance(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.iPass.intent.DSLoginStatus");
        intentFilter.addAction("com.iPass.intent.DSLogoutStatus");
        intentFilter.addAction("com.iPass.intent.DS.login_started");
        // Java runs field initializers before the constructor body, so loginReceiver already
        // exists when it is registered here.
        LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver, intentFilter);
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver()
    {
        private void handleLoginSequence(Intent intent)
        {
            // A missing extra reads as -1, and only values above zero are recorded, so both 0 and
            // a missing sequence are dropped; 42 would be stored as "42" under dsLoginSequence.
            long value = intent.getLongExtra("sequence", -1);
            ConnectionLog.info(TAG, "EXTRA_HOTSPOTLOGIN_SEQUENCE: " + value);
            if (value > 0)
            {
                String sequence = String.valueOf(value);
                recordLoginSequence(sequence);
            }
        }
        public void onReceive(Context c, Intent intent)
        {
            if (intent == null)
                return;

            String action = intent.getAction();
            ConnectionLog.info(TAG, "onReceive: ", intent.getAction());
            if (action.equals("com.iPass.intent.DSLoginStatus"))
            {
                // A missing results extra reads as 0, which falls to the default branches: sqm
                // code 18001 and user-login flag "0".
                int evtcode = intent.getIntExtra("results", 0);
                ConnectionLog.info(TAG, "EXTRA_LOGIN_RESULT: " + evtcode);

                // Code 106 takes a separate path: no sequence or connection-end recording, just a
                // notification that carries the tcmessage text.
                if (evtcode == 106)
                {
                    String tcMessage = intent.getStringExtra("tcmessage");
                    ConnectionLog.info(TAG, "EXTRA_TC_MESSAGE: " + tcMessage);
                    notifyLoginResult(evtcode, tcMessage);
                }
                else
                {
                    // The sequence is recorded before the connection-end fields, so it lands in
                    // the accumulator first.
                    handleLoginSequence(intent);
                    notifyConnectionManager(evtcode);
                }
            }
            else if (action.equals("com.iPass.intent.DSLogoutStatus"))
            {
                int evtcode = intent.getIntExtra("results", 0);
                ConnectionLog.info(TAG, "EXTRA_LOGOUT_RESULT: " + evtcode);
                // The received code is only logged; the logout notification always carries 20.
                notifyLogoutResult(20);
            }
            else if (action.equals("com.iPass.intent.DS.login_started"))
            {
                handleLoginSequence(intent);
            }
        }
    };
    /**
     * Adds four leaf entries: the mapped code, the "1"/"0" user-login flag, and the end time as
     * text and as epoch milliseconds.
     */
    private void recordConnectionEnd(int sqmCode, String isUserLogin)
    {
        if (accumulator != null)
        {
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmCode)));
            ConnectionLog.info(TAG, "SQM_CODE: ", sqmCode);
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", isUserLogin));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", String.valueOf(System.currentTimeMillis())));
        }
    }

    private void recordLoginSequence(String sequence)
    {
        if (accumulator != null && sequence != null)
        {
            accumulator.addLeafAccumulator(new LeafAccumulator("dsLoginSequence", sequence));
        }
    }

    private void notifyLoginResult(int returnCode, String tcMessage)
    {
        notifyConnectionManager(new DSAuthNotification(returnCode, tcMessage));
    }

    /**
     * Only 50 through 53 count as user login; any other code gives false.
     */
    private boolean isUserLoginCode(int code)
    {
       switch (code) {
       case 50:
       case 51:
       case 52:
       case 53:
            return true;
        default:
            return false;
        }
    }

    private void notifyLogoutResult(int returnCode)
    {
        notifyConnectionManager(new DSAuthNotification(returnCode));
    }

    // Maps a Ixvirio result code to the connection log status code
    private int mapToSqmCode(int authReturnCode)
    {
        // Starts at 18001, which is kept for any code not listed, so 99 maps to 18001 and 151 maps
        // to 18254.
        int result = 18001;
        switch(authReturnCode)
        {
            case 100:
                result = 18100;
                break;
            case 50:
            case 51:
                result = 18050;
                break;
            case 52:
            case 53:
                ConnectionLog.info(TAG, "User login to network externally");
                result = 18052;
                break;
            case 151:
                result = 18254;
                break;
        }
        return result;
    }

    @Override
    public void initialize()
    {
        ConnectionLog.info(TAG, "initialized DSAuthenticator");
    }

    @Override
    public void uninitialize()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(loginReceiver);
        ConnectionLog.info(TAG, "uninitialized DSAuthenticator");
    }

    @Override
    public void login(AuthResult results)
    {
        ConnectionLog.info(TAG, "DS login entry");
        dsHelper.doLogin();
        ConnectionLog.info(TAG, "DS login exit");
    }

    @Override
    public void logoff(String msisdn)
    {
        ConnectionLog.info(TAG, "DS logout entry");
        dsHelper.logout();
        ConnectionLog.info(TAG, "DS logout exit");
    }

    /**
     * For code 51, isUserLogin is "1" and sqmCode is 18050, so the location is refreshed first,
     * then the end details are recorded and the notification is broadcast; code 52 gives 18052 and
     * skips the location refresh.
     */
    protected void notifyConnectionManager(int returnCode)
    {
        String isUserLogin = isUserLoginCode(returnCode)?"1":"0";
        int sqmCode = mapToSqmCode(returnCode);
        if (sqmCode == 18050)
        {
            dsHelper.updateLocation();
        }
        recordConnectionEnd(sqmCode, isUserLogin);
        notifyConnectionManager(new DSAuthNotification(returnCode));

    }

    /**
     * Wraps the notification in an OMAuthenticatorEvent and broadcasts it through the EventCenter
     * singleton; the int overload and the login and logout helpers all send through here.
     */
    public void notifyConnectionManager(AuthNotification notification)
    {
        OMAuthenticatorEvent authEvent = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast(authEvent);
    }

    /**
     * Both service-connection callbacks only write to the log.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        ConnectionLog.info(TAG, "service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
        ConnectionLog.info(TAG, "service disconnected");
    }


    /**
     * interfaces that are not needed for IxvirioAPI can be no-op methods..
     */
    @Override
    public void setAllowedInSecureLogin(boolean allow)
    {
    }

    @Override
    public void setUserCreds(String username, String password, boolean ipassNetworkLogin)
    {
    }

    @Override
    public void setTLSProtocols(String[] protocols)
    {
    }

    /**
     * The only setter in this class with an effect; it replaces any earlier accumulator, and
     * passing null turns recording off.
     */
    @Override
    public void setAccumulator(CompositeAccumulator accumulator)
    {
        this.accumulator = accumulator;
    }

    @Override
    public void setAuthTimeout(int timeout)
    {
    }

    @Override
    public void setAuthRetryEnabled(boolean enabled)
    {
    }

    /**
     * Ignored; only the accumulator given to setAccumulator receives records.
     */
    @Override
    public void setConnectionFlowAccumulator(CompositeAccumulator connectionFlowAccumulator)
    {
    }


    @Override
    public void setSessionId(String sessionId)
    {
    }

}
