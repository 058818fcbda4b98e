/*
 * On each broadcast it receives, it restarts background work from the stored settings: the usage
 * service is started only for a logged-in user, and the reset alarm is configured only when the
 * usage alert is enabled.
 */
package de.pelrenor.hotspotflat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.feature.usage.UsageService;
import de.pelrenor.hotspotflat.helpers.UsageHelper;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedSettings pref = IPassApplication.getSharedPref();

        if (pref.isLoggedIn()) {
            Intent usageService = new Intent(context, UsageService.class);
            context.startService(usageService);
        }

        // This check does not depend on the login check above, so either action, both or neither
        // can run.
        if (pref.isShowUsageAlert()) {
            UsageHelper.configureResetAlarm(context, pref.getResetDayOfMonth());
        }
    }
}
