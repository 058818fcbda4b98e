/*
 * Wraps Context receiver registration and keeps a static map that records which receiver objects
 * are currently registered, so callers can skip a second registration. An entry is added only
 * after Context.registerReceiver returns and is removed after Context.unregisterReceiver returns.
 * The map is keyed by the receiver object, and its entries are shared by every caller in the
 * process.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sollevel.util.Logger;

import java.util.HashMap;

class IntentHelper
{
    private static String TAG = "OM.IntentHelper";
    /**
     * A key is present only between a register call and the matching unregister call, and its
     * value is always true.
     */
    private static HashMap<OSEventReceiver, Boolean> registeredReceivers = new HashMap<OSEventReceiver, Boolean>();

    static void unregisterReceiver(Context context, OSEventReceiver receiver)
    {
        if (context != null && registeredReceivers != null)
        {
            // The system call comes first, so if it throws, for example IllegalArgumentException
            // for a receiver it does not know, the map entry stays and the exception goes to the
            // caller.
            context.unregisterReceiver(receiver);
            if (registeredReceivers.containsKey(receiver))
                registeredReceivers.remove(receiver);
        }
    }
    
    static void registerReceiver(Context context, OSEventReceiver receiver, IntentFilter filter)
    {
        // A null receiver or filter is logged and ignored, and the map is left unchanged.
        if (receiver == null || filter == null)
        {
            Logger.e(TAG, "invalid parameter");
            return;
        }
        // For a sticky broadcast, registerReceiver returns the current sticky intent and delivers
        // it to the receiver; otherwise it returns null. The returned value is used only for the
        // log below.
        Intent intent = context.registerReceiver(receiver, filter);
        registeredReceivers.put(receiver, true);
        // Dump the log, if the action corresponds to a sticky broadcast. Otherwise,
        // ignore it.
        if (intent != null && intent.getAction() != null)
            Logger.d(TAG, intent.getAction() + " is sticky");
    }

    static void registerReceiverWithHandler(Context context, OSEventReceiver receiver, IntentFilter filter, Handler handler)
    {
        if (receiver == null || filter == null)
        {
            Logger.e(TAG, "invalid parameter");
            return;
        }
        // Works like registerReceiver, except that onReceive runs on the given handler's thread;
        // the null permission means the broadcaster needs no permission.
        Intent intent = context.registerReceiver(receiver, filter, null, handler);
        registeredReceivers.put(receiver, true);

        // Dump the log, if the action corresponds to a sticky broadcast. Otherwise,
        // ignore it.
        if (intent != null && intent.getAction() != null)
            Logger.d(TAG, intent.getAction() + " is sticky");
    }
    
    /**
     * Checks if the specified receiver is registered
     */
    static boolean isReceiverRegistered(OSEventReceiver receiver)
    {
        // A null receiver counts as not registered.
        if (receiver == null || registeredReceivers == null)
            return false;

        // Because every stored value is true, this returns true exactly for receivers that were
        // registered and not yet unregistered through this class.
        if (registeredReceivers.containsKey(receiver))
            return registeredReceivers.get(receiver);
        else
            return false;
    }
}
