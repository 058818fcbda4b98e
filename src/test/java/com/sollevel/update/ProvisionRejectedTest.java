package com.sollevel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.DataTestSupport;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.event.EventCenter;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisionRejectedTest {

    @Test
    public void wrongPinIsRefusedAndNothingIsActivated() throws Exception {
        ProvisioningServer server = new ProvisioningServer();
        try {
            server.putProfile("P200", "C7", "1234", 1);
            Context context = RuntimeEnvironment.getApplication();
            DataTestSupport.useServerConfig(context, server, "P200");
            final List<ProvisionManager.ProvisionResult> results = new ArrayList<>();
            // Subscribed before doProvision so that a result event sent early cannot be missed.
            EventCenter.getInstance().subscribe(OMProvisionEvent.class, new OMEventReceiver<OMProvisionEvent>() {
                @Override
                public void onEvent(OMProvisionEvent event) {
                    results.add(event.getResult());
                }
            });

            // the finder sends a profile that needs a pin to the pin login, which refuses a wrong pin
            ProvisionManager.getInstance(context).doProvision("P200", "9999", null, false, null, false, ActivationMode.NONE);

            // Only the first result event is checked, so any later event cannot hide the refusal.
            assertTrue(ConnTestSupport.await(() -> !results.isEmpty()));
            assertEquals(ProvisionManager.ProvisionResult.INVALID_PIN, results.get(0));
            // State 0 and no Profile.xml in the private "Profile" directory show that a refused
            // pin writes neither the activation nor the profile.
            assertEquals(0, ApplicationPrefs.getInstance(context).getAppActivatedState());
            assertFalse(new File(context.getDir("Profile", Context.MODE_PRIVATE), "Profile.xml").exists());
        } finally {
            server.stop();
        }
    }
}
