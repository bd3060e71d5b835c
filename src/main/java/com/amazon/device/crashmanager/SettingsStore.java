package com.amazon.device.crashmanager;

/**
 * Persistent store of the indexes that tell how far each artifact source has read.
 */
public interface SettingsStore {
    enum SettingsKey {
        DROPBOX_TIME_INDEX_KEY,
        RAMDUMP_TIME_INDEX_KEY
    }

    long getLong(SettingsKey key, long defaultValue);

    void saveLong(SettingsKey key, long value);
}
