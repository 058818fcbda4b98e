package com.fendatro.smartconnect;

import static com.sollevel.conn.ConnTestSupport.await;

import android.content.Context;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;

/** Shared steps of the sdk part's tests. */
public final class SdkTestSupport {

    private SdkTestSupport() {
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
