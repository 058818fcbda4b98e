package com.sollevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMEvent;

/**
 * Receiver for one OMEvent type, subscribed through EventCenter.subscribe().
 * It reads the event back the way OMEvent.getIntent() stores it: the extra
 * "class-name" names the key under which the event itself is held.
 */
public abstract class OMEventReceiver<T extends OMEvent> extends BroadcastReceiver {

    public abstract void onEvent(T event);

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // An intent without the class-name extra is dropped without calling onEvent.
        String className = intent.getStringExtra("class-name");
        if (className == null) {
            return;
        }
        // Unchecked cast: a wrong event type fails only when onEvent uses it. onEvent gets null
        // when no parcel is stored under that key.
        onEvent((T) intent.getParcelableExtra(className));
    }
}
