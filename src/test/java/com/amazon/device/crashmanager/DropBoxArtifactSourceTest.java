/*
 * Unit-tests DropBoxArtifactSource against a Mockito DropBoxManager and a MockSettingsStore, with
 * SYSTEM_TOMBSTONE and system_app_crash as the crash tags. Each test stubs getNextEntry to hand
 * out a fixed sequence of mocked entries and then null, builds the source, and alternates
 * getNextArtifact with saveCurrentIndex. The checks cover which entries come back as artifacts,
 * which are passed over (empty entries and the log tag), and the time that ends up stored under
 * the dropbox time index key.
 */
package com.amazon.device.crashmanager;

import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.os.DropBoxManager;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.MediumTest;

import com.amazon.client.metrics.NullMetricEvent;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Unit tests for DropBoxArtifactSource
 *
 */
public class DropBoxArtifactSourceTest extends AndroidTestCase {

    /**
     * Mock whose getNextEntry each test stubs for itself.
     */
    private DropBoxManager mDropBoxManager;
    /**
     * Store whose DROPBOX_TIME_INDEX_KEY value the tests seed or read back after saveCurrentIndex.
     */
    private MockSettingsStore mSettingsStore;
    /**
     * Tags the source is built with; LOG_TAG is not in this set, so entries carrying it are
     * expected to be skipped.
     */
    private Set<String> mDefaultTags;
    private static final String LOG_TAG = "log";

    private DropBoxArtifactSource mDropBoxArtifactSource;

    @Override
    public void setUp() throws Exception {
        // Rebuilt for each test, so no test sees another test's stubs or stored index.
        mDefaultTags = new HashSet<String>();
        mDefaultTags.add("SYSTEM_TOMBSTONE");
        mDefaultTags.add("system_app_crash");

        mDropBoxManager = mock(DropBoxManager.class);
        mSettingsStore = new MockSettingsStore();
    }

    /**
     * Verifies getNextArtifact returns null for an empty crash entry
     * while the index still moves past it.
     */
    @MediumTest
    public void testDropBoxCrashEntryEmpty() throws Exception {
        long initialTime = 1000;
        DropBoxManager.Entry dropBoxEntry = mock(DropBoxManager.Entry.class);
        when(dropBoxEntry.getTimeMillis()).thenReturn(initialTime);
        when(dropBoxEntry.getTag()).thenReturn("SYSTEM_TOMBSTONE");
        // With IS_EMPTY set and a null stream, the entry carries no data.
        when(dropBoxEntry.getInputStream()).thenReturn(null);
        when(dropBoxEntry.getFlags()).thenReturn(DropBoxManager.IS_EMPTY);

        // The stubs match any tag and any time, so the order of returns, not the time passed in,
        // decides what the source sees next: the empty entry once, then null.
        when(mDropBoxManager.getNextEntry(anyString(), isA(Long.class)))
            .thenReturn(dropBoxEntry)
            .thenReturn(null);

        mDropBoxArtifactSource =
            new DropBoxArtifactSource(mDropBoxManager, mSettingsStore, mDefaultTags);

        // The empty entry is passed over, and the null that follows ends the search.
        assertNull(mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));

        mDropBoxArtifactSource.saveCurrentIndex();
        // 1000 is the empty entry's time, so a later search starts after it.
        assertEquals(initialTime, mSettingsStore.getLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
    }

