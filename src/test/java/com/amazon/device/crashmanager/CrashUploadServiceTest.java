/*
 * Runs CrashUploadService's upload pass on DropBox records added under Robolectric, and checks the
 * report files that the server at the upload URL writes to target/uploads. setUp adds one Java
 * crash record before each test. testUploadPass adds a non-crash record and a native record, then
 * runs two passes and checks that the second uploads nothing. The subclass that posts to a dead
 * port checks that a failed pass saves no DropBox time index. Reports are counted from the number
 * already on disk, so files left by earlier tests or runs don't matter.
 */
package com.amazon.device.crashmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.DropBoxManager;
import android.preference.PreferenceManager;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.LargeTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Upload passes of the real service against the crash server stand-in, which Maven starts and
 * which stores each report it receives in target/uploads.
 */
public class CrashUploadServiceTest extends AndroidTestCase {
    private static final File UPLOAD_DIRECTORY = new File("target/uploads");
    private static final Intent UPLOAD_INTENT = new Intent(CrashUploadService.ACTION_UPLOAD_CRASHES_TIMED);

    private DropBoxManager mDropBoxManager;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        mDropBoxManager = (DropBoxManager) getContext().getSystemService(Context.DROPBOX_SERVICE);
        mDropBoxManager.addData("data_app_crash", ("Process: com.example.CrashExample\n\n"
                + "java.lang.IllegalStateException: boom\n"
                + "    at com.example.CrashExample.run(CrashExample.java:10)\n").getBytes(), DropBoxManager.IS_TEXT);
    }

    @LargeTest
    public void testUploadPass() throws Exception {
        mDropBoxManager.addData("event_log", "not a crash\n".getBytes(), DropBoxManager.IS_TEXT);
        mDropBoxManager.addData("SYSTEM_TOMBSTONE", ("Build: test\n\n"
                + "pid: 1, tid: 1  >>> com.example.CrashExample <<<\n"
                + "    #00  pc 00001000  /system/lib/libc.so (abort+8)\n").getBytes(), DropBoxManager.IS_TEXT);
        // The machine's own RAM dumps count as read, so that only this test's records are uploaded.
        new SharedPreferencesSettingsStore(PreferenceManager.getDefaultSharedPreferences(getContext()))
                .saveLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, Long.MAX_VALUE);
        final int reportsBefore = uploadedReports().size();

        CrashUploadService service = Robolectric.setupService(CrashUploadService.class);
        // onHandleIntent is called directly, on this thread, so the whole pass has finished before
        // the asserts that follow; setupService only creates the service.
        service.onHandleIntent(UPLOAD_INTENT);

        // One report per crash record, in DropBox order; the event_log record is not uploaded.
        assertEquals(2, service.getNumOfCrashesUploaded());
        List<File> reports = uploadedReports();
        assertEquals(reportsBefore + 2, reports.size());
        // The reports are sorted by name, so the two new ones sit just past the old ones: with 3
        // reports before the pass, indexes 3 and 4. The Java record was added first (in setUp), so
        // it comes first.
        assertCommonHeaders(reports.get(reportsBefore), "data_app_crash", "JavaCrash");
        assertCommonHeaders(reports.get(reportsBefore + 1), "SYSTEM_TOMBSTONE", "NativeCrash");

        // The saved index keeps a second pass from uploading them again.
        service.onHandleIntent(UPLOAD_INTENT);
        // The count is expected to cover only the latest pass, not a running total.
        assertEquals(0, service.getNumOfCrashesUploaded());
        assertEquals(reportsBefore + 2, uploadedReports().size());
    }

    @LargeTest
    public void testFailedUploadKeepsIndex() throws Exception {
        // The data_app_crash record from setUp is still waiting, so this pass does try to post and
        // fails to connect.
        CrashUploadService service = Robolectric.setupService(NoCrashServerUploadService.class);
        service.onHandleIntent(UPLOAD_INTENT);

        assertEquals(0, service.getNumOfCrashesUploaded());
        // The key is absent, not merely unchanged, so a pass whose post fails must write no index
        // at all, leaving the record to be read again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(getContext())
                .contains(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY.toString()));
    }

    /**
     * Posts to a port where nothing listens.
     */
    public static class NoCrashServerUploadService extends CrashUploadService {
        @Override
        protected String getUploadUrl() {
            return "http://127.0.0.1:1/crashes";
        }
    }

    private static List<File> uploadedReports() {
        File[] files = UPLOAD_DIRECTORY.listFiles();
        // listFiles gives null when target/uploads does not exist yet (no report stored so far);
        // that case counts as zero reports.
        List<File> reports = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
        // A null comparator sorts by File's natural order, that is by path name; the zero-padded
        // numbered names then sort in the order the reports arrived.
        reports.sort(null);
        return reports;
    }

    private static void assertCommonHeaders(File report, String tag, String contentType) throws Exception {
        // Only the first six lines are checked, in a fixed order; the body after them is not
        // inspected.
        String[] lines = new String(Files.readAllBytes(report.toPath()), "UTF-8").split("\n");
        assertEquals("DeviceType: " + Build.MODEL, lines[0]);
        assertEquals("DeviceSerialNumber: " + Build.SERIAL, lines[1]);
        // The value depends on when the record was stored, so only its digits-only form is
        // checked.
        assertTrue(lines[2].matches("CrashTimeUTC: \\d+"));
        assertEquals("CrashType: " + tag, lines[3]);
        assertEquals("OsBuildNumber: " + Build.VERSION.INCREMENTAL, lines[4]);
        assertEquals("ContentType: " + contentType, lines[5]);
    }
}
