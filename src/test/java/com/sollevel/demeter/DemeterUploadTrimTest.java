package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import standin.DataCollectorServer;

/** The upload keeps at most 50 queued records, 25 of them active, dropping the oldest names first. */
@RunWith(RobolectricTestRunner.class)
public class DemeterUploadTrimTest
{
    @Test
    public void oldestRecordsAboveTheLimitsAreDropped() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        DataCollectorServer collector = new DataCollectorServer();
        try
        {
            EngineTestSupport.provision(app, collector.baseUrl(), null, null);
            File queue = new File(app.getDir("Demeter", Context.MODE_PRIVATE), "Queued/Records");
            queue.mkdirs();
            // Thirty indices (10 to 39) in two types make 60 files; with "1000" before a two-digit
            // index every name has the same length, so name order is index order.
            for (int i = 10; i < 40; i++)
                for (String type : new String[] { "active", "inactive" })
                    try (FileWriter out = new FileWriter(new File(queue, "demeter_" + type + "_1000" + i + ".xml")))
                    {
                        out.write("<diag>" + type + i + "</diag>");
                    }

            // Sixty queued against a limit of 50, 25 of them active, means 10 must go.
            new DemeterUploader(app).uploadRecords("Demeter", "Queued/Records");

            List<String> uploads = collector.getUploads("/sqm/connectionquality");
            // Each type keeps indices 15 to 39, 25 records apiece.
            assertEquals(50, uploads.size());
            String all = String.join(" ", uploads);
            // Index 14 is the newest dropped record of each type and 15 the oldest kept.
            assertFalse(all.contains("<diag>active14</diag>") || all.contains("<diag>inactive14</diag>"));
            assertTrue(all.contains("<diag>active15</diag>") && all.contains("<diag>inactive15</diag>"));
            // The dropped records leave the queue too, not only the uploaded ones.
            assertEquals(0, queue.list().length);
        }
        finally
        {
            collector.stop();
        }
    }
}
