package com.fendatro.smartconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;

import java.util.concurrent.Callable;

/** Shared steps of the sdk part's tests. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Runs the main looper until the condition holds; false after 30 seconds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The engine of an activated app: the startup provision event brings up connection
     * management. Returns the app's context.
     */
    public static Context startActivated() throws Exception {
        final Context context = SolleVel.getApplicationContext();
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        SolleVel.notifyProvisionComplete(true);
        if (!await(() -> ConnectionManagerSM.getInstance(context).isInitialized())) {
            throw new AssertionError("connection management did not start");
        }
        return context;
    }
}
