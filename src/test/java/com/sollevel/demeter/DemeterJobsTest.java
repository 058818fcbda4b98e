/*
 * Provisions the engine against a local DataCollectorServer and fakes a registered LTE cell with
 * location permissions. It then checks that initialize schedules job 100. A direct call to
 * HeartbeatRecordReceiver writes one record into Demeter/Queued/Records, whose decoded payload
 * must carry the cell's identity. DemeterUploader sends that record to the collector and empties
 * the queue. After signal strength is added, a second record must still carry the cell.
 */
package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import com.sollevel.conn.ConnTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.DataCollectorServer;

/**
 * Demeter from initialize (as ClientInitializer calls it): the heartbeat job, a heartbeat record
 * with the device's cell, and the upload of the queued records to the data collector.
 */
@RunWith(RobolectricTestRunner.class)
public class DemeterJobsTest
{
    @Test
    public void heartbeatRecordIsQueuedAndUploaded() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        DataCollectorServer collector = new DataCollectorServer();
        try
        {
            // The collector's base URL becomes the upload target, and the two remaining settings
            // are left null.
            EngineTestSupport.provision(app, collector.baseUrl(), null, null);
            // Location permissions are granted before any heartbeat is made, so reading the cell
            // is allowed.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator codes match the cell's MCC 228 and MNC 01.
            shadowOf(telephony).setSimOperator("22801");
            shadowOf(telephony).setNetworkOperator("22801");
            // TAC 301 and EARFCN 1300 are the values the record is later checked for.
            CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                    .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("228").setMnc("01").setCi(4711).setPci(12)
                            .setTac(301).setEarfcn(1300).build()).build();
            shadowOf(telephony).setAllCellInfo(Collections.singletonList(lte));

            DemeterManager.getInstance(app).initialize(false);
            // Only the pending job's service class is checked, under id 100.
            JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(100);
            assertEquals(HeartbeatRecordService.class.getName(), job.getService().getClassName());

            // The receiver is called directly with an empty intent instead of waiting for the job.
            new HeartbeatRecordReceiver().onReceive(app, new Intent());
            final File queue = new File(app.getDir("Demeter", Context.MODE_PRIVATE), "Queued/Records");
            assertTrue(ConnTestSupport.await(new Callable<Boolean>()
            {
                public Boolean call() throws Exception
                {
                    // the record is listed while it is still being written
                    File[] files = queue.listFiles();
                    // Completion is judged by the closing payload tag, since a file that is still
                    // being written already appears in the listing.
                    return files != null && files.length == 1
                            && new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("</payload>");
                }
            }));
            File record = queue.listFiles()[0];
            assertTrue(record.getName().startsWith("demeter_hb_"));
            // decodePayload turns the record's text into JSON, and the heartbeat sits under hb.
            JSONObject heartbeat = EngineTestSupport.decodePayload(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8))
                    .getJSONObject("hb");
            JSONObject cell = heartbeat.getJSONObject("mb").getJSONArray("lte").getJSONObject(0).getJSONObject("it");
            assertEquals(228, cell.getInt("mc"));
            // MNC "01" comes back as the integer 1.
            assertEquals(1, cell.getInt("mn"));
            assertEquals(301, cell.getInt("tac"));
            assertEquals(1300, cell.getInt("fcn"));

            // The directory name and subpath are the same ones the queue was read from above.
            new DemeterUploader(app).uploadRecords("Demeter", "Queued/Records");

            assertEquals(1, collector.getUploads("/sqm/connectionquality").size());
            String upload = collector.getUploads("/sqm/connectionquality").get(0);
            // The upload is wrapped in an sqmList element.
            assertTrue(upload.startsWith("<sqmList>") && upload.endsWith("</sqmList>"));
            // The uploaded heartbeat must equal the queued one field for field.
            assertEquals(heartbeat.toString(), EngineTestSupport.decodePayload(upload).getJSONObject("hb").toString());
            // A successful upload removes the record from the queue.
            assertEquals(0, queue.list().length);

            // once the device reports its signal strength, the next heartbeat still carries the cell
            shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder()
                    .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(new CellSignalStrengthLte())).build());
            new HeartbeatRecordReceiver().onReceive(app, new Intent());
            // The queue was emptied above, so exactly one file here is the new record.
            assertTrue(ConnTestSupport.await(() -> queue.list().length == 1 && new String(Files.readAllBytes(
                    queue.listFiles()[0].toPath()), StandardCharsets.UTF_8).contains("</payload>")));
            heartbeat = EngineTestSupport.decodePayload(new String(Files.readAllBytes(queue.listFiles()[0].toPath()),
                    StandardCharsets.UTF_8)).getJSONObject("hb");
            // TAC 301 is still read from the cell identity once signal strength is present.
            assertEquals(301, heartbeat.getJSONObject("mb").getJSONArray("lte").getJSONObject(0).getJSONObject("it").getInt("tac"));
        }
        finally
        {
            // The collector is stopped even when an assertion fails.
            collector.stop();
        }
    }
}