    /**
     * Verifies getNextArtifact returns null if it encounters a log message
     */
    @MediumTest
    public void testDropBoxLogTagFiltering() throws Exception {
        long timeStamp = 1100;
        DropBoxManager.Entry dropBoxEntry1 = mock(DropBoxManager.Entry.class);
        // Times 1099 and 1100 put the two log entries in a fixed order.
        when(dropBoxEntry1.getTimeMillis()).thenReturn(timeStamp-1);
        when(dropBoxEntry1.getTag()).thenReturn(LOG_TAG);
        when(dropBoxEntry1.getInputStream())
            .thenReturn(new ByteArrayInputStream("Test data".getBytes()));
        when(dropBoxEntry1.getFlags()).thenReturn(0);

        DropBoxManager.Entry dropBoxEntry2 = mock(DropBoxManager.Entry.class);
        when(dropBoxEntry2.getTimeMillis()).thenReturn(timeStamp);
        when(dropBoxEntry2.getTag()).thenReturn(LOG_TAG);
        when(dropBoxEntry2.getInputStream())
            .thenReturn(new ByteArrayInputStream("Test data".getBytes()));
        when(dropBoxEntry2.getFlags()).thenReturn(0);

        when(mDropBoxManager.getNextEntry(anyString(), isA(Long.class)))
            .thenReturn(dropBoxEntry1)
            .thenReturn(dropBoxEntry2)
            .thenReturn(null);


        mDropBoxArtifactSource =
            new DropBoxArtifactSource(mDropBoxManager, mSettingsStore, mDefaultTags);


        // Both log entries are read and skipped before null ends the search.
        assertNull(mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));

        mDropBoxArtifactSource.saveCurrentIndex();
        // 1100 is the second log entry's time, so skipped entries still move the saved index.
        assertEquals(timeStamp, mSettingsStore.getLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
    }

    /**
     * Verifies getNextArtifact returns null if no new entries are found and the
     * saved index stays unchanged
     */
    @MediumTest
    public void testDropBoxNoNewCrashes() throws Exception {
        long timeStamp = 1100;
        // Seeds the stored index with 1100 before the source is built.
        mSettingsStore.saveLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, timeStamp);

        when(mDropBoxManager.getNextEntry(anyString(), isA(Long.class)))
            .thenReturn(null);

        mDropBoxArtifactSource =
            new DropBoxArtifactSource(mDropBoxManager, mSettingsStore, mDefaultTags);

