package com.sollevel.conn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;

/** Shared steps of the connection part's tests. */
public final class ConnTestSupport {

    private ConnTestSupport() {
    }

    /** Points the profile's internet check at url, expecting marker in the page. */
    public static void useAmIOnUrl(Context context, String url, String marker) throws Exception {
        Config config = Config.getInstance(context);
        File engine = new File(Config.getProfilePath(), "Engine.xml");
        engine.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(engine)) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Engine><Connectivity><AmIOn><UrlList>"
                    + "<UrlEntry Url=\"" + url + "\" ResponseSubstring=\"" + marker + "\" UserAgent=\"conn-test\"/>"
                    + "</UrlList></AmIOn></Connectivity></Engine>\n").getBytes(StandardCharsets.UTF_8));
        }
        config.loadConfig(true, false);
    }

    /**
     * The engine as the app's start leaves it (SolleVel.initialize, a no-op once the app has run
     * it), after the provisioning-complete event that brings up Wi-Fi management.
     */
    public static ConnectionManagerSM startEngine(Context context) throws Exception {
        SolleVel.initialize("conn-test", context);
        final ConnectionManagerSM cm = ConnectionManagerSM.getInstance(context);
        if (!cm.isInitialized()) {
            ProvisionManager.getInstance(context).sendProvisionIntent(
                    ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                    ProvisionManager.ProvisionResult.SUCCESS, true);
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return cm.isInitialized();
                }
            });
        }
        return cm;
    }

    /** Every OMConnectionEvent status broadcast from now on, in order. */
    public static List<EnumConnectionStatus> recordStatuses() {
        final List<EnumConnectionStatus> statuses = new CopyOnWriteArrayList<EnumConnectionStatus>();
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new OMEventReceiver<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                statuses.add(event.getStatus());
            }
        });
        return statuses;
    }

    /** Runs the main looper until the condition holds; false after 20 seconds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
