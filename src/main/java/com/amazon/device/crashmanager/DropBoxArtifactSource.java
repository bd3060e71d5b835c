/*
 * Walks DropBox entries forward by time. getNextArtifact asks the manager for the first entry
 * after mCurrentIndex and moves the index to that entry's time. If the entry's tag is wanted and
 * it has content, it is returned wrapped as an Artifact; otherwise it is closed, the skip is
 * counted, and the next entry is tried. saveCurrentIndex persists the in-memory index, which
 * starts from the stored value or 0.
 */
package com.amazon.device.crashmanager;

import android.os.DropBoxManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Reads the DropBox entries whose tag is in the given set, in time order, from the time index
 * kept under DROPBOX_TIME_INDEX_KEY.
 */
public class DropBoxArtifactSource implements ArtifactSource {
    private static final DPLogger log = new DPLogger("DropBoxArtifactSource");

    private final DropBoxManager mDropBoxManager;
    private final SettingsStore mSettingsStore;
    private final Set<String> mTags;
    /**
     * Time in ms of the last entry fetched, whether returned or skipped; 0 means read from the
     * start.
     */
    private long mCurrentIndex;

    public DropBoxArtifactSource(DropBoxManager dropBoxManager, SettingsStore settingsStore, Set<String> tags) {
        mDropBoxManager = dropBoxManager;
        mSettingsStore = settingsStore;
        mTags = tags;
        mCurrentIndex = settingsStore.getLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, 0);
    }

    @Override
    public Artifact getNextArtifact(MetricEvent metricEvent) {
        DropBoxManager.Entry entry;
        // A null tag asks for the next entry of any tag.
        while ((entry = mDropBoxManager.getNextEntry(null, mCurrentIndex)) != null) {
            // The index moves before the tag check, so both kept and skipped entries are passed
            // over on the next call. For example, with entries at 100 and 200 where 100 is
            // skipped, the index is 200 after the second entry is returned.
            mCurrentIndex = entry.getTimeMillis();
            // IS_EMPTY marks an entry with no content; such entries are skipped even when their
            // tag is wanted.
            if (mTags.contains(entry.getTag()) && (entry.getFlags() & DropBoxManager.IS_EMPTY) == 0) {
                return new DropBoxArtifact(entry);
            }
            log.debug("getNextArtifact", "Skipping entry", "tag", entry.getTag(), "time", mCurrentIndex);
            metricEvent.incrementCounter("DropBoxEntrySkipped", 1);
            // Only skipped entries are closed here; a returned entry stays open because its stream
            // is read later through DropBoxArtifact.
            entry.close();
        }
        return null;
    }

    @Override
    public void saveCurrentIndex() {
        mSettingsStore.saveLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, mCurrentIndex);
    }

    /**
     * Exposes an entry as an Artifact: its tag, its time as the creation time, and its own stream.
     */
    private static class DropBoxArtifact implements Artifact {
        private final DropBoxManager.Entry mEntry;

        DropBoxArtifact(DropBoxManager.Entry entry) {
            mEntry = entry;
        }

        @Override
        public String getTag() {
            return mEntry.getTag();
        }

        @Override
        public long getCreationTimeUTCMillis() {
            return mEntry.getTimeMillis();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return mEntry.getInputStream();
        }
    }
}