        assertNull(mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));

        // No saveCurrentIndex call is made, so this checks only that a search that finds nothing
        // leaves the stored 1100 unchanged.
        assertEquals(timeStamp, mSettingsStore.getLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
    }

    /**
     * Verifies getNextArtifact and saveCurrentIndex function properly when all entries
     * in the dropbox are crashes
     */
    @MediumTest
    public void testDropBoxCrashTags() throws Exception {
        long timeStamp = 1100;
        DropBoxManager.Entry dropBoxEntry1 = mock(DropBoxManager.Entry.class);
        when(dropBoxEntry1.getTimeMillis()).thenReturn(timeStamp-1);
        when(dropBoxEntry1.getTag()).thenReturn("SYSTEM_TOMBSTONE");
        when(dropBoxEntry1.getInputStream())
            .thenReturn(new ByteArrayInputStream("Test data".getBytes()));
        when(dropBoxEntry1.getFlags()).thenReturn(0);

        DropBoxManager.Entry dropBoxEntry2 = mock(DropBoxManager.Entry.class);
        when(dropBoxEntry2.getTimeMillis()).thenReturn(timeStamp);
        when(dropBoxEntry2.getTag()).thenReturn("system_app_crash");
        when(dropBoxEntry2.getInputStream())
            .thenReturn(new ByteArrayInputStream("Test data".getBytes()));
        when(dropBoxEntry2.getFlags()).thenReturn(0);

        // Returns entry1 at 1099, then entry2 at 1100, then null.
        when(mDropBoxManager.getNextEntry(anyString(), isA(Long.class)))
            .thenReturn(dropBoxEntry1)
            .thenReturn(dropBoxEntry2)
            .thenReturn(null);


        mDropBoxArtifactSource =
            new DropBoxArtifactSource(mDropBoxManager, mSettingsStore, mDefaultTags);


        Artifact newArtifact =
            mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));
        // The first call stops at entry1, the first crash it meets, and leaves entry2 unread.
        assertEquals(dropBoxEntry1.getTag(), newArtifact.getTag());

        // Once the index is saved, the artifact source moves on to the next entry
        mDropBoxArtifactSource.saveCurrentIndex();
        newArtifact =
            mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));
        assertEquals(dropBoxEntry2.getTag(), newArtifact.getTag());

        mDropBoxArtifactSource.saveCurrentIndex();
        // The third stubbed return is null, so the search ends, and the stored index stays 1100
        // from the second save.
        assertNull(mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));
        assertEquals(timeStamp, mSettingsStore.getLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
    }

    /**
     * Verifies getNextArtifact and saveCurrentIndex function properly when there are crash
     * entries mixed with non-crash entries
     */
    @MediumTest
    public void testDropBoxCrashAndLogTags() throws Exception {
        long timeStamp = 1100;
        DropBoxManager.Entry dropBoxEntry1 = mock(DropBoxManager.Entry.class);
        // Times 1097 to 1100 fix the order of the four entries; only the third carries the log
        // tag.
        when(dropBoxEntry1.getTimeMillis()).thenReturn(timeStamp-3);
        when(dropBoxEntry1.getTag()).thenReturn("SYSTEM_TOMBSTONE");
        when(dropBoxEntry1.getInputStream())
            .thenReturn(new ByteArrayInputStream("Test data".getBytes()));
        when(dropBoxEntry1.getFlags()).thenReturn(0);

        DropBoxManager.Entry dropBoxEntry2 = mock(DropBoxManager.Entry.class);
        when(dropBoxEntry2.getTimeMillis()).thenReturn(timeStamp-2);
        when(dropBoxEntry2.getTag()).thenReturn("system_app_crash");
        when(dropBoxEntry2.getInputStream())
            .thenReturn(new ByteArrayInputStream("Test data".getBytes()));
        when(dropBoxEntry2.getFlags()).thenReturn(0);

        DropBoxManager.Entry dropBoxEntry3 = mock(DropBoxManager.Entry.class);
        when(dropBoxEntry3.getTimeMillis()).thenReturn(timeStamp-1);
        when(dropBoxEntry3.getTag()).thenReturn(LOG_TAG);
        when(dropBoxEntry3.getInputStream())
            .thenReturn(new ByteArrayInputStream("Test data".getBytes()));
        when(dropBoxEntry3.getFlags()).thenReturn(0);

        DropBoxManager.Entry dropBoxEntry4 = mock(DropBoxManager.Entry.class);
        when(dropBoxEntry4.getTimeMillis()).thenReturn(timeStamp);
        when(dropBoxEntry4.getTag()).thenReturn("SYSTEM_TOMBSTONE");
        when(dropBoxEntry4.getInputStream())
            .thenReturn(new ByteArrayInputStream("Test data".getBytes()));
        when(dropBoxEntry4.getFlags()).thenReturn(0);

        when(mDropBoxManager.getNextEntry(anyString(), isA(Long.class)))
            .thenReturn(dropBoxEntry1)
            .thenReturn(dropBoxEntry2)
            .thenReturn(dropBoxEntry3)
            .thenReturn(dropBoxEntry4)
            .thenReturn(null);

        mDropBoxArtifactSource =
            new DropBoxArtifactSource(mDropBoxManager, mSettingsStore, mDefaultTags);

        Artifact newArtifact =
            mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));
        assertEquals(dropBoxEntry1.getTag(), newArtifact.getTag());
        mDropBoxArtifactSource.saveCurrentIndex();

        newArtifact =
            mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));
        assertEquals(dropBoxEntry2.getTag(), newArtifact.getTag());

        mDropBoxArtifactSource.saveCurrentIndex();

        // This call reads the log entry at 1099, passes over it, and returns the tombstone at
        // 1100.
        newArtifact =
            mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));
        assertEquals(dropBoxEntry4.getTag(), newArtifact.getTag());
        mDropBoxArtifactSource.saveCurrentIndex();
        assertNull(mDropBoxArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));

        // The last saved index is the final tombstone's time, 1100.
        assertEquals(timeStamp, mSettingsStore.getLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
    }
}
