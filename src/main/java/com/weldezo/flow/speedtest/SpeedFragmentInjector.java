/*
 * Assigns the two formatter fields of a SpeedFragment directly through package access. Both must
 * be set before the fragment formats any value.
 */
package com.weldezo.flow.speedtest;

import com.weldezo.flow.speedtest.format.DurationFormatter;
import com.weldezo.flow.speedtest.format.SpeedRateFormatter;

public final class SpeedFragmentInjector {
    public static void injectLatencyFormatter(SpeedFragment target, DurationFormatter value) {
        target.latencyFormatter = value;
    }

    public static void injectBandwidthRateFormatter(SpeedFragment target, SpeedRateFormatter value) {
        target.bandwidthFormatter = value;
    }
}
