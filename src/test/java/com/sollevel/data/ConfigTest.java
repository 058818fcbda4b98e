package com.sollevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.update.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void loadsTheProvisionedProfileServersAndPreferenceProfiles() throws Exception {
        ProvisioningServer server = new ProvisioningServer();
        try {
            // Profile P100 at version 3; this version is where the .V3 suffixes in the update URL
            // come from.
            server.putProfile("P100", "C7", null, 3);
            Context context = RuntimeEnvironment.getApplication();
            DataTestSupport.writeProfileFiles(context, server.profileFiles("P100"));

            Config config = Config.getInstance(context);
            config.loadConfig(true, false);

            assertTrue(config.isValid());
            assertTrue(config.isValidPlatform());
            assertEquals("P100", config.getProfileID());
            assertEquals("C7", config.getCompanyID());
            // Custom/ServerConfig.xml overrides the bundled servers of res/raw/serverconfig
            assertEquals(server.baseUrl() + "/profilefinder", config.getProfileFinderURL());
            // Only the prefix is checked, so further parameters after phonebookid are allowed.
            assertTrue(config.getUpdateUrl("00001", null).startsWith(server.baseUrl()
                    + "/update?id=00001&profileid=P100.V3&test=false&phonebookid="
                    + ProvisioningServer.DIRECTORY_ID + ".V3"));

            // Loads the preference profiles from the written profile files; the active one must be
            // "balanced".
            ProvisionManager.getInstance(context).loadSMCManagerData();
            assertEquals("balanced",
                    ProvisionManager.getInstance(context).getSMCPreferenceProfileManager().getActive().getID());
        } finally {
            server.stop();
        }
    }
}
