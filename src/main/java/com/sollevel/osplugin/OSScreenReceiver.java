package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMScreenEvent;

/**
 * Screen receiver: turns screen on and off broadcasts into an OMScreenEvent.
 */
class OSScreenReceiver extends OSEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        // A null intent or action returns after the base handling. Any action other than screen on
        // or off sends no event.
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_ON))
            broadcastEvent(new OMScreenEvent(true));
        else if (action.equals(Intent.ACTION_SCREEN_OFF))
            broadcastEvent(new OMScreenEvent(false));
    }
}
