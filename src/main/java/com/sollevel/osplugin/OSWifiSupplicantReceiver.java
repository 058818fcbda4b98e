/*
 * Converts supplicant-state-changed broadcasts into OMWiFiSupplicantStateEvent, which carries the
 * state mapped by WifiStateMapper and the supplicant error code from the intent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.util.Logger;

/**
 *  Wifi - Supplicant receiver
 */

class OSWifiSupplicantReceiver extends OSEventReceiver
{

    /**
     * Handle supplicant state change
     *
     * @param intent <code>Intent</code>
     */

    private void handleSupplicantStateChange(Intent intent)
    {
		if (intent == null)
			return;

        // If the intent has no new-state extra, nothing is broadcast.
        SupplicantState ss = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

        if (ss == null)
            return;

        Logger.info("OM.OSEventReceiver", "onSupplicantStateChange: ", ss.toString());
        // The value is -1 when the intent carries no error extra, so listeners receive -1 whenever
        // no error was reported.
        int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

        EnumSupplicantState supplicantState = WifiStateMapper.toEnumSupplicantState(ss);

        broadcastEvent(new OMWiFiSupplicantStateEvent(supplicantError, supplicantState));
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null)
        {
            String action = intent.getAction();
            // The action is null-checked before equals, so intents without an action are ignored
            // rather than throwing.
            if (action != null && action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) 
            {
                handleSupplicantStateChange(intent);
            }
        }
    }
}
