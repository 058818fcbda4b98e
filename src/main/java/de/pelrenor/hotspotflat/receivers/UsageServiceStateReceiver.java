/*
 * Restarts the usage service whenever this receiver gets any broadcast; the incoming intent's
 * action and extras are ignored, and the log line marks each restart.
 */
package de.pelrenor.hotspotflat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.pelrenor.hotspotflat.feature.usage.UsageService;

public class UsageServiceStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(UsageServiceStateReceiver.class.getName(), "Usage service destroyed, restart");
        Intent broadcast = new Intent(context, UsageService.class);
        // If the service is already running, Android does not create a second instance; it only
        // delivers another start command to the running one.
        context.startService(broadcast);
    }
}
