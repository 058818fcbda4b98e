/*
 * Handles the cache maintenance broadcast by running the handler's performCacheMaintenance on a
 * new thread. This keeps the database work off onReceive, which runs on the main thread for a
 * context-registered receiver.
 */
package com.sollevel.themis.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.themis.ThemisHandler;
import com.sollevel.util.Logger;

public class CacheMaintenanceReceiver extends BroadcastReceiver
{
    private ThemisHandler controller;

    public CacheMaintenanceReceiver(ThemisHandler controller)
    {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.i("OM.Themis.Db.CacheMaintenance", new Object[]{"Initiating cache maintenance..."});
                    controller.performCacheMaintenance();
                }
            }).start();
    }
}
