package com.amazon.device.crashmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapping class for SettingsKey.
 * This is used as mocking object for testing.
 *
 */
public class MockSettingsStore implements SettingsStore {

    /**
     * Plain HashMap with no synchronization; a later save overwrites the earlier value for the
     * same key.
     */
    Map<SettingsKey, Long> mSettingsMap = new HashMap<SettingsKey, Long>(2);

    /**
     * Returns the stored value for the key, or the default value if none is stored.
     */
    public long getLong(SettingsKey key, long defaultValue) {
        final Long value = mSettingsMap.get(key);
        // A key that was never saved falls back to defaultValue. A stored value is returned even
        // if it equals the default.
        return (value != null) ? value : defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveLong(SettingsKey key, long value) {
        mSettingsMap.put(key, value);
    }
}
