/*
 * Base class for the plugin's broadcast receivers. onReceive only logs the incoming action, or
 * logs an error if the intent or action is missing. broadcastEvent hands a converted event to the
 * event center's main-thread broadcast. The subclasses here call super.onReceive first for that
 * logging and then filter by action themselves.
 */
package com.sollevel.osplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.events.IntentSource;
import com.sollevel.util.Logger;

import app.event.EventCenter;

/**
 * Base class for OS broadcast receivers that forward events to the event center.
 */
public abstract class OSEventReceiver extends BroadcastReceiver
{
    protected void broadcastEvent(IntentSource event)
    {
        EventCenter.getInstance().broadcastOnMainThread(event);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class only logs a null intent; subclasses still have to check it themselves.
        if (intent == null)
            Logger.e("OM.OSEventReceiver", "unexpected null intent");
        else 
        {
            String action = intent.getAction();
            if (action == null)
                Logger.e("OM.OSEventReceiver", "no action in the intent");
            else
                Logger.d("OM.OSEventReceiver", "received: ", action);
        }
    }
}
