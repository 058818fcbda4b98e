package com.fendatro.smartconnect;

import static org.junit.Assert.assertTrue;
import static com.sollevel.conn.ConnTestSupport.await;

import android.content.Context;

import com.fendatro.smartconnect.network.ConnectionController;
import com.fendatro.smartconnect.network.NetworkConnectionManager;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;

@RunWith(RobolectricTestRunner.class)
public class SolleVelTest {

    @Test
    public void appStartBringsUpTheEngineWhoseEventsReachTheListeners() throws Exception {
        // IPassApplication has started the SDK
        NetworkConnectionManager manager = SolleVel.getConnectionManager();
        // Listeners are registered through ConnectionController, so the manager must be that
        // implementation.
        assertTrue(manager instanceof ConnectionController);
        final List<Integer> radioStates = new CopyOnWriteArrayList<Integer>();
        manager.registerWifiStateListener(new ConnectionController.WifiStateListener() {
            @Override
            public void onWiFiRadioStateChanged(int state) {
                radioStates.add(state);
            }
        });
        // The broadcast state value 3 must reach the listener unchanged through the event center.
        EventCenter.getInstance().broadcast(new OMWiFiStateChangeEvent(3, 1));
        assertTrue(await(() -> radioStates.contains(3)));

        // an activated app gets the startup provision event, which brings up Wi-Fi management
        final Context context = SolleVel.getApplicationContext();
        // The activated state is set before the notification, so the provision event finds an
        // activated app.
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        SolleVel.notifyProvisionComplete(true);
        assertTrue(SolleVel.isActivated());
        // Wi-Fi management initializes after the event asynchronously, hence the await.
        assertTrue(await(() -> ConnectionManagerSM.getInstance(context).isInitialized()));
    }
}
