package com.sollevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.conn.ConnTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ActivationServicesServer;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {

    @Test
    public void keepsThePasswordEncryptedAndFetchesTheDialerId() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        ActivationServicesServer services = new ActivationServicesServer("standin.example");
        try {
            // Points the profile's activation server at the local server, so the dialer id request
            // goes there.
            provisioning.setServer("ActivationServer", services.baseUrl() + "/");
            provisioning.putProfile("P300", "C7", null, 1);
            Context context = RuntimeEnvironment.getApplication();
            DataTestSupport.writeProfileFiles(context, provisioning.profileFiles("P300"));
            Config.getInstance(context).loadConfig(true, false);

            UserPreferences user = UserPreferences.getInstance(context);
            user.setPassword("s3cret!");
            assertEquals("s3cret!", user.getPassword());
            // Reads the raw stored value under its preference key, bypassing UserPreferences.
            String stored = context.getSharedPreferences("user_option_pref", Context.MODE_PRIVATE)
                    .getString("counterValue", null);
            assertNotNull(stored);
            // The check leaves off the last character, so a partly readable copy of the password
            // also fails.
            assertFalse(stored.contains("s3cret"));

            // an activated client without a dialer id asks the activation server for one
            final ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
            prefs.setActivatedState(2);
            // This call starts the fetch of the missing id; its return value is not used.
            prefs.getClientID();
            // The fetch is asynchronous; the expected id is the one the activation server hands
            // out.
            assertTrue(ConnTestSupport.await(() -> prefs.getValidClientId() != null));
            assertEquals("D100000", prefs.getClientID());
        } finally {
            services.stop();
            provisioning.stop();
        }
    }
}
