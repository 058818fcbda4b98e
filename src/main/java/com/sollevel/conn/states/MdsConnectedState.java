/*
 * Marks a mobile data connection as connected. On entry it fills the accumulator with user, client
 * and SIM network fields, sets connection status 1 with code 14407, and broadcasts CONNECTED and
 * an ONLINE connectivity event for "mobile". On devices above Lollipop it also broadcasts probe
 * eligibility, true on entry and false on exit. ConnectionAccumulatorHelper is told of entry
 * before the fields are added, and of exit before the base onExit runs.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.event.MdsConnectionEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtils;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;

public class MdsConnectedState extends BaseConnectionState {
    public MdsConnectedState(ConnectionManagerSM stateMachine) {
        super("MdsConnectedState", stateMachine);
    }

    /**
     * Every value is added as a string leaf, so the status code and the roaming flag are turned
     * into text first.
     */
    private void addAccumulators(MdsNetwork mdsNetwork) {
        String clientIDTimestamp = null;
        String country, networkId, networkName, networkType;
        boolean roamingIndicator;

        UserPreferences userPreferences = UserPreferences.getInstance(appContext);
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
        String userId, username, domain;
        username = userPreferences.getUserName();
        domain = userPreferences.getDomain();
        // Example: user name u with domain d gives userId u@d, and an empty domain leaves just u.
        if (domain.length() > 0)
            userId = username + "@" + domain;
        else
            userId = username;

        CompositeAccumulator accumulator = this.accumulator;
        accumulator.addLeafAccumulator(new LeafAccumulator("userId", userId));

        String clientID = appPrefs.getClientID();
        accumulator.addLeafAccumulator(new LeafAccumulator("clientId",
                clientID));
        clientIDTimestamp = userPreferences.getClientIDTimestamp();
        accumulator.addLeafAccumulator(new LeafAccumulator("timestamp",
                clientIDTimestamp)
        );

        // These two leaves repeat the status 1 and code 14407 that onEnter sets through
        // setConnectionStatus.
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus",
                "1"));
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode",
                String.valueOf(14407)));

        country = mdsNetwork.getNetworkCountryIso();
        accumulator.addLeafAccumulator(new LeafAccumulator("country", country));

        networkId = mdsNetwork.getSimOperator();
        accumulator.addLeafAccumulator(new LeafAccumulator("networkId",
                networkId));

        networkName = mdsNetwork.getSimOperatorName();
        accumulator.addLeafAccumulator(new LeafAccumulator("networkName",
                networkName));

        networkType = StringUtils.networkType2String(mdsNetwork.getMdsNetworkType());
        accumulator.addLeafAccumulator(new LeafAccumulator("networkType",
                networkType));

        roamingIndicator = mdsNetwork.isRoaming();
        // Stored as the text true or false.
        accumulator.addLeafAccumulator(new LeafAccumulator("roamingIndicator",
                Boolean.toString(roamingIndicator)));

    }

    private void broadcastProbeEligible(boolean eligible) {
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(eligible));

    }

    @Override
    public void onEnter() {
        super.onEnter();

        MdsNetwork mdsNetwork = null;
        MdsConnectionEvent payload = (MdsConnectionEvent) getPayload();
        // mdsNetwork is read only from a non-null payload.
        if (payload != null)
            mdsNetwork = (MdsNetwork) payload.getNetwork();

        // The helper receives the accumulator before this state adds its own leaves.
        ConnectionAccumulatorHelper.getInstance(appContext).onMdsConnectedState(getAccumulator());
        addAccumulators(mdsNetwork);

        super.setConnectionStatus(1, 14407);
        broadcastConnectionEvent(EnumConnectionStatus.CONNECTED, mdsNetwork);

        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.ONLINE, "mobile"));
        // Probe eligibility is broadcast only above Lollipop. onExit uses the same test, so each
        // true broadcast is matched by a false one.
        if (DeviceInfo.getAndroidSdkVersion() > android.os.Build.VERSION_CODES.LOLLIPOP) {
            broadcastProbeEligible(true);
        }
    }
    
    @Override
    public void onExit() {
        // Eligibility is withdrawn before the helper's exit hook, and the base class onExit runs
        // last.
        if (DeviceInfo.getAndroidSdkVersion() > android.os.Build.VERSION_CODES.LOLLIPOP) {
            broadcastProbeEligible(false);
       }
        ConnectionAccumulatorHelper.getInstance(appContext).onMdsExitState();
        super.onExit();
    }
}
