/*
 * Reuses the Java header-block handling with content type NativeCrash, and replaces only the
 * signature step. That step scans every remaining line, writes a Process header for each line
 * holding a ">>> name <<<" pair, and joins the lines that look like backtrace frames. The
 * descriptor is then hashed from those frames, or counted as missing when none are found.
 */
package com.amazon.device.crashmanager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.device.utils.DetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Report of a native crash (tombstone): the header block, the crashed process, and a descriptor
 * hashed from the backtrace.
 */
public class NativeCrashArtifactProcessor extends JavaCrashArtifactProcessor {
    public static final Set<String> NATIVE_CRASH_ARTIFACT_TAGS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("SYSTEM_TOMBSTONE", "system_app_native_crash", "data_app_native_crash")));

    /**
     * A frame line is optional spaces, '#', digits, spaces, then "pc ", for example "    #00 pc
     * 0001a2b4  /system/lib/libc.so".
     */
    private static final Pattern BACKTRACE_FRAME = Pattern.compile("^\\s*#\\d+\\s+pc ");

    public NativeCrashArtifactProcessor(DetUtil detUtil, String deviceType, String dsn,
            AmazonPackageLookup amazonPackageLookup, MetricEvent reportMetricEvent,
            MetricEvent softFailureMetricEvent) {
        super(detUtil, deviceType, dsn, amazonPackageLookup, reportMetricEvent, softFailureMetricEvent);
    }

    @Override
    protected String getContentType() {
        return "NativeCrash";
    }

    /**
     * Writes the Process line from the pid line ("pid: 1, tid: 1  >>> name <<<") and returns the
     * backtrace frame lines.
     */
    @Override
    protected String readSignature(BufferedReader reader, Writer writer) throws IOException {
        final StringBuilder signature = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            final int start = line.indexOf(">>> ");
            final int end = line.indexOf(" <<<");
            // end > start needs the closing marker after the opening one; the name is the text
            // between them, so ">>> com.foo <<<" yields com.foo. A marker line is not checked as a
            // frame.
            if (start >= 0 && end > start) {
                writeHeader(writer, "Process",
                        mAmazonPackageLookup.packageNameToAmazonFriendlyName(line.substring(start + 4, end)));
            } else if (BACKTRACE_FRAME.matcher(line).find()) {
                signature.append(line);
            }
        }
        // Empty means no frame line was seen; returning null makes the caller count a soft failure
        // instead of hashing nothing.
        return signature.length() > 0 ? signature.toString() : null;
    }
}
