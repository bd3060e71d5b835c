/*
 * Builds the headers for Java-side crash records. First come the common headers, then the record's
 * own header block copied line by line, with a Version header taken from the Package line and the
 * Process name replaced by its friendly name. Last comes a CrashDescriptor that is
 * mDetUtil.sha1Hex of a signature read from the rest of the text. Subclasses change the content
 * type, how the signature is read, or where the trace ends. Each call counts a created report, and
 * a missing signature is counted as a soft failure.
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

/**
 * Report of a Java crash: the record's header block, then a descriptor hashed from the exception
 * line's class and the stack trace.
 */
public class JavaCrashArtifactProcessor extends ArtifactProcessor {
    /**
     * All Java crash, ANR and StrictMode tags; CrashUploadService splits them by suffix between
     * this class and its subclasses.
     */
    public static final Set<String> JAVA_CRASH_ARTIFACT_TAGS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("system_app_crash", "data_app_crash", "system_server_crash", "system_app_anr",
                    "data_app_anr", "system_server_anr", "system_app_strictmode", "data_app_strictmode")));

    private static final String PACKAGE_PREFIX = "Package: ";
    private static final String PROCESS_PREFIX = "Process: ";

    protected final AmazonPackageLookup mAmazonPackageLookup;
    private final MetricEvent mReportMetricEvent;
    private final MetricEvent mSoftFailureMetricEvent;

    public JavaCrashArtifactProcessor(DetUtil detUtil, String deviceType, String dsn,
            AmazonPackageLookup amazonPackageLookup, MetricEvent reportMetricEvent,
            MetricEvent softFailureMetricEvent) {
        super(detUtil, deviceType, dsn);
        mAmazonPackageLookup = amazonPackageLookup;
        mReportMetricEvent = reportMetricEvent;
        mSoftFailureMetricEvent = softFailureMetricEvent;
    }

    @Override
    public void addHeaders(Artifact artifact, BufferedReader reader, Writer writer) throws IOException {
        addCommonHeaders(artifact, getContentType(), writer);
        // The header block: the lines up to the first blank line.
        String line;
        // Stops at the first blank line, which is consumed, so readSignature starts on the text
        // after it.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            if (line.startsWith(PACKAGE_PREFIX)) {
                // "Package: <name> v<code> (<version name>)"
                final String[] parts = line.substring(PACKAGE_PREFIX.length()).split(" ");
                // For example, "Package: com.foo v42 (1.2)" splits into com.foo, v42 and (1.2) and
                // writes "Version: 42". A line without a v-prefixed second word writes no Version.
                if (parts.length > 1 && parts[1].startsWith("v")) {
                    writeHeader(writer, "Version", parts[1].substring(1));
                }
            } else if (line.startsWith(PROCESS_PREFIX)) {
                // The Process line is rewritten before it is copied: "Process: com.foo" becomes
                // "Process: " plus com.foo's label when it is installed, and stays as it was
                // otherwise.
                line = PROCESS_PREFIX + mAmazonPackageLookup.packageNameToAmazonFriendlyName(
                        line.substring(PROCESS_PREFIX.length()));
            }
            // Every header-block line, changed or not, is copied among the report's headers, the
            // Package line included.
            writer.write(line + "\n");
        }
        // The reader is shared, so any subclass's readSignature picks up right after the blank
        // line.
        final String signature = readSignature(reader, writer);
        if (signature != null) {
            writeHeader(writer, "CrashDescriptor", mDetUtil.sha1Hex(signature));
        } else {
            // No descriptor header is written, but the report is still counted as created below.
            mSoftFailureMetricEvent.incrementCounter("CrashDescriptorNotFound", 1);
        }
        mReportMetricEvent.incrementCounter("CrashReportCreated", 1);
    }

    protected String getContentType() {
        return "JavaCrash";
    }

    /**
     * Reads the text after the header block and returns the descriptor's signature, or null.
     * This one: the exception line up to its first ':', then the trace lines.
     */
    protected String readSignature(BufferedReader reader, Writer writer) throws IOException {
        // The first line after the block is the exception line. For example,
        // "java.lang.NullPointerException: x is null" contributes only
        // "java.lang.NullPointerException", so different messages hash the same. A line with no
        // colon is taken whole.
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        final int colon = line.indexOf(':');
        final StringBuilder signature = new StringBuilder(colon < 0 ? line : line.substring(0, colon));
        // Appends the following lines with no separator until isEndOfTrace or the end of the text;
        // with this class's isEndOfTrace, that means the end of the text.
        while ((line = reader.readLine()) != null && !isEndOfTrace(line)) {
            signature.append(line);
        }
        return signature.toString();
    }

    /**
     * Hook for subclasses; false here, so all the remaining text counts as the trace.
     */
    protected boolean isEndOfTrace(String line) {
        return false;
    }
}
