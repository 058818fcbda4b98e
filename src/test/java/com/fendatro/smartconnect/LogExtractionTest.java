package com.fendatro.smartconnect;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogExtractionTest {

    @Test
    public void extractLogsZipsTheLogFilesAndADeviceSnapshot() throws Exception {
        Context context = SolleVel.getApplicationContext();
        final File zip = new File(StorageUtil.getDefaultExternalFilesDir(context), "Logs.zip");
        // A zip left from an earlier run would pass the check at once, so it is removed first.
        zip.delete();

        SolleVel.extractLogs();

        // Extraction finishes in the background, so this polls until both expected entries can be
        // listed.
        assertTrue(await(() -> entries(zip).size() >= 2));
        String names = entries(zip).toString();
        assertTrue(names, names.contains("app_LOG/smartlog1.json"));
        assertTrue(names, names.contains("app_LOG/deviceSnapshotLog.json"));
    }

    /** The entry names of the zip, none while it is missing or still being written. */
    private static List<String> entries(File zip) {
        List<String> names = new ArrayList<String>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        } catch (java.io.IOException e) {
            // Opening fails while the file is missing or half written. Reading that as empty keeps
            // the await polling.
            return Collections.emptyList();
        }
        return names;
    }
}
