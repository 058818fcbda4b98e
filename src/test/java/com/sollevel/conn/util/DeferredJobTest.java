/*
 * Drives the connection engine through a Wi-Fi join while the device is dozing. The internet check
 * is blocked and a job is left pending. Once the device wakes, the job's onStartJob runs and the
 * engine retries the check against a local AmIOnServer until it reports connected. The server's
 * check counter proves that no request went out while idle and that one did after.
 */
package com.sollevel.conn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PowerManager;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.AmIOnServer;

@RunWith(RobolectricTestRunner.class)
public class DeferredJobTest {

    @Test
    public void dozingDefersTheInternetCheckToTheJobWhichRetries() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The server answers with the given marker, and the same string is handed to useAmIOnUrl
        // as the expected reply.
        AmIOnServer server = new AmIOnServer("hotspot-online");
        server.start();
        try {
            ConnTestSupport.useAmIOnUrl(context, server.checkUrl(), "hotspot-online");
            final ConnectionManagerSM cm = ConnTestSupport.startEngine(context);
            final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Idle mode is set before the connection starts, so the internet check is reached
            // while dozing.
            shadowOf(power).setIsDeviceIdleMode(true);

            assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN,
                    new WiFiNetwork("TrainWifi", "02:00:00:00:03:03", "[ESS]", -60, 2462, "Open")));
            ConnTestSupport.osJoins(context, "TrainWifi");
            ConnTestSupport.grantWifiTransport(context);
            assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.NETWORK_REQUEST_BLOCKED)));
            // No request reached the server while the network request was blocked.
            assertEquals(0, server.checks());
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The pending job is looked up by the id the engine schedules it under, and it must
            // target DeferredJobService.
            JobInfo job = scheduler.getPendingJob(9107);
            assertEquals(DeferredJobService.class.getName(), job.getService().getClassName());

            // the device wakes and the scheduler runs the job: the engine retries the check
            shadowOf(power).setIsDeviceIdleMode(false);
            // The job is run directly with null parameters. Returning false means onStartJob
            // leaves no work running in the background.
            assertFalse(Robolectric.buildService(DeferredJobService.class).create().get().onStartJob(null));
            assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.CONNECTED)));
            // The engine passes through RE_LOGIN on its way to CONNECTED.
            assertTrue(statuses.contains(EnumConnectionStatus.RE_LOGIN));
            assertTrue(server.checks() > 0);
        } finally {
            server.stop();
        }
    }
}
