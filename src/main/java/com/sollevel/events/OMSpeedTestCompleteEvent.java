/*
 * Reports a finished speed test: the SMCSpeedTestStats, the Connection tested, the test mode,
 * whether a user started it, start and end times and an int status code, all final. getTestType
 * turns the mode into a small number.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.conn.Connection;

public class OMSpeedTestCompleteEvent extends OMEvent {

    private final SMCSpeedTestStats smcSpeedTestStats;
    private final Connection network;
    private final ISMCPreferenceProfile.EnumSpeedTestMode testMode;
    private final boolean userTriggered;
    private final long endTime;
    private final long startTime;
    private final int statusCode;

    /**
     * Parameter order differs from field order: the user flag precedes the mode, and start time
     * comes before end time, so two adjacent longs can be swapped silently.
     */
    public OMSpeedTestCompleteEvent(
            final SMCSpeedTestStats smcSpeedTest, final boolean isUserTriggered, final ISMCPreferenceProfile.EnumSpeedTestMode testMode,
            final Connection network, final long startTime, final long endTime, final int statusCode) {
        super();
        this.smcSpeedTestStats = smcSpeedTest;
        this.testMode = testMode;
        this.userTriggered = isUserTriggered;
        this.network = network;
        this.endTime = endTime;
        this.statusCode = statusCode;
        this.startTime = startTime;
    }
    
    public long getEndTime() {
        return endTime;
    }

    public boolean getIsUserTriggered() {
        return userTriggered;
    }

    public Connection getNetwork() {
        return network;
    }

    public SMCSpeedTestStats getSMCSpeedTestStats() {
        return smcSpeedTestStats;
    }

    public long getStartTime() {
        return startTime;
    }
    
    public int getStatusCode() {
        return statusCode;
    }

    public ISMCPreferenceProfile.EnumSpeedTestMode getTestMode() {
        return testMode;
    }

    /**
     * LATENCY_ONLY gives 0 and MINI_TEST gives 1; any other mode, including null, gives 2.
     * Comparing with == works because each enum constant is a single instance.
     */
    public int getTestType() {
        if (testMode == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY) {
            return 0;
        } else if (testMode == ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST) {
            return 1;
        } else {
            return 2;
        }
    }
}
