package com.sollevel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;
import com.sollevel.data.IpassNwListStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisionManagerTest {

    @Test
    public void activatesByFinderAndPinThenTakesTheDailyUpdate() throws Exception {
        ProvisioningServer server = new ProvisioningServer();
        try {
            server.putProfile("P200", "C7", "1234", 1);
            final Context context = RuntimeEnvironment.getApplication();
            // the installed setting that points the client's servers at the stand-in
            DataTestSupport.useServerConfig(context, server, "P200");
            final ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);

            ProvisionManager manager = ProvisionManager.getInstance(context);
            assertEquals(ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS,
                    manager.doProvision("P200", "1234", null, false, null, false, ActivationMode.NONE));
            // doProvision returns IN_PROGRESS at once, so the test waits until the activated state
            // is 2 and profile version "1" is installed before checking anything.
            assertTrue(ConnTestSupport.await(() -> prefs.getAppActivatedState() == 2
                    && "1".equals(Config.getInstance(context).getProfileVersion())));
            assertEquals("P200", Config.getInstance(context).getProfileID());
            // the finder asked for the pin, the login gave the session that the download needed
            assertTrue(server.getRequests().toString().contains("POST /activationlogin"));
            // the directory's network is known now
            assertEquals(ProvisioningServer.DIRECTORY_ID, IpassNwListStore.getInstance(context)
                    .getNetworkRecord(ProvisioningServer.DIRECTORY_SSID, "Open").get(0).getDirectoryId());

            // a day later the periodic tick finds version 2 on the server and swaps it in
            server.putProfile("P200", "C7", "1234", 2);
            // Backdating the last update by 25 hours puts it more than a day old, so the next
            // periodic tick treats the profile as due for an update.
            prefs.setLastUpdate(System.currentTimeMillis() - Duration.ofHours(25).toMillis());
            // Idling the main looper for five minutes of clock time lets the scheduled tick fire
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            assertTrue(ConnTestSupport.await(() -> "2".equals(Config.getInstance(context).getProfileVersion())));
            // The update request names the installed profile and version as "P200.V1".
            assertTrue(server.getRequests().toString().contains("profileid=P200.V1"));
            // the swap ran past the start's provision callback to its last steps
            assertTrue(ConnTestSupport.await(() -> prefs.getLastUpdate() > System.currentTimeMillis() - 60000));
        } finally {
            // Stopped in finally so a failed assertion never leaves the server holding its port.
            server.stop();
        }
    }
}
