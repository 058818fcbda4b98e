package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMShutdownEvent;

/**
 * Shutdown receiver: turns the device shutdown broadcast into an OMShutdownEvent.
 */
class OSShutdownReceiver extends OSEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        // Putting the constant first keeps a null action from throwing. Other actions send
        // nothing.
        if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
            broadcastEvent(new OMShutdownEvent());
    }
}
