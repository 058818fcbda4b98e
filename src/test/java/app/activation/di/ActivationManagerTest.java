package app.activation.di;

import static com.fendatro.smartconnect.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;
import com.sollevel.data.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.resources.StringRes;
import standin.ProvisioningServer;
import standin.SdkActivationServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {

    @Test
    public void activatesWithTheAccountsCredentialsAndRefusesAWrongPassword() throws Exception {
        final Context context = SolleVel.getApplicationContext();
        ProvisioningServer provisioning = new ProvisioningServer();
        SdkActivationServer server = new SdkActivationServer("corp.example",
                context.getString(StringRes.aca_key_value), provisioning, "P300");
        try {
            provisioning.putProfile("P300", "C3", null, 1);
            provisioning.setServer("ActivationServer", server.baseUrl() + "/");
            server.addUser("jo@corp.example", "s3cret");
            // the installed setting that points the client's servers at the stand-ins
            DataTestSupport.writeProfileFiles(context, Collections.singletonMap("Custom/ServerConfig.xml",
                    provisioning.profileFiles("P300").get("Custom/ServerConfig.xml")));
            Config.getInstance(context).loadConfig(true, false);
            final List<Intent> results = new CopyOnWriteArrayList<Intent>();
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (intent.getIntExtra("result", 0) != 2) {
                        results.add(intent);
                    }
                }
            }, new IntentFilter("Activation.result"));
            ActivationManager manager = new ActivationManager(context);

            manager.activate("jo@corp.example", "wrong");
            assertTrue(await(() -> results.size() == 1));
            assertEquals(-1, results.get(0).getIntExtra("result", 0));
            assertEquals("INVALID_CREDENTIALS", results.get(0).getStringExtra("error_msg"));
            assertEquals(0, server.getActivations());

            manager.activate("jo@corp.example", "s3cret");
            assertTrue(await(() -> results.size() == 2));
            assertEquals(1, results.get(1).getIntExtra("result", 0));
            assertTrue(SolleVel.isActivated());
            assertEquals(2, ApplicationPrefs.getInstance(context).getAppActivatedState());
            assertEquals("P300", Config.getInstance(context).getProfileID());
            assertEquals("jo", UserPreferences.getInstance(context).getUserName());
            assertEquals("corp.example", UserPreferences.getInstance(context).getDomain());
        } finally {
            server.stop();
            provisioning.stop();
        }
    }
}
