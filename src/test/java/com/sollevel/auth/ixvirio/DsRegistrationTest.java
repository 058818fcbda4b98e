package com.sollevel.auth.ixvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cytaren.ds.OMDSHotspot;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.DsRegistrationServer;
import standin.ProvisioningServer;

/**
 * DS logs in through the maker's native hotspot library (ixvirio-jni), whose stand-in refuses the
 * licence: the Java side registers the device with the activation server, and the login stops at
 * that refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class DsRegistrationTest {

    @Test
    public void registersTheDeviceAndStopsAtTheRefusedLicence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProvisioningServer provisioning = new ProvisioningServer();
        // The activation server is given the key value from the app's string resources.
        DsRegistrationServer activation = new DsRegistrationServer(context.getString(com.mazuma.wifi.R.string.aca_key_value));
        activation.start();
        try {
            provisioning.setServer("ActivationServer", activation.baseUrl() + "/");
            provisioning.putProfile("P300", "C7", null, 1);
            DataTestSupport.writeProfileFiles(context, provisioning.profileFiles("P300"));
            // Reloaded after the profile files are written, so the config holds the activation
            // server URL.
            Config.getInstance(context).loadConfig(true, false);

            // registerDSUsingAs returns 1 for both calls below, so success shows only through the
            // callback, and results is what gets checked.
            final List<Boolean> results = new ArrayList<Boolean>();
            DSRegistrationHelper helper = new DSRegistrationHelper();
            helper.registerCallback(new DSRegistrationHelper.DSRegistrationListener() {
                @Override
                public void onDSRegistrationCallback(boolean success) {
                    results.add(success);
                }
            });
            assertEquals(1, helper.registerDSUsingAs(context, new DSRegData("lic", "dev-1", "", "k3y", "en_US",
                    "Pixel", "DE", "hank@standin", "pw", "s1g")));
            // The same data with an empty key still returns 1, but the callback reports false.
            assertEquals(1, helper.registerDSUsingAs(context, new DSRegData("lic", "dev-2", "", "", "en_US",
                    "Pixel", "DE", "hank@standin", "pw", "s1g")));
            assertEquals(2, results.size());
            assertTrue(results.get(0));
            assertFalse(results.get(1));
            // Only dev-1's registration is read back, with the country code and key it sent.
            JSONObject stored = activation.registration("dev-1");
            assertEquals("DE", stored.getString("dsRegCountryCode"));
            assertEquals("k3y", stored.getString("dsRegKey"));

            // the DS library's stand-in refuses the licence: no hotspot, and no Error
            AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.DS, context);
            // The static mDSHotspot stays null when the licence is refused.
            assertNull(OMDSHotspot.mDSHotspot);
        } finally {
            // Both servers stop even when an assertion fails.
            activation.stop();
            provisioning.stop();
        }
    }
}
