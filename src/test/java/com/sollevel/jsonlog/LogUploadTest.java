/*
 * Checks that an activation failure forces a log collection which ends in one zipped upload and
 * one ticket. The test points the LogServiceServer entry of provisioning at the log server, writes
 * the P400 profile files and loads the config. It then broadcasts the force-collect event with a
 * callback that stores the status it is given, waits for that status, and reads back the ticket
 * and the upload the server received. Both servers are stopped in finally, so they stop even when
 * an assertion fails.
 */
package com.sollevel.jsonlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.fendatro.smartconnect.logs.LogUploadCallback;
import com.fendatro.smartconnect.upload.UploadResult;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;
import com.sollevel.database.LogDatabase;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.event.EventCenter;
import standin.LogUploadServer;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void forcedActivationLogIsZippedTicketedUploadedAndReported() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        final LogUploadServer logService = new LogUploadServer();
        try {
            provisioning.setServer("LogServiceServer", logService.baseUrl() + "/");
            provisioning.putProfile("P400", "C7", null, 1);
            Context context = RuntimeEnvironment.getApplication();
            DataTestSupport.writeProfileFiles(context, provisioning.profileFiles("P400"));
            Config.getInstance(context).loadConfig(true, false);
            // Gives the data directory 100000 blocks, 50000 of them free and available, so any
            // free-space query made while the logs are gathered sees room to write.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
            Logger.i("LogUploadTest", "activation attempt");

            // A one-element array is used because the anonymous callback can only capture
            // effectively final locals. It stays 0 until the callback runs, and that change is
            // what the wait below polls for.
            final int[] status = {0};
            LogUploadCallback callback = new LogUploadCallback() {
                @Override
                public void onUploadStatus(int uploadStatus, UploadResult result) {
                    status[0] = uploadStatus;
                }
            };
            EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(callback, "activation", "INVALID_PIN"));

            assertTrue(ConnTestSupport.await(() -> status[0] != 0));
            assertEquals(3, status[0]);
            assertEquals(1, logService.getUploads().size());
            String ticket = logService.getTickets().values().iterator().next();
            // Passing the ticket as the message prints the whole ticket body when either substring
            // is missing.
            assertTrue(ticket, ticket.contains("\"flow\":\"activation\"") && ticket.contains("\"profileId\":\"P400\""));
            byte[] zip = logService.getUploads().values().iterator().next();
            // A zip archive starts with the bytes 'P' and 'K', so these two checks show that the
            // upload body is a zip and not raw log text.
            assertEquals('P', zip[0]);
            assertEquals('K', zip[1]);
            // an uploaded log leaves the pending list
            assertTrue(ConnTestSupport.await(() -> LogDatabase.getInstance(context).getAllActivationData().isEmpty()));
        } finally {
            logService.stop();
            provisioning.stop();
        }
    }
}
