/*
 * Drives CrashManagerBroadcastReceiver end to end against the device's real DropBoxManager and
 * default SharedPreferences, then checks how many crashes each upload pass reports. Each test
 * writes one text entry to the dropbox, hands the receiver a MockContextForCrashManager holding
 * this test, and waits on a one-count latch. setUp registers the test with IntentRegistry, so
 * every intent passed to IntentRegistry.update reaches notify. notify records the reported upload
 * count and last-read time in two parallel lists and releases the latch once the expected number
 * of notifications has arrived. Expected counts are then recomputed by walking the dropbox from
 * the saved time index.
 */
package com.amazon.device.crashmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.DropBoxManager;
import android.preference.PreferenceManager;
import android.test.ServiceTestCase;
import android.test.suitebuilder.annotation.LargeTest;

import com.amazon.dp.logger.DPLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CrashManagerIntegrationTest
        extends ServiceTestCase<MockIntegCrashUploadService>
        implements IntentObserver {
    private final DPLogger log = new DPLogger();
    private DropBoxManager mDropBoxManager;
    private SharedPreferences mSharedPreferences;
    private CountDownLatch mLatch;
    /**
     * Last-read dropbox times reported by the notifications, in arrival order; element i pairs
     * with element i of mUploadCountList.
     */
    private final List<Long> mLastReadTimeList = new ArrayList<Long>();
    /**
     * Upload counts reported by the notifications, in arrival order; -1 is stored when an intent
     * lacks the count extra.
     */
    private final List<Integer> mUploadCountList = new ArrayList<Integer>();
    /**
     * Number of notifications the running test waits for; notify compares it with
     * mReceivedNumOfNotification for exact equality, so the latch opens only when that exact count
     * is reached.
     */
    private volatile int mExpectedNumOfNotification = 0;
    private int mReceivedNumOfNotification = 0;
    /**
     * Preference key whose stored long is read as the dropbox time the previous upload stopped at.
     */
    private final String mCrashKey = SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY.toString();
    /**
     * Union of the diagnostic, Java crash and native crash tag sets; getNumberOfCrashesInDropBox
     * counts only entries carrying one of these tags.
     */
    private static final Set<String> ALL_CRASH_TAGS;

    static {
        Set<String> tags = new HashSet<String>();
        tags.addAll(DiagnosticArtifactProcessor.DIAGNOSTIC_ARTIFACT_TAGS);
        tags.addAll(JavaCrashArtifactProcessor.JAVA_CRASH_ARTIFACT_TAGS);
        tags.addAll(NativeCrashArtifactProcessor.NATIVE_CRASH_ARTIFACT_TAGS);
        ALL_CRASH_TAGS = Collections.unmodifiableSet(tags);
    }

    public CrashManagerIntegrationTest() {
        super(MockIntegCrashUploadService.class);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        mDropBoxManager = (DropBoxManager) mContext.getSystemService(Context.DROPBOX_SERVICE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A fresh one-count latch for each test; a single countDown from notify releases it.
        mLatch = new CountDownLatch(1);
        // Registers this test so that intents given to IntentRegistry.update are delivered to
        // notify.
        IntentRegistry.addIntentObserver(this);
    }

    @Override
    protected void tearDown() throws Exception {
        mUploadCountList.clear();
        mLastReadTimeList.clear();
        // The observer list is static and outlives each test, so clearing it keeps a finished test
        // from being notified during the next one.
        IntentRegistry.cleanup();
        super.tearDown();
    }

    /**
     * The CrashManager Receiver essentially fires multiple times, the test verifies that after
     * calling onReceive on the crashManagerReceiver twice, and the crash manager service has not
     * yet finished uploading the crashes initiated from the first onReceive, it will not submit
     * duplicate services to reupload crashes.
     */
    @LargeTest
    public void testUploadCrashesWithConflict() throws Exception {
        // Saved index left by the previous upload, or 0 if none; the baseline counts tagged
        // entries after it before this test adds its own entry.
        final long originalLastIndex = getLastIndex(mCrashKey);
        final int originalExpectedNumberOfUploadedCrashes =
                getNumberOfCrashesInDropBox(originalLastIndex, Long.MAX_VALUE);

        insertCrashEntry();
        final Intent mockNosIntent = createNOSIntent();
        // The receiver runs against this wrapping context instead of mContext directly, and the
        // wrapper is given this test.
        MockContextForCrashManager mockContext = new MockContextForCrashManager(mContext);
        mockContext.setServiceInstance(this);

        CrashManagerBroadcastReceiver receiver = new CrashManagerBroadcastReceiver(true);
        // Assigned before the first onReceive, so a pass that finishes at once still counts.
        mExpectedNumOfNotification = 2;
        // First upload pass; it may still be running when the second onReceive below is made.
        receiver.onReceive(mockContext, mockNosIntent);
        // One notification cannot release the latch, so this is a fixed pause of about one second
        // before the second onReceive.
        mLatch.await(1, TimeUnit.SECONDS);

        // Second pass, made while the first may be unfinished; the assertions below expect the two
        // passes to cover separate dropbox ranges.
        receiver.onReceive(mockContext, mockNosIntent);
        // Waits up to 300 seconds for the second notification; a timeout does not fail by itself,
        // but the size checks below then do.
        mLatch.await(300, TimeUnit.SECONDS);

        assertTrue(mUploadCountList.size() >= 2);
        assertTrue(mLastReadTimeList.size() >= 2);
        int realNumberOfUploadedCrashes = mUploadCountList.get(0);
        // The first pass is expected to have uploaded exactly the tagged entries from the saved
        // index up to the time it reported as last read.
        int expectedNumberOfUploadedCrashes =
                getNumberOfCrashesInDropBox(originalLastIndex, mLastReadTimeList.get(0));
        // Entries added after the baseline count, including this test's own, can only raise the
        // number.
        assertTrue(expectedNumberOfUploadedCrashes >= originalExpectedNumberOfUploadedCrashes);

        // Exact match: the first pass must report one upload for each tagged entry in its range.
        assertEquals(expectedNumberOfUploadedCrashes, realNumberOfUploadedCrashes);

        realNumberOfUploadedCrashes = mUploadCountList.get(1);
        // the second crash manager service call should only upload the crashes that came
        // after the last crash read by the first call, so nothing is uploaded twice.
        assertEquals(getNumberOfCrashesInDropBox(mLastReadTimeList.get(0), mLastReadTimeList.get(1)),
                realNumberOfUploadedCrashes);
    }

    /**
     * Verifies that a single onReceive on the CrashManager Receiver uploads at least the
     * crash inserted by the test.
     */
    @LargeTest
    public void testUploadCrashes() throws Exception {
        // Baseline taken before the insert below, from the saved index or 0 when none is stored.
        final long originalLastIndex = getLastIndex(mCrashKey);
        final int originalExpectedNumberOfUploadedCrashes =
                getNumberOfCrashesInDropBox(originalLastIndex, Long.MAX_VALUE);

        insertCrashEntry();
        final Intent mockNosIntent = createNOSIntent();
        MockContextForCrashManager mockContext = new MockContextForCrashManager(mContext);
        mockContext.setServiceInstance(this);

        CrashManagerBroadcastReceiver receiver = new CrashManagerBroadcastReceiver(true);
        mExpectedNumOfNotification = 1;
        receiver.onReceive(mockContext, mockNosIntent);

        // If no notification arrives within 300 seconds, mUploadCountList stays empty and get(0)
        // below throws IndexOutOfBoundsException.
        mLatch.await(300, TimeUnit.SECONDS);

        // regardless of the number of crashes that may be in the droxbox, this should always
        // contain at least one crash (the one inserted from insertCrashEntry)
        int realNumberOfUploadedCrashes = mUploadCountList.get(0);
        // Baseline plus the one entry inserted above; with 3 tagged entries already after the
        // saved index, the upload must report at least 4.
        int expectedNumberOfUploadedCrashes = originalExpectedNumberOfUploadedCrashes + 1;
        assertTrue(realNumberOfUploadedCrashes >= expectedNumberOfUploadedCrashes);
    }

    /**
     * ServiceTestCase declares startService as protected; this override makes it public, and its
     * body only forwards to super.
     */
    @Override
    public void startService(Intent service) {
        super.startService(service);
    }

    /**
     * Both tests hand this intent to onReceive, and the conflict test passes the same instance
     * twice.
     */
    private Intent createNOSIntent() {
        Intent mockNosIntent = new Intent("com.amazon.intent.action.NOS_DATA_TRANSFER");
        mockNosIntent.putExtra("extra_result_code", 1);
        mockNosIntent.putExtra("extra_detail_code", 1);
        return mockNosIntent;
    }

    /**
     * Writes a sample Java crash report, a header block then a stack trace, to the dropbox as a
     * text entry; the dropbox stamps the entry with its own time when it is added.
     */
    private void insertCrashEntry() {
        StringBuffer crashFile = new StringBuffer();
        crashFile.append("Process: com.example.CrashExample\n");
        crashFile.append("Flags: 0x8be47\n");
        crashFile.append("Package: com.example.CrashExample v16777229 (1.0.0.0)\n");
        crashFile.append("Build: Android/full_blah_crespo/crespo:4.0.3/IML74K/DDT#138:eng/test-keys\n");
        crashFile.append("System-App: true\n");
        crashFile.append("Uptime-Millis: 4201667\n");
        crashFile.append("\n");
        crashFile.append("android.database.sqlite.DatabaseObjectNotClosedException: Application did not close the cursor or database object that was opened here\n");
        crashFile.append("    at android.database.sqlite.SQLiteCursor.<init>(SQLiteCursor.java:99)\n");
        crashFile.append("    at android.database.sqlite.SQLiteDirectCursorDriver.query(SQLiteDirectCursorDriver.java:51)\n");
        crashFile.append("    at android.database.sqlite.SQLiteDatabase.rawQueryWithFactory(SQLiteDatabase.java:1564)\n");
        crashFile.append("    at android.database.sqlite.SQLiteDatabase.rawQuery(SQLiteDatabase.java:1538)\n");
        crashFile.append("    at com.amazon.kindle.cms.utils.ProducerItemId.asConsumer(ProducerItemId.java:23)\n");
        crashFile.append("    at com.amazon.kindle.cms.groups.AbstractGroupManager$1.visit(AbstractGroupManager.java:98)\n");
        crashFile.append("    at com.amazon.kindle.cms.utils.ProducerItemId.accept(ProducerItemId.java:17)\n");
        crashFile.append("    at com.amazon.kindle.cms.groups.AbstractGroupManager.makeChange(AbstractGroupManager.java:87)\n");
        crashFile.append("    at com.amazon.kindle.cms.groups.CarouselManager.addToCarousel(CarouselManager.java:58)\n");
        crashFile.append("    at com.amazon.kindle.cms.groups.GroupController.addToCarousel(GroupController.java:49)\n");
        crashFile.append("    at com.amazon.kindle.cms.reconciler.ReconcilerWorker.addToCarousel(ReconcilerWorker.java:200)\n");
        crashFile.append("    at com.amazon.kindle.cms.reconciler.Reconciler.addToCarousel(Reconciler.java:278)\n");
        crashFile.append("    at com.amazon.kindle.cms.reconciler.ApiBinder.addToCarousel(ApiBinder.java:158)\n");
        crashFile.append("    at com.amazon.kindle.cms.ipc.CMSServiceCalls$Stub.onTransact(CMSServiceCalls.java:211)\n");
        crashFile.append("    at android.os.Binder.execTransact(Binder.java:338)\n");
        crashFile.append("    at dalvik.system.NativeStart.run(Native Method)\n");
        // getBytes uses the platform default charset; the report text is plain ASCII.
        final byte[] data = crashFile.toString().getBytes();
        final String tag = "data_app_crash";
        mDropBoxManager.addData(tag, data, DropBoxManager.IS_TEXT);
    }

    // iterates through the entries in the dropbox starting after startTime and counts how many
    // of them carry one of the crash tags in ALL_CRASH_TAGS. This should be helpful in seeing
    // how many crashes are in the dropbox without having to use onReceive in the crash manager
    // receiver
    private int getNumberOfCrashesInDropBox(long startTime, long endTime) {
        // The walk starts at startTime, and getNextEntry returns only entries strictly after the
        // time it is given.
        long dropBoxTimeIndex = startTime;
        int count = 0;
        while(true) {
            // A null tag asks for the next entry of any tag, so filtering by tag happens below.
            DropBoxManager.Entry currentEntry = mDropBoxManager.getNextEntry(null, dropBoxTimeIndex);
            // Counting stops once the previous entry's time has reached endTime; with startTime
            // 100, endTime 300 and entries at 200, 300 and 400, the entries at 200 and 300 are
            // counted and the one at 400 is closed uncounted.
            if (currentEntry == null || dropBoxTimeIndex >= endTime) {
                if (currentEntry != null) {
                    currentEntry.close();
                }
                break;
            }
            if (ALL_CRASH_TAGS.contains(currentEntry.getTag())) {
                ++count;
            }
            // Moving to this entry's time makes the next call return the entry after it.
            dropBoxTimeIndex = currentEntry.getTimeMillis();
            // Each entry is closed once read, to release whatever the entry holds open.
            currentEntry.close();
        }
        return count;
    }

    private long getLastIndex(String key) {
        // Returns 0 when the key is absent, which makes the count start from the oldest dropbox
        // entry.
        return mSharedPreferences.getLong(key, 0);
    }

    @Override
    public void notify(Intent intent) {
        // Missing extras are read as -1.
        int count = intent.getIntExtra("numOfCrashesUploaded", -1);
        long lastReadTime = intent.getLongExtra("currentLastReadTimeForCrash", -1);
        // Both lists grow together, one element per notification.
        mLastReadTimeList.add(lastReadTime);
        mUploadCountList.add(count);
        ++mReceivedNumOfNotification;
        log.debug("Notify intent received",
                "number of crash entries uploaded", count,
                "Time Index of the last uploaded crash entry", lastReadTime);
        log.debug("notify", "debug line",
                "uploadCountList", mUploadCountList.toString(),
                "lastReadTimeList", mLastReadTimeList.toString());

        // In the conflict test this first holds on the second notification, so one notification
        // alone never releases the latch.
        if (mExpectedNumOfNotification == mReceivedNumOfNotification) {
            mLatch.countDown();
        }
    }
}
