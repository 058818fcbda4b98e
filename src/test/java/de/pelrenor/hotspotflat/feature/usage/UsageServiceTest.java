package de.pelrenor.hotspotflat.feature.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.model.DataUsage2;
import de.pelrenor.hotspotflat.receivers.AlarmBroadcastReceiver;
import de.pelrenor.hotspotflat.receivers.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Date;
import java.util.List;

/**
 * Usage tracking: the boot receiver starts the service and the reset alarm, the service stores
 * the bytes used between samples and alerts at the limit, the alarm re-arms the alert and itself,
 * and a destroyed service is started again.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageServiceTest {
    /**
     * This is an int. The largest product used here, 40 * MB, still fits.
     */
    private static final int MB = 1024 * 1024;

    @Test
    public void bootSamplingAlertAndRestart() {
        Application app = RuntimeEnvironment.getApplication();
        IPassApplication.getDataManager().clear();
        SharedSettings settings = IPassApplication.getSharedPref();
        settings.setLoggedIn(true);
        settings.setShowUsageAlert(true);
        settings.setUsageLimit(5L * MB);

        // The boot receiver starts the usage service and schedules the reset alarm.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UsageService.class.getName(), started.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // filterEquals compares action, data, type, class, package and categories, but not extras.
        // So this finds the alarm aimed at AlarmBroadcastReceiver.
        var reset = shadowOf(alarms).getScheduledAlarms().stream().filter(a -> new Intent(app, AlarmBroadcastReceiver.class).filterEquals(shadowOf(a.operation).getSavedIntent())).findFirst().get();

        ShadowTrafficStats.setMobileRxBytes(10 * MB);
        ShadowTrafficStats.setTotalRxBytes(30 * MB);
        // The start reads the counters as the baseline: 10 MB mobile and 30 MB total.
        ServiceController<UsageService> service = Robolectric.buildService(UsageService.class, started).create().startCommand(0, 1);
        ShadowTrafficStats.setMobileRxBytes(16 * MB);
        ShadowTrafficStats.setTotalRxBytes(40 * MB);
        // Mobile 16 - 10 = 6 MB. Wi-Fi is the total change minus mobile: (40 - 30) - 6 = 4 MB.
        service.get().sample();

        List<DataUsage2> usage = IPassApplication.getDataManager().getPeriodUsage(new Date(0), new Date());
        assertEquals(1, usage.size());
        assertEquals(6 * MB, usage.get(0).getMobileUsage());
        assertEquals(4 * MB, usage.get(0).getWifiUsage());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both 6 MB mobile and 10 MB total exceed the 5 MB limit, so one alert is posted.
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(settings.wasAlertShown());

        // The alarm clears the alert flag and schedules the same PendingIntent again.
        shadowOf(alarms).fireAlarm(reset);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(settings.wasAlertShown());
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation.equals(reset.operation)));

        // Destroying the service starts it again once the main looper idles.
        service.destroy();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(UsageService.class.getName(), restarted.getComponent().getClassName());
    }
}
