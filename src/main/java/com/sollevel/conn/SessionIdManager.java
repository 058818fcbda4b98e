/*
 * Builds and keeps the current session id: a mode marker, then the client id from
 * ApplicationPrefs, then a three-character encoding of a dialer counter stored under
 * "dialerCounter" in the default SharedPreferences. buildSessionId picks the marker from the auth
 * record, trying the dynamic password form, then ISEEL, then the USID-disabled form, and otherwise
 * uses "0U". createSessionId may advance the counter before building, while refreshSessionId and
 * updateClientId rebuild from the stored counter. A local broadcast receiver rebuilds the id when
 * a client id arrives. Its context and registration flag are static, so every instance shares
 * them.
 */
package com.sollevel.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.auth.AuthRecord;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPreferences;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.CounterEncoder;
import com.sollevel.util.StringUtils;

/**
 * Class SessionIdManager used to create and manage session ids
 */
class SessionIdManager
{
    private String sessionId;
    private String clientId;
    private String dialerCode;

    /**
     * Static and overwritten by each constructor call, so all instances, the receiver included,
     * use the context given last.
     */
    private static Context context;
    /**
     * Static, so once any instance has registered, registerClientIdReceiver on another instance
     * registers nothing.
     */
    private static boolean registered = false;

    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String receivedAction = intent.getAction();
            if (receivedAction == null)
            {
                ConnectionLog.i("OM.SessionIdMgr", new Object[]{"no action specified in the intent"});
                return;
            }

