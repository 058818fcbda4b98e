package app.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.events.IntentSource;
import com.sollevel.events.OMEvent;
import com.sollevel.util.Logger;

/**
 * Core of the event framework implemented as singleton.
 * Based on Android's LocalBroadcastManager.
 * initialize() has to be called before the EventCenter can be used.
 */
public class EventCenter {
    /**
     * Log tag used for the not-initialized warnings; the invalid-argument messages are logged
     * without it.
     */
    private static String TAG = "EventCenter";

    private static EventCenter instance;

    Handler mainHandler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Lazy creation without synchronization, so two threads calling this at the same time could
     * each build an instance.
     */
    public static EventCenter getInstance() {
        if (instance == null) {
            instance = new EventCenter();
        }
        return instance;
    }

    // Broadcasts supplied intent-source between app components on the current thread.
    public void broadcast(IntentSource intentSource) {
        // Every method that sends or registers checks this first, so calls made before
        // initialize() are logged and ignored rather than throwing.
        if (broadcastManager == null) {
            Logger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (intentSource == null) {
            Logger.d("invalid argument");
            return;
        }
        // Delivery through LocalBroadcastManager reaches only receivers inside this app process.
        broadcastManager.sendBroadcast(intentSource.getIntent());
    }

    // The same as broadcast(), introduced just for naming unification with broadcastOnMainThread().
    // It does not post to the main thread.
    public void broadcastOnCurrentThread(IntentSource intentSource) {
        if (broadcastManager == null) {
            Logger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (intentSource == null) {
            Logger.d("invalid argument");
            return;
        }
        broadcastManager.sendBroadcast(intentSource.getIntent());
    }

    // Broadcasts intent-source between app components by posting it to the main thread.
    public void broadcastOnMainThread(final IntentSource intentSource) {
        // Both fields are required because the posted Runnable uses broadcastManager after this
        // method has returned.
        if (mainHandler == null || broadcastManager == null) {
            Logger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (intentSource == null) {
            Logger.d("invalid argument");
            return;
        }
        // The intent is built inside the Runnable, so getIntent() runs on the main thread and not
        // on the caller's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                broadcastManager.sendBroadcast(intentSource.getIntent());
            }
        });
    }

    // Initialization of EventCenter. Must be called before any other usage of EventCenter.
    public void initialize(Context context) {
        // Both fields are set here; calling again replaces them with ones built from the new
        // context.
        mainHandler = new Handler(context.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    // Subscribes supplied receiver for supplied event (see sub-classes of OMEvent).
    public void subscribe(Class<? extends OMEvent> type, BroadcastReceiver receiver) {
        if (broadcastManager == null) {
            Logger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (type == null || receiver == null) {
            Logger.d("invalid argument");
            return;
        }
        // The filter action is the event's fully qualified class name, so broadcast intents must
        // carry that same name as their action.
        IntentFilter intentFilter = new IntentFilter(type.getName());
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    // Unsubscribe receiver from all subscriptions.
    public void unsubscribe(BroadcastReceiver receiver) {
        if (broadcastManager == null) {
            Logger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (receiver == null) {
            Logger.d("invalid argument");
            return;
        }
        // This removes the receiver from every filter it was registered with, not only one event
        // type.
        broadcastManager.unregisterReceiver(receiver);
    }
}
