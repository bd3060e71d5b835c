/*
 * Reads the whole artifact stream into memory as UTF-8 text, then builds one report string from
 * it. A line reader over that text goes to the subclass's addHeaders, and the report is then the
 * headers, a blank line and the unchanged text. Subclasses build their headers from
 * addCommonHeaders and writeHeader, which both write "Name: value" lines; mDetUtil is kept for
 * their use.
 */
package com.amazon.device.crashmanager;

import android.os.Build;

import com.amazon.device.utils.DetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Turns an artifact into a crash report: header lines, a blank line, then the artifact's text.
 */
public abstract class ArtifactProcessor {
    protected final DetUtil mDetUtil;
    private final String mDeviceType;
    private final String mDsn;

    protected ArtifactProcessor(DetUtil detUtil, String deviceType, String dsn) {
        mDetUtil = detUtil;
        mDeviceType = deviceType;
        mDsn = dsn;
    }

    /**
     * The stream is read in full before any header is written, so addHeaders can scan as far as it
     * likes without using up the body. The input is closed in finally even if reading fails, and
     * the same text is copied whole after the blank line.
     */
    public String processArtifact(Artifact artifact) throws IOException {
        final StringBuilder text = new StringBuilder();
        final Reader input = new InputStreamReader(artifact.getInputStream(), StandardCharsets.UTF_8);
        try {
            final char[] buffer = new char[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        final StringWriter report = new StringWriter();
        addHeaders(artifact, new BufferedReader(new StringReader(text.toString())), report);
        report.write("\n");
        report.write(text.toString());
        return report.toString();
    }

    /**
     * Writes the report's header lines, reading what it needs of the artifact's text.
     */
    public abstract void addHeaders(Artifact artifact, BufferedReader reader, Writer writer) throws IOException;

    /**
     * The six lines each shown subclass writes first, in this fixed order. CrashTimeUTC is the
     * artifact's creation time in milliseconds and CrashType is its tag.
     */
    protected void addCommonHeaders(Artifact artifact, String contentType, Writer writer) throws IOException {
        writeHeader(writer, "DeviceType", mDeviceType);
        writeHeader(writer, "DeviceSerialNumber", mDsn);
        writeHeader(writer, "CrashTimeUTC", String.valueOf(artifact.getCreationTimeUTCMillis()));
        writeHeader(writer, "CrashType", artifact.getTag());
        writeHeader(writer, "OsBuildNumber", Build.VERSION.INCREMENTAL);
        writeHeader(writer, "ContentType", contentType);
    }

    /**
     * One line as "name: value"; a null value is printed as the text null by the string
     * concatenation.
     */
    protected static void writeHeader(Writer writer, String name, String value) throws IOException {
        writer.write(name + ": " + value + "\n");
    }
}
