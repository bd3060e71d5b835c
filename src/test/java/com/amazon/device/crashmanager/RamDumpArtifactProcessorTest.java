/*
 * Feeds RamDumpArtifactProcessor.addHeaders an in-memory kernel log and a mocked Artifact, writes
 * the result into a StringWriter, splits that output on newlines and checks the header lines by
 * position. All four tests start with the same five modem-reset log lines and differ only in the
 * lines that follow, so the CrashDescriptor header, or its absence, is the only thing that changes
 * from case to case. setUp builds a fresh processor before every test, so no state carries over
 * between them. The first two output lines are never inspected; checks begin at index 2 and follow
 * a fixed order: CrashTimeUTC, CrashType, OsBuildNumber, ContentType, Build, then CrashDescriptor.
 */
package com.amazon.device.crashmanager;

import android.os.Build;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.amazon.device.utils.DetUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.mockito.Mockito;

public class RamDumpArtifactProcessorTest extends AndroidTestCase
{
    /**
     * Replaced by setUp before each test, so each test gets its own processor.
     */
    private RamDumpArtifactProcessor mRamDumpArtifactProcessor;

    @Override
    public void setUp() throws Exception
    {
        DetUtil detUtil = new DetUtil();
        // No assertion below looks at the device type or dsn strings passed here.
        mRamDumpArtifactProcessor = new RamDumpArtifactProcessor(detUtil, "deviceType", "dsn");
    }

    @SmallTest
    public void testAddHeadersFromKernelPanicReset() throws Exception
    {
        // A modem subsystem kernel panic and reboot
        StringBuilder crashFile = new StringBuilder();

        crashFile.append("<3>[ 1385.860308] SMSM: Modem SMSM state changed to SMSM_RESET.\n");
        crashFile.append("<3>[ 1385.866168] Notify: start reset\n");
        crashFile.append("<3>[ 1385.869433] Modem SMSM state changed to SMSM_RESET\n");
        crashFile.append("<3>[ 1385.869433] Probable err_fatal on the modem. Calling subsystem restart...\n");
        crashFile.append("<6>[ 1385.882130] subsys-restart: subsystem_restart(): Restart sequence requested for modem, restart_level = 1.\n");
        // This is the line the descriptor comes from: the expected value is its text after the
        // "<0>" tag and the bracketed timestamp, from "Kernel panic" to the final period, and the
        // backtrace line after it is not included.
        crashFile.append("<0>[ 1385.890858] Kernel panic - not syncing: subsys-restart: Resetting the SoC - modem crashed.\n");
        crashFile.append("<4>[ 1385.898977] [<c010c65c>] (unwind_backtrace+0x0/0x12c) from [<c07713e8>] (panic+0x70/0x19c)\n");

        // getBytes uses the platform default charset, which is harmless here because every log
        // line is plain ASCII.
        InputStream inputStream = new ByteArrayInputStream(crashFile.toString().getBytes());

        Artifact artifact = Mockito.mock(Artifact.class);
        // Only these two getters are stubbed, and their values come back verbatim in the headers,
        // e.g. 1000L is written as "CrashTimeUTC: 1000" and the tag as "CrashType:
        // RAMDUMP_KMSG_LOG".
        Mockito.when(artifact.getTag()).thenReturn("RAMDUMP_KMSG_LOG");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);

        // The reader is passed to addHeaders unread, so the processor scans the log from its first
        // line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);

        StringWriter writer = new StringWriter();

        mRamDumpArtifactProcessor.addHeaders(artifact, reader, writer);

        // split drops trailing empty strings, so a final newline in the output adds no entry;
        // eight entries means two leading lines plus the six headers checked below.
        String bodyStrings[] = writer.getBuffer().toString().split("\n");

        // Will contain header strings, a space then the contents of the file
        assertEquals(8, bodyStrings.length);

