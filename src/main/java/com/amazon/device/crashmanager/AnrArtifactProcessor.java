package com.amazon.device.crashmanager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.device.utils.DetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/**
 * Report of an ANR: its descriptor is hashed from the main thread's stack.
 */
public class AnrArtifactProcessor extends JavaCrashArtifactProcessor {
    public AnrArtifactProcessor(DetUtil detUtil, String deviceType, String dsn,
            AmazonPackageLookup amazonPackageLookup, MetricEvent reportMetricEvent,
            MetricEvent softFailureMetricEvent) {
        super(detUtil, deviceType, dsn, amazonPackageLookup, reportMetricEvent, softFailureMetricEvent);
    }

    /**
     * The "  at " lines of the thread named "main", up to the blank line that ends it.
     */
    @Override
    protected String readSignature(BufferedReader reader, Writer writer) throws IOException {
        String line;
        while ((line = reader.readLine()) != null && !line.startsWith("\"main\"")) {
        }
        final StringBuilder signature = new StringBuilder();
        while (line != null && (line = reader.readLine()) != null && !line.isEmpty()) {
            if (line.startsWith("  at ")) {
                signature.append(line);
            }
        }
        return signature.length() > 0 ? signature.toString() : null;
    }
}
