/*
 * Exercises RamDumpArtifactSource against real directories created under the app's files
 * directory, checking when getNextArtifact returns null and when it returns a RAMDUMP_KMSG_LOG
 * artifact read from an rd<n>/kmsg.log file. setUp removes rd1 to rd3 before each test so results
 * do not depend on earlier runs. The value stored under RAMDUMP_TIME_INDEX_KEY decides which dumps
 * count as new: a directory whose lastModified equals the stored value is skipped. Newer dumps are
 * returned oldest first, one per call, while the same source and settings store are kept between
 * calls.
 */
package com.amazon.device.crashmanager;

import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.MediumTest;

import com.amazon.client.metrics.NullMetricEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RamDumpArtifactSourceTest extends AndroidTestCase
{
    @Override
    public void setUp()
    {
        // Ensure ramdump directories and files don't exist before each test
        RamDumpTestUtil.deleteRamDumpDirectories(getContext());
    }

    @MediumTest
    public void testRamDumpPartitionMissing()
    {
        // The root path does not exist, and the source is expected to report that as null rather
        // than throw.
        RamDumpArtifactSource ramDumpArtifactSource =
                new RamDumpArtifactSource("/non-existent-directory/", new MockSettingsStore());

        // Returns null since /non-existent-directory doesn't exist
        assertNull(ramDumpArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));
    }


    @MediumTest
    public void testNoRamDumpsAvailable() throws IOException
    {
        // The files directory exists, but setUp has just removed every rd directory inside it.
        RamDumpArtifactSource ramDumpArtifactSource =
                new RamDumpArtifactSource(getContext().getFilesDir().getAbsolutePath(), new MockSettingsStore());

        // Returns null since no ramdump files exist
        assertNull(ramDumpArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));
    }

    @MediumTest
    public void testNoNewRamDumpsAvailable() throws IOException
    {
        File ramdumpDir =  RamDumpTestUtil.generateRamDumpDirectory(getContext(), 1);
        SettingsStore settingsStore = new MockSettingsStore();
        // Storing rd1's own modification time makes it count as already reported, so the only dump
        // present is not new.
        settingsStore.saveLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, ramdumpDir.lastModified());

        RamDumpArtifactSource ramDumpArtifactSource =
                new RamDumpArtifactSource(getContext().getFilesDir().getAbsolutePath(), settingsStore);

        // Returns null since no new ramdump files exist,
        // since the ramdump's last modified time is already stored as the index
        assertNull(ramDumpArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));
    }

    @MediumTest
    public void testKmsgLogFileMissingInRamDumpFolder() throws IOException
    {
        // this doesn't generate kmsg file
        RamDumpTestUtil.generateRamDumpDirectory(getContext(), 1);

        // rd1 exists and the settings store is empty, so the missing kmsg.log is the only reason
        // left for the null result.
        RamDumpArtifactSource ramDumpArtifactSource =
                new RamDumpArtifactSource(getContext().getFilesDir().getAbsolutePath(), new MockSettingsStore());

        // Returns null since kmsg log file is missing
        assertNull(ramDumpArtifactSource.getNextArtifact(new NullMetricEvent("test", "test")));
    }


    @MediumTest
    public void testInvalidRamDumpDirectoryAvailable() throws IOException
    {
        final String kmsgFileContents = "this is a test";

        // Create a ramdump folder that is expected to be ignored
        File ramdumpDir1 = RamDumpTestUtil.generateRamDumpDirectory(getContext(), 4);
        // A directory named rd4 that does contain a kmsg.log is still expected to yield null, even
        // with an empty settings store.
        RamDumpTestUtil.generateKmsgLogFile(ramdumpDir1, kmsgFileContents);
        SettingsStore settingsStore = new MockSettingsStore();

        RamDumpArtifactSource ramDumpArtifactSource =
                new RamDumpArtifactSource(getContext().getFilesDir().getAbsolutePath(), settingsStore);

        Artifact ramdumpArtifact;

        ramdumpArtifact = ramDumpArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));

        // Should get null since the ramdump directory is invalid
        assertNull(ramdumpArtifact);
    }


    @MediumTest
    public void testOneRamDumpAvailable() throws IOException
    {
        final String kmsgFileContents = "this is a test";

        // Generate first ramdump
        File ramdumpDir1 = RamDumpTestUtil.generateRamDumpDirectory(getContext(), 1);
        File kmsgLogFile = RamDumpTestUtil.generateKmsgLogFile(ramdumpDir1, kmsgFileContents);
        SettingsStore settingsStore = new MockSettingsStore();

        RamDumpArtifactSource ramDumpArtifactSource =
                new RamDumpArtifactSource(getContext().getFilesDir().getAbsolutePath(), settingsStore);

        Artifact ramdumpArtifact;

        // Test we get the first ramdump
        ramdumpArtifact = ramDumpArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));
        // The creation time equals the rd directory's mtime, which writing kmsg.log updates, as
        // in testMultipleRamDumpsAvailable.
        assertEquals(ramdumpArtifact.getTag(), "RAMDUMP_KMSG_LOG");
        assertEquals(ramdumpArtifact.getCreationTimeUTCMillis(), ramdumpDir1.lastModified());

        // The buffer is sized to the string's length; since the contents are ASCII, each byte is
        // one char, and the single read is expected to fill it for the comparison below.
        char[] buffer = new char[kmsgFileContents.length()];
        InputStreamReader isr = new InputStreamReader(ramdumpArtifact.getInputStream());
        try
        {
            isr.read(buffer);
        }
        finally
        {
            isr.close();
        }
        assertEquals(kmsgFileContents, new String(buffer));
    }

    @MediumTest
    public void testMultipleRamDumpsAvailable() throws IOException, InterruptedException
    {
        final String kmsgFileContents = "this is a test";

        // Prepare the index to be somewhere in the middle
        File ramdumpDir1 = RamDumpTestUtil.generateRamDumpDirectory(getContext(), 1);
        RamDumpTestUtil.generateKmsgLogFile(ramdumpDir1, kmsgFileContents);
        // Update the last modified time cache in settings store
        SettingsStore settingsStore = new MockSettingsStore();
        // Setting the index to rd1's modification time makes rd1 count as already reported, so
        // only dumps created after it are new.
        settingsStore.saveLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, ramdumpDir1.lastModified());

        // Create ramdump folder 2 && 3
        Thread.sleep(1000);
        // The one-second pauses before rd2 and rd3 give each a later modification time than rd1's
        // stored value and than each other, so the time order is rd1 < rd2 < rd3.
        File ramdumpDir2 = RamDumpTestUtil.generateRamDumpDirectory(getContext(), 2);
        RamDumpTestUtil.generateKmsgLogFile(ramdumpDir2, kmsgFileContents);
        Thread.sleep(1000);
        File ramdumpDir3 = RamDumpTestUtil.generateRamDumpDirectory(getContext(), 3);
        RamDumpTestUtil.generateKmsgLogFile(ramdumpDir3, kmsgFileContents);

        RamDumpArtifactSource ramDumpArtifactSource =
                new RamDumpArtifactSource(getContext().getFilesDir().getAbsolutePath(), settingsStore);

        Artifact ramdumpArtifact;

        // Test we get the ramdump2
        ramdumpArtifact = ramDumpArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));
        assertEquals(ramdumpArtifact.getTag(), "RAMDUMP_KMSG_LOG");
        // rd2 comes first because it is the oldest directory newer than the stored index.
        assertEquals(ramdumpArtifact.getCreationTimeUTCMillis(), ramdumpDir2.lastModified());

        char[] buffer = new char[kmsgFileContents.length()];
        InputStreamReader isr = new InputStreamReader(ramdumpArtifact.getInputStream());
        try
        {
            isr.read(buffer);
        }
        finally
        {
            isr.close();
        }
        assertEquals(kmsgFileContents, new String(buffer));

        // test again to get ramdump3
        ramdumpArtifact = ramDumpArtifactSource.getNextArtifact(new NullMetricEvent("test", "test"));
        // The same source returns rd3 on the second call instead of rd2 again, so each call moves
        // past the dump it has just returned.
        assertEquals(ramdumpArtifact.getTag(), "RAMDUMP_KMSG_LOG");
        assertEquals(ramdumpArtifact.getCreationTimeUTCMillis(), ramdumpDir3.lastModified());

        buffer = new char[kmsgFileContents.length()];
        // A new reader over the second artifact's stream, closed in finally just like the first.
        isr = new InputStreamReader(ramdumpArtifact.getInputStream());
        try
        {
            isr.read(buffer);
        }
        finally
        {
            isr.close();
        }
        assertEquals(kmsgFileContents, new String(buffer));
    }
}