        int bodyStringIndex = 2;
        assertEquals(bodyStrings[bodyStringIndex++], "CrashTimeUTC: 1000");
        assertEquals(bodyStrings[bodyStringIndex++], "CrashType: RAMDUMP_KMSG_LOG");
        // Expected value is read from the device running the test, so the check holds on any
        // build.
        assertEquals(bodyStrings[bodyStringIndex++], "OsBuildNumber: " + Build.VERSION.INCREMENTAL);
        assertEquals(bodyStrings[bodyStringIndex++], "ContentType: Diagnostic");
        // The Build value differs from device to device, so only its prefix is checked.
        assertTrue(bodyStrings[bodyStringIndex++].contains("Build: "));
        assertEquals(
                bodyStrings[bodyStringIndex++],
                "CrashDescriptor: Kernel panic - not syncing: subsys-restart: "
                        + "Resetting the SoC - modem crashed.");
    }

    @SmallTest
    public void testAddHeadersFromOopsReset() throws Exception
    {
        // A modem subsystem kernel panic and reboot
        StringBuilder crashFile = new StringBuilder();

        crashFile.append("<3>[ 1385.860308] SMSM: Modem SMSM state changed to SMSM_RESET.\n");
        crashFile.append("<3>[ 1385.866168] Notify: start reset\n");
        crashFile.append("<3>[ 1385.869433] Modem SMSM state changed to SMSM_RESET\n");
        crashFile.append("<3>[ 1385.869433] Probable err_fatal on the modem. Calling subsystem restart...\n");
        crashFile.append("<6>[ 1385.882130] subsys-restart: subsystem_restart(): Restart sequence requested for modem, restart_level = 1.\n");
        // For an Oops the expected descriptor starts at "Oops", dropping the "Internal error: "
        // prefix as well as the tag and timestamp; the "Modules linked in" line after it is not
        // included.
        crashFile.append("<0>[ 4824.850480] Internal error: Oops - BUG: 0 [#1] PREEMPT SMP\n");
        crashFile.append("<4>[ 4824.855943] Modules linked in: [last unloaded: ath6kl_cfg80211]\n");

        InputStream inputStream = new ByteArrayInputStream(crashFile.toString().getBytes());

        Artifact artifact = Mockito.mock(Artifact.class);
        Mockito.when(artifact.getTag()).thenReturn("RAMDUMP_KMSG_LOG");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);

        StringWriter writer = new StringWriter();

        mRamDumpArtifactProcessor.addHeaders(artifact, reader, writer);

        String bodyStrings[] = writer.getBuffer().toString().split("\n");

        // Will contain header strings, a space then the contents of the file
        assertEquals(8, bodyStrings.length);

        int bodyStringIndex = 2;
        assertEquals(bodyStrings[bodyStringIndex++], "CrashTimeUTC: 1000");
        assertEquals(bodyStrings[bodyStringIndex++], "CrashType: RAMDUMP_KMSG_LOG");
        assertEquals(bodyStrings[bodyStringIndex++], "OsBuildNumber: " + Build.VERSION.INCREMENTAL);
        assertEquals(bodyStrings[bodyStringIndex++], "ContentType: Diagnostic");
        assertTrue(bodyStrings[bodyStringIndex++].contains("Build: "));
        assertEquals(
                bodyStrings[bodyStringIndex++],
                "CrashDescriptor: Oops - BUG: 0 [#1] PREEMPT SMP");
    }

    @SmallTest
    public void testAddHeadersFromOutOfMemoryReset() throws Exception
    {
        // A modem subsystem kernel panic and reboot due to out of memory
        StringBuilder crashFile = new StringBuilder();

        crashFile.append("<3>[ 1385.860308] SMSM: Modem SMSM state changed to SMSM_RESET.\n");
        crashFile.append("<3>[ 1385.866168] Notify: start reset\n");
        crashFile.append("<3>[ 1385.869433] Modem SMSM state changed to SMSM_RESET\n");
        crashFile.append("<3>[ 1385.869433] Probable err_fatal on the modem. Calling subsystem restart...\n");
        crashFile.append("<6>[ 1385.882130] subsys-restart: subsystem_restart(): Restart sequence requested for modem, restart_level = 1.\n");
        // The timestamp here is padded with extra spaces inside the brackets. The expected
        // descriptor is "Out of memory:" followed directly by the process name from the
        // parentheses, ndroid.calendar, leaving out the pid, the score and the following "Killed
        // process" line.
        crashFile.append("<3>[  639.108072] Out of memory: Kill process 3112 (ndroid.calendar) score 700 or sacrifice child\n");
        crashFile.append("<3>[  639.116435] Killed process 3112 (ndroid.calendar) total-vm:457004kB, anon-rss:22632kB, file-rss:12324k\n");

        InputStream inputStream = new ByteArrayInputStream(crashFile.toString().getBytes());

        Artifact artifact = Mockito.mock(Artifact.class);
        Mockito.when(artifact.getTag()).thenReturn("RAMDUMP_KMSG_LOG");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);

        StringWriter writer = new StringWriter();

        mRamDumpArtifactProcessor.addHeaders(artifact, reader, writer);

        String bodyStrings[] = writer.getBuffer().toString().split("\n");

        // Will contain header strings, a space then the contents of the file
        assertEquals(8, bodyStrings.length);

        int bodyStringIndex = 2;
        assertEquals(bodyStrings[bodyStringIndex++], "CrashTimeUTC: 1000");
        assertEquals(bodyStrings[bodyStringIndex++], "CrashType: RAMDUMP_KMSG_LOG");
        assertEquals(bodyStrings[bodyStringIndex++], "OsBuildNumber: " + Build.VERSION.INCREMENTAL);
        assertEquals(bodyStrings[bodyStringIndex++], "ContentType: Diagnostic");
        assertTrue(bodyStrings[bodyStringIndex++].contains("Build: "));
        assertEquals(bodyStrings[bodyStringIndex++], "CrashDescriptor: Out of memory:ndroid.calendar");
    }

    @SmallTest
    public void testAddHeadersFromResetNoParseableCause() throws Exception
    {
        // A modem subsystem kernel panic and reboot
        StringBuilder crashFile = new StringBuilder();

        crashFile.append("<3>[ 1385.860308] SMSM: Modem SMSM state changed to SMSM_RESET.\n");
        crashFile.append("<3>[ 1385.866168] Notify: start reset\n");
        crashFile.append("<3>[ 1385.869433] Modem SMSM state changed to SMSM_RESET\n");
        crashFile.append("<3>[ 1385.869433] Probable err_fatal on the modem. Calling subsystem restart...\n");
        // Only the shared reset lines are present, so there is no panic, Oops or out-of-memory
        // line to build a descriptor from.
        crashFile.append("<6>[ 1385.882130] subsys-restart: subsystem_restart(): Restart sequence requested for modem, restart_level = 1.\n");

        InputStream inputStream = new ByteArrayInputStream(crashFile.toString().getBytes());

        Artifact artifact = Mockito.mock(Artifact.class);
        Mockito.when(artifact.getTag()).thenReturn("RAMDUMP_KMSG_LOG");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);

        StringWriter writer = new StringWriter();

        mRamDumpArtifactProcessor.addHeaders(artifact, reader, writer);

        String bodyStrings[] = writer.getBuffer().toString().split("\n");

        // Will contain header strings not including the "CrashDescriptor"
        assertEquals(7, bodyStrings.length);

        // Index 6 is not checked here. The total of seven entries, one fewer than in the other
        // tests, is what shows that no CrashDescriptor line was written.
        int bodyStringIndex = 2;
        assertEquals(bodyStrings[bodyStringIndex++], "CrashTimeUTC: 1000");
        assertEquals(bodyStrings[bodyStringIndex++], "CrashType: RAMDUMP_KMSG_LOG");
        assertEquals(bodyStrings[bodyStringIndex++], "OsBuildNumber: " + Build.VERSION.INCREMENTAL);
        assertEquals(bodyStrings[bodyStringIndex++], "ContentType: Diagnostic");
    }
}
