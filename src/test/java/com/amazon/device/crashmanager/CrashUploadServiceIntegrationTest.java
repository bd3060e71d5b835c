/*
 * Runs the real CrashUploadService under ServiceTestCase and writes the dropbox time index through
 * SharedPreferencesSettingsStore, against the device's own dropbox and default preferences.
 * Neither test asserts anything; each passes unless a call throws.
 */
package com.amazon.device.crashmanager;

import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;
import android.preference.PreferenceManager;
import android.test.ServiceTestCase;
import android.test.suitebuilder.annotation.LargeTest;

public class CrashUploadServiceIntegrationTest
    extends ServiceTestCase<CrashUploadService> {

    private static final Intent testIntent = new Intent("TestIntent");
    private static final String CRASH_DIRECTORY_NAME = "CrashIntegTest";

    private Intent mUploadCrashesIntent = null;
    private DropBoxManager mDropBoxManager = null;

    public CrashUploadServiceIntegrationTest() {
        super(CrashUploadService.class);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // A new intent each test, with the action string that onHandleIntent is handed below.
        mUploadCrashesIntent = new Intent("ACTION_UPLOAD_CRASHES_TIMED");
        mDropBoxManager = (DropBoxManager) getContext().getSystemService(Context.DROPBOX_SERVICE);
    }

    /**
     * Integration test to upload latest crashes off the dropbox
     */
    @LargeTest
    public void testUploadLatestCrashes() throws Exception {
        // startService makes the service instance that getService returns; onHandleIntent is then
        // called directly on the test thread.
        startService(testIntent);
        CrashUploadService service = getService();
        service.onHandleIntent(mUploadCrashesIntent);
    }

    /**
     * Integration test to see that we are able to write to DropBoxTimeIndex
     * key and value in the SharedPrefence file
     */
    @LargeTest
    public void testUpdateLastDropBoxTime() {
        SharedPreferencesSettingsStore settingsStore =
            new SharedPreferencesSettingsStore(PreferenceManager
                                         .getDefaultSharedPreferences(getContext()));
        // Stores the current wall-clock time, so the saved index afterwards equals the moment of
        // this call.
        settingsStore.saveLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, System.currentTimeMillis());
    }
}
