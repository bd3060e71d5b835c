/*
 * Stores each index as a long preference named after its enum constant, for example
 * DROPBOX_TIME_INDEX_KEY.
 */
package com.amazon.device.crashmanager;

import android.content.SharedPreferences;

/**
 * SettingsStore kept in SharedPreferences, under each key's name.
 */
public class SharedPreferencesSettingsStore implements SettingsStore {
    private final SharedPreferences mSharedPreferences;

    public SharedPreferencesSettingsStore(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    @Override
    public long getLong(SettingsKey key, long defaultValue) {
        return mSharedPreferences.getLong(key.toString(), defaultValue);
    }

    @Override
    public void saveLong(SettingsKey key, long value) {
        // commit writes synchronously, so each saved index is persisted before the upload loop
        // fetches the next artifact.
        mSharedPreferences.edit().putLong(key.toString(), value).commit();
    }
}
