package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;
import com.sollevel.data.UserPreferences;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ActivationServicesServer;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class AcaMigrationTest {

    @Test
    public void movesManualCredentialsToAcaAndFollowsTheRegistrationCheck() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        ActivationServicesServer services = new ActivationServicesServer("standin.example");
        try {
            provisioning.setServer("ActivationServer", services.baseUrl() + "/");
            provisioning.putProfile("P500", "C7", null, 1);
            provisioning.enableAca("P500");
            services.addAccount("alice@standin.example", "wonder");
            final Context context = RuntimeEnvironment.getApplication();
            DataTestSupport.writeProfileFiles(context, provisioning.profileFiles("P500"));
            // The config is loaded from the profile files just written, so the ACA setting enabled
            // on the profile is in place before the migration manager starts.
            Config.getInstance(context).loadConfig(true, false);
            ApplicationPrefs.getInstance(context).setActivatedState(2);
            final UserPreferences user = UserPreferences.getInstance(context);
            user.setCredentials("", "alice", "standin.example", true);
            user.setPassword("wonder");

            // The manager is created before the provision-completed intent is sent, so it exists
            // to receive it.
            AcaMigrationManager.getInstance(context);
            ProvisionManager.getInstance(context).sendProvisionIntent(
                    ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED, ProvisionManager.ProvisionResult.SUCCESS);

            // The migration runs asynchronously, so the test polls until the credential type
            // changes instead of checking it once.
            assertTrue(ConnTestSupport.await(() -> user.getCredType() == EnumCredentialType.ACA_MIGRATED));
            // Migration replaces the user name with an ACA one but keeps the domain.
            assertNotEquals("alice", user.getUserName());
            assertEquals("standin.example", user.getDomain());
            String guid = DeviceInfo.getSecuredDeviceId(context);
            assertEquals("REGISTERED", services.getDeviceState(guid));

            // a device that the server lost stays while its ACA credentials (dynamic password) authenticate
            services.setDeviceState(guid, null);
            // The status is reset to 0 first, so the wait below can only pass once the check
            // itself sets it to 1, not on a value left over from the migration.
            ApplicationPrefs.getInstance(context).setDeviceStatus(0);
            AcaRegistrationManager.getInstance(context).doRegistrationCheck();
            assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(context).getDeviceStatus() == 1));

            // the registration check follows the server: a suspended device suspends the SDK
            services.setDeviceState(guid, "SUSPENDED");
            AcaRegistrationManager.getInstance(context).doRegistrationCheck();
            // State 3 is what the check sets once the server reports the device as suspended.
            assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 3));
        } finally {
            services.stop();
            provisioning.stop();
        }
    }
}