            ConnectionLog.i("OM.SessionIdMgr", new Object[]{"Received intent " + receivedAction});
            // Must match the action added to the filter in registerClientIdReceiver.
            String actionClientIdReceived = "com.iPass.OpenMobile.ClientIDReceived";
            if (receivedAction.equals(actionClientIdReceived))
            {
                // registerDS on the connection manager runs before the id is rebuilt with the new
                // client id.
                ConnectionManagerSM.getInstance(SessionIdManager.context).registerDS();
                updateClientId();
            }
        }
    };

    /**
     * Method sessionIdManager constructor
     *
     */
    SessionIdManager(Context context)
    {
        SessionIdManager.context = context;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Built with no auth record, so the first id always has the default 0U form and the
        // counter is not advanced.
        sessionId = buildSessionId(SessionIdManager.context, settings, null);
        registerClientIdReceiver();
    }
	
	/**
     *
     * buildSessionId creates a new session id
     */
    private String buildSessionId(Context context, SharedPreferences settings, AuthRecord authRecord)
    {
        // These fields are set before the mode helpers run, because the helpers append clientId
        // and dialerCode instead of taking them as arguments.
        clientId = ApplicationPrefs.getInstance(context).getClientID();
        dialerCode = encodeDialerCounter(settings);
        // default session id, used when no mode below applies
        String sessionId = 		// 1 char
                			"0" +
                			// 1 char
                			"U" +
                			clientId +
                			dialerCode;

        StringBuilder sessionIdBuilder = new StringBuilder();
        // use the mode specific session id when the auth record calls for one
        if( appendDynamicSessionId(authRecord, sessionIdBuilder) ||
            appendIseelSessionId(context, authRecord, sessionIdBuilder) ||
            appendUsidSessionId(authRecord, sessionIdBuilder) )
        {
            sessionId = sessionIdBuilder.toString();
        }

        return sessionId;
    }

    private String encodeDialerCounter(SharedPreferences settings)
    {
        final int dialerCounterLen = 3;
        // A missing key reads as 0, so a fresh install encodes counter 0.
        final long dialerCounter = settings.getLong("dialerCounter", 0);
        String dialerCount = CounterEncoder.getEncodedCounter(dialerCounter, dialerCounterLen);

        return dialerCount;
    }

    private boolean appendIseelSessionId(Context context, AuthRecord authRecord, StringBuilder sessionIdBuilder)
    {
        boolean usedIseel = false;
        /*
         * ISEEL session id: key version and algorithm followed by client id and dialer code
         */
        if (authRecord != null && authRecord.canDoISEELAuth(context))
        {
                sessionIdBuilder.append(Config.getInstance(context).getISEELKeyVersion() +
                                        Config.getInstance(context).getISEELAlgorithm() +
                                        clientId +
                                        dialerCode);
                usedIseel = true;
         }

        return usedIseel;
    }

    private boolean appendDynamicSessionId(AuthRecord authRecord, StringBuilder sessionIdBuilder)
    {
        boolean usedDynamic = false;

        /*
         * Dynamic password mode: the stored session identifier prefix, or 0D when there is none,
         * followed by client id and dialer code.
         */
        if (authRecord != null && authRecord.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd)
        {
            // With no stored prefix, client id C and dialer code DDD, this appends 0DCDDD.
            sessionIdBuilder.append(
						   (!StringUtils.isNullOrEmpty(UserPreferences.getInstance(
                        		SessionIdManager.context).getSessionIdentifierPrefix())) ?
                                UserPreferences.getInstance(SessionIdManager.context).getSessionIdentifierPrefix() + clientId + dialerCode
                                : "0D" + clientId + dialerCode);
            usedDynamic = true;
        }

        return usedDynamic;
    }

    /**
     * nextSessionId creates a new session id based on the current prefs
     */
    private String nextSessionId(AuthRecord authRecord)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SessionIdManager.context);

        // the dialer counter advances only in app activation states 2 and 3
        int clientActivationState = ApplicationPrefs.getInstance(SessionIdManager.context).getAppActivatedState();
        // In any other activation state the counter is left as it is, so consecutive ids repeat
        // the same dialer code.
        if (clientActivationState == 2 ||
            clientActivationState == 3 )
        {
            incrementDialerCounter(settings);
        }

        return buildSessionId(SessionIdManager.context, settings, authRecord);
    }

    private void incrementDialerCounter(SharedPreferences settings)
    {
        long dialerCounter = settings.getLong("dialerCounter", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("dialerCounter", dialerCounter + 1); // increment
        // commit writes synchronously, and buildSessionId then reads the incremented value back
        // from the same settings.
        editor.commit();
    }

    private boolean appendUsidSessionId(AuthRecord authRecord, StringBuilder sessionIdBuilder)
    {
        boolean usedUsid = false;

        /*
         * Used when the network has USID disabled
         */
        if ( authRecord != null &&
             !authRecord.getNetworkUSIDEnabled() )
        {
            // The empty string only starts the concatenation; the result is 0Q followed by the
            // client id and the dialer code.
            sessionIdBuilder.append("" +
                                         // 1 char
                                         "0" +
                                         // 1 char
                                         "Q" +
                                        clientId +
                                        dialerCode);
            usedUsid = true;
        }
        return usedUsid;
    }

    String getSessionId()
    {
        return sessionId;
    }

    /**
     * Rebuilds from the current counter without advancing it, so the dialer code matches the
     * previous id. The passed context is used for building and the static one for the preferences.
     */
    synchronized String refreshSessionId(Context context, AuthRecord authRecord)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SessionIdManager.context);
        sessionId = buildSessionId(context, settings, authRecord);
        return sessionId;
    }

    /**
     * createSessionId creates a new session id and keeps it
     */
    synchronized String createSessionId(AuthRecord authRecord)
    {
        // nextSessionId may advance the stored counter before building, so each call in activation
        // state 2 or 3 yields a new dialer code.
        sessionId = nextSessionId(authRecord);
        ConnectionLog.i("OM.SessionIdMgr", new Object[]{"SessionId: ", sessionId});
        return sessionId;
    }

    String getDialerCode()
    {
        return dialerCode;
    }

    String getClientId()
    {
        return clientId;
    }

    void registerClientIdReceiver()
    {
        if (!registered)
        {
            ConnectionLog.i("OM.SessionIdMgr", new Object[]{"registering for client id intent"});
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.iPass.OpenMobile.ClientIDReceived");

            LocalBroadcastManager.getInstance(SessionIdManager.context).registerReceiver(clientIdReceiver, filter);
            registered = true;
        }
    }

    void unregisterClientIdReceiver()
    {
        if (registered)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(clientIdReceiver);
        }
        // Cleared even when nothing was registered, so the next registerClientIdReceiver call
        // registers again.
        registered = false;
    }

    public void updateClientId()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SessionIdManager.context);
        // A null auth record resets the id to the default 0U form, replacing any mode-specific id
        // built earlier.
        sessionId = buildSessionId(SessionIdManager.context, settings, null);
        ConnectionLog.i("OM.SessionIdMgr", new Object[]{"Updated client id..."});
    }
}
