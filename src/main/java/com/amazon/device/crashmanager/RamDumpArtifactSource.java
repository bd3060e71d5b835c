/*
 * Treats each of the rd1, rd2 and rd3 folders under the root as one RAM dump, dated by the
 * folder's last-modified time. getNextArtifact considers only folders that hold a kmsg.log file
 * and are newer than the index, and picks the one with the smallest time. It moves the index to
 * that time and returns an artifact that opens that kmsg.log when asked. saveCurrentIndex persists
 * the index.
 */
package com.amazon.device.crashmanager;

import com.amazon.client.metrics.MetricEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the kmsg.log of the RAM dumps in the RAM dump partition (folders rd1 to rd3), oldest
 * first, from the time index kept under RAMDUMP_TIME_INDEX_KEY.
 */
public class RamDumpArtifactSource implements ArtifactSource {
    /**
     * Package-visible so CrashUploadService can route this tag to RamDumpArtifactProcessor.
     */
    static final String RAMDUMP_KMSG_LOG_TAG = "RAMDUMP_KMSG_LOG";
    private static final String[] RAMDUMP_DIRECTORY_NAMES = {"rd1", "rd2", "rd3"};
    private static final String KMSG_LOG_FILE_NAME = "kmsg.log";

    private final String mRootPath;
    private final SettingsStore mSettingsStore;
    /**
     * Last-modified time of the latest folder returned; 0 before any is stored.
     */
    private long mCurrentIndex;

    public RamDumpArtifactSource(String rootPath, SettingsStore settingsStore) {
        mRootPath = rootPath;
        mSettingsStore = settingsStore;
        mCurrentIndex = settingsStore.getLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, 0);
    }

    @Override
    public Artifact getNextArtifact(MetricEvent metricEvent) {
        File oldestNewDirectory = null;
        for (String name : RAMDUMP_DIRECTORY_NAMES) {
            final File directory = new File(mRootPath, name);
            final long lastModified = directory.lastModified();
            // Strictly newer, so a folder at exactly the index time is not returned again. For
            // example, with rd1=300, rd2=100, rd3=200 and index 150, rd3 is chosen, then rd1 on
            // the next call, then nothing.
            if (new File(directory, KMSG_LOG_FILE_NAME).isFile() && lastModified > mCurrentIndex
                    && (oldestNewDirectory == null || lastModified < oldestNewDirectory.lastModified())) {
                oldestNewDirectory = directory;
            }
        }
        if (oldestNewDirectory == null) {
            return null;
        }
        // The time is read once and captured, so the artifact's creation time and the new index
        // agree.
        final long creationTime = oldestNewDirectory.lastModified();
        final File kmsgLogFile = new File(oldestNewDirectory, KMSG_LOG_FILE_NAME);
        mCurrentIndex = creationTime;
        return new Artifact() {
            @Override
            public String getTag() {
                return RAMDUMP_KMSG_LOG_TAG;
            }

            @Override
            public long getCreationTimeUTCMillis() {
                return creationTime;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // Opens a new stream on each call, so the file is read only when the report is
                // built.
                return new FileInputStream(kmsgLogFile);
            }
        };
    }

    @Override
    public void saveCurrentIndex() {
        mSettingsStore.saveLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, mCurrentIndex);
    }
}
