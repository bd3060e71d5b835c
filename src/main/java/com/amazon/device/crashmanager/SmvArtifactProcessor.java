/*
 * Same as the Java crash report, except that the signature stops at the first blank line after the
 * exception line, so later violations in the record do not change the descriptor.
 */
package com.amazon.device.crashmanager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.device.utils.DetUtil;

/**
 * Report of StrictMode violations: its descriptor is hashed from the first violation only.
 */
public class SmvArtifactProcessor extends JavaCrashArtifactProcessor {
    public SmvArtifactProcessor(DetUtil detUtil, String deviceType, String dsn,
            AmazonPackageLookup amazonPackageLookup, MetricEvent reportMetricEvent,
            MetricEvent softFailureMetricEvent) {
        super(detUtil, deviceType, dsn, amazonPackageLookup, reportMetricEvent, softFailureMetricEvent);
    }

    @Override
    protected boolean isEndOfTrace(String line) {
        // A blank line ends the first violation's trace; for example, with two traces split by a
        // blank line, only the first is hashed.
        return line.isEmpty();
    }
}
