package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMLocaleEvent;

/**
 * Locale receiver: turns the locale change broadcast into an OMLocaleEvent.
 */
class OSLocaleChangeReceiver extends OSEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base handling runs for every intent, even one with another action. The event is sent
        // only for a locale change.
        super.onReceive(context, intent);
        if (intent != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()))
            broadcastEvent(new OMLocaleEvent());
    }
}
