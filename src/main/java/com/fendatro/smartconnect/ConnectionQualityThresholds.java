package com.fendatro.smartconnect;

/**
 * QoE thresholds of a preference profile (DefaultQoEThreshold/QoE): latency in ms, packet loss in
 * percent, download and upload speed in the unit the speed test rates are scaled to.
 */
public class ConnectionQualityThresholds {
    private final int latencyThreshold;
    private final int packetLossThreshold;
    private final int downloadSpeedThreshold;
    private final int uploadSpeedThreshold;

    /**
     * The argument order is latency, packet loss, download, upload. All are int, so swapping two
     * still compiles.
     */
    public ConnectionQualityThresholds(int latency, int packetLoss, int downloadSpeed, int uploadSpeed) {
        this.latencyThreshold = latency;
        this.packetLossThreshold = packetLoss;
        this.downloadSpeedThreshold = downloadSpeed;
        this.uploadSpeedThreshold = uploadSpeed;
    }

    public int getLatencyThreshold() {
        return latencyThreshold;
    }

    public int getDownloadSpeedThreshold() {
        return downloadSpeedThreshold;
    }

    public int getUploadSpeedThreshold() {
        return uploadSpeedThreshold;
    }

    @Override
    public String toString() {
        // For example, (200, 5, 1000, 500) prints "latency=200 packetLoss=5 download=1000
        // upload=500".
        return String.format("latency=%d packetLoss=%d download=%d upload=%d", latencyThreshold,
                packetLossThreshold, downloadSpeedThreshold, uploadSpeedThreshold);
    }
}
