package de.pelrenor.hotspotflat.feature.usage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.mazuma.wifi.R;

import app.wifi.util.ConnectionCodes;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.f.UsageRepository;
import de.pelrenor.hotspotflat.helpers.NetworkInfoUtils;
import de.pelrenor.hotspotflat.receivers.UsageServiceStateReceiver;

/**
 * Tracks data usage while the user is logged in: every minute it stores the mobile and Wi-Fi bytes
 * used since the last sample, records the Wi-Fi network in use as a recent connection, and alerts
 * once per billing period when mobile usage reaches the limit. When destroyed it asks
 * UsageServiceStateReceiver to start it again.
 */
public class UsageService extends Service {
    /**
     * 60 * 1000 = 60,000 ms, one sample a minute.
     */
    static final long SAMPLE_INTERVAL_MS = 60 * 1000;
    private static final String ALERT_CHANNEL = "usage_alert";

    /**
     * Samples run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            sample();
            // Reposts itself, so the next sample comes a minute after this one ends.
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    };
    private String lastWifiName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start calls would otherwise run several sample chains at once.
        handler.removeCallbacks(sampler);
        handler.post(sampler);
        // Sticky: after being killed the system recreates the service, possibly with a null
        // intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sampler);
        super.onDestroy();
        // Asks for a restart only while logged in; after logout the service stays stopped.
        if (IPassApplication.getSharedPref().isLoggedIn()) {
            sendBroadcast(new Intent(this, UsageServiceStateReceiver.class));
        }
    }

    void sample() {
        SharedSettings settings = IPassApplication.getSharedPref();
        UsageRepository repository = IPassApplication.getDataManager();

        // TrafficStats returns -1 (UNSUPPORTED) when a counter is unavailable. max(0, …) turns
        // that into 0.
        long mobile = Math.max(0, TrafficStats.getMobileRxBytes()) + Math.max(0, TrafficStats.getMobileTxBytes());
        long total = Math.max(0, TrafficStats.getTotalRxBytes()) + Math.max(0, TrafficStats.getTotalTxBytes());
        // Wi-Fi is everything that is not mobile, clamped at 0.
        long wifi = Math.max(0, total - mobile);

        long lastMobile = settings.getDeviceCurrentMobileUsage();
        long lastWifi = settings.getDeviceCurrentWifiUsage();
        // -1 means no earlier sample; counters that went down were reset by a reboot.
        if (lastMobile >= 0 && lastWifi >= 0) {
            // A counter lower than last time counts from zero: last 5,000, now 1,200 gives 1,200,
            // not -3,800.
            long mobileDelta = mobile >= lastMobile ? mobile - lastMobile : mobile;
            long wifiDelta = wifi >= lastWifi ? wifi - lastWifi : wifi;
            // Minutes with no traffic write no row.
            if (mobileDelta > 0 || wifiDelta > 0) {
                repository.saveDataUsage(System.currentTimeMillis(), mobileDelta, wifiDelta).close();
            }
        }
        // The baseline is stored even on the first sample, so the next one yields a delta.
        settings.setCurrentMobileUsage(mobile);
        settings.setCurrentWifiUsage(wifi);

        if (NetworkInfoUtils.isWifi(this)) {
            String name = NetworkInfoUtils.getConnectedWifiName(this);
            // A network is recorded when it changes, not every minute. A null name is skipped but
            // still clears lastWifiName.
            if (name != null && !name.equals(lastWifiName)) {
                repository.saveRecentConnection(System.currentTimeMillis(), name, ConnectionCodes.isIPass(name));
            }
            lastWifiName = name;
        } else {
            // Leaving Wi-Fi clears the name, so rejoining the same network is recorded again.
            lastWifiName = null;
        }

        checkUsageAlert(settings, repository);
    }

    private void checkUsageAlert(SharedSettings settings, UsageRepository repository) {
        // Shown at most once until the shown flag is cleared.
        if (!settings.isShowUsageAlert() || settings.wasAlertShown()) return;
        long used = repository.getMonthlyMobileUsage(settings.getResetDayOfMonth(), null);
        if (used < settings.getUsageLimit()) return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O. Creating an existing channel again changes
            // nothing.
            manager.createNotificationChannel(new NotificationChannel(ALERT_CHANNEL,
                    getString(R.string.usage), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Fixed id 1: a repeated alert replaces the earlier one instead of stacking.
        manager.notify(1, new NotificationCompat.Builder(this, ALERT_CHANNEL)
                .setSmallIcon(R.drawable.ic_usage_alert)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.usage_alert_text))
                .build());
        settings.setAlertShown(true);
    }
}
