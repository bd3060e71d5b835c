/*
 * Writes the common headers with content type Diagnostic, plus the build fingerprint. It then
 * scans the log line by line and writes one CrashDescriptor header for the first line that names a
 * kernel panic, an Oops or an out-of-memory kill. If no line matches, no descriptor is written.
 */
package com.amazon.device.crashmanager;

import android.os.Build;

import com.amazon.device.utils.DetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Report of a diagnostic log (kernel log, panic console, restart): its descriptor is the first
 * kernel panic, Oops or out-of-memory kill in the log.
 */
public class DiagnosticArtifactProcessor extends ArtifactProcessor {
    /**
     * Tags routed here by CrashUploadService; RamDumpArtifactProcessor reuses this same scan for
     * RAM dump logs.
     */
    public static final Set<String> DIAGNOSTIC_ARTIFACT_TAGS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("SYSTEM_LAST_KMSG", "APANIC_CONSOLE", "APANIC_THREADS", "SYSTEM_RESTART",
                    "system_server_watchdog")));

    /**
     * Group 1 is the killed process's name inside the parentheses. For example, "Out of memory:
     * Kill process 123 (foo)" gives "Out of memory:foo".
     */
    private static final Pattern OUT_OF_MEMORY = Pattern.compile("Out of memory: Kill process \\d+ \\(([^)]*)\\)");

    public DiagnosticArtifactProcessor(DetUtil detUtil, String deviceType, String dsn) {
        super(detUtil, deviceType, dsn);
    }

    @Override
    public void addHeaders(Artifact artifact, BufferedReader reader, Writer writer) throws IOException {
        addCommonHeaders(artifact, "Diagnostic", writer);
        writeHeader(writer, "Build", Build.FINGERPRINT);
        String line;
        while ((line = reader.readLine()) != null) {
            final Matcher outOfMemory = OUT_OF_MEMORY.matcher(line);
            String descriptor = null;
            // The checks run in this order on each line, so a line naming both a panic and an Oops
            // gives the panic text. The descriptor runs from the keyword to the end of the line,
            // which drops the kernel timestamp prefix.
            if (line.contains("Kernel panic")) {
                descriptor = line.substring(line.indexOf("Kernel panic"));
            } else if (line.contains("Oops")) {
                descriptor = line.substring(line.indexOf("Oops"));
            } else if (outOfMemory.find()) {
                descriptor = "Out of memory:" + outOfMemory.group(1);
            }
            if (descriptor != null) {
                writeHeader(writer, "CrashDescriptor", descriptor);
                // Stops at the first match; later lines are not read.
                return;
            }
        }
    }
}
