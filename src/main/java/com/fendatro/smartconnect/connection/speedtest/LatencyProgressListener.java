/*
 * Callbacks for a latency test: per-reply round-trip times and the final result.
 */
package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

interface LatencyProgressListener {
    public void onLatencyProgress(float progress);

    public void onLatencyTestComplete(URL callback, String result, boolean status);
}
