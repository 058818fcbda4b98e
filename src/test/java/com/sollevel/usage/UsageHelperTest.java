package com.sollevel.usage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.constants.EnumConnectionState;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMShutdownEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

import app.event.EventCenter;

@RunWith(RobolectricTestRunner.class)
public class UsageHelperTest {

    @Test
    public void pollsTrafficOnWifiAndFilesItUnderToday() {
        Context context = RuntimeEnvironment.getApplication();
        // The counters at the moment the connection comes online are the baseline. Only growth
        // after it counts: 1300 - 1000 = 300 sent, 9000 - 5000 = 4000 received.
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(5000);
        UsageHelper usage = UsageHelper.getInstance(context);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.ONLINE, "wifi"));
        shadowOf(Looper.getMainLooper()).idle();

        // the helper's own one-minute poll picks up what went over Wi-Fi since it came online
        ShadowTrafficStats.setTotalTxBytes(1300);
        ShadowTrafficStats.setTotalRxBytes(9000);
        // One minute of looper time lets the helper's poll run once over the new counter values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Usage is read only after the shutdown event has been handled.
        EventCenter.getInstance().broadcast(new OMShutdownEvent());
        shadowOf(Looper.getMainLooper()).idle();

        String today = UsageClock.getCurrentDateString();
        ByNetworkType wifi = usage.getNetworkUsage(today, today, "WiFi");
        assertEquals(300, wifi.getBytesTx());
        assertEquals(4000, wifi.getBytesRx());
        // The connection was reported as "wifi", so the "MDS" bucket stays at zero.
        assertEquals(0, usage.getNetworkUsage(today, today, "MDS").getTotalBytes());
    }
}
