package zzscratch;

import android.content.Context;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.util.Logger2;
import com.sollevel.util.StorageUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScratchSdkTest {
    @Test
    public void scratch() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t + ": " + e); e.printStackTrace(System.out); });
        Context context = SolleVel.getApplicationContext();
        Logger2.i("Scratch", "marker");
        String dir = StorageUtil.getDefaultExternalFilesDir(context);
        System.out.println("EXT DIR " + dir);
        File logDir = context.getDir("LOG", 0);
        Logger2.flush(); System.out.println("LOG DIR " + logDir + " " + java.util.Arrays.toString(logDir.list()) + " size=" + new File(logDir, "smartlog1.json").length() + " level=" + Logger2.getLogLevel());
        SolleVel.extractLogs();
        for (int i = 0; i < 50; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
        File zip = new File(dir, "Logs.zip");
        System.out.println("ZIP " + zip.exists() + " " + zip.length());
        if (zip.exists()) { try (java.util.zip.ZipFile f = new java.util.zip.ZipFile(zip)) { f.stream().forEach(e -> System.out.println("ENTRY " + e.getName() + " " + e.getSize())); } }
    }
}
