/*
 * Test subclass of the upload service. After the real intent handling finishes, it publishes the
 * number of crashes uploaded and the stored last-read time through IntentRegistry, so a test can
 * check what one upload pass did.
 */
package com.amazon.device.crashmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.dp.logger.DPLogger;

/**
 * CrashUpload Service for CrashManager Integration test.
 *
 */
public class MockIntegCrashUploadService extends CrashUploadService {

    private static final DPLogger log = new DPLogger("MockCrashUploadService.MockCrashUploadService");

    public MockIntegCrashUploadService() throws Exception {
        super();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs the full upload first so that the count and the stored time read below reflect this
        // pass.
        super.onHandleIntent(intent);

        int numOfCrashesUploaded = super.getNumOfCrashesUploaded();
        // Read from default SharedPreferences under the key's string form; the value is 0 when
        // nothing was ever saved.
        long currentLastReadTimeForCrash = getCurrentLastReadTime(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY.toString());

        final Intent uploadFinishIntent = new Intent();

        // These extra names are the keys that readers of IntentRegistry must use.
        uploadFinishIntent.putExtra("numOfCrashesUploaded", numOfCrashesUploaded);
        uploadFinishIntent.putExtra("currentLastReadTimeForCrash", currentLastReadTimeForCrash);
        IntentRegistry.update(uploadFinishIntent);

        log.info("onHandleIntent", "Send Upload_Finish broadcast",
                "number of uploaded entries",
                        numOfCrashesUploaded);
    }

    private long getCurrentLastReadTime(final String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        return prefs.getLong(key, 0L);
    }
}
