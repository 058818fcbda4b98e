package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

/**
 * Ping statistics for one host; the values are stored in protected fields and this class only
 * exposes getters.
 */
public class PingResult {
    /**
     * Url used in the ping process
     */
    protected URL serverUrl;
    /**
     * Host used in the ping process
     */
    protected String host;
    /**
     * Number packets transmitted
     */
    protected int packetsSent;
    /**
     * Number of packets received
     */
    protected int packetsReceived;
    /**
     * Percentage of packets lost
     */
    protected int packetLossPercentage;
    /**
     * The minimum RTT time.
     */
    protected float minRtt;
    /**
     * the current achieved RTT time.
     */
    protected float latency;
    /**
     * The Average RTT time.
     */
    protected float averageRttTime;
    /**
     * The most recent RTT time.
     */
    protected float latencyUpdate;
    /**
     * The number of responses received during the ping.
     */
    protected int pingCount;
    /**
     * The System time for when the ping was initiated.
     */
    protected long startTime;

    /**
     * Every field except the host keeps its default of zero or null until something else assigns
     * it.
     */
    protected PingResult(String host) {
        latencyUpdate = 0;
        this.host = host;
        averageRttTime = 0;
    }

    public float getAverageRttTime() {
        return averageRttTime;
    }

    /**
     * Gets the latency
     *
     * @return RTT value
     */
    public float getLatency() {
        return latency;
    }

    public float getLatencyUpdate() {
        return latencyUpdate;
    }

    /**
     * Percentage of packets lost
     *
     * @return Percentage of omitted packets
     */
    public int getPacketLossPercentage() {
        return packetLossPercentage;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The phase of the test (a com.iPass.OpenMobile.* state), which the speed test keeps in host.
     */
    public String getState() {
        return host;
    }
}
