package com.amazon.device.crashmanager;

import android.os.Build;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.amazon.device.utils.DetUtil;

import java.io.ByteArrayInputStream;

import org.mockito.Mockito;

/**
 * The whole report that processArtifact makes, through the diagnostic processor, and the friendly
 * names that the processors look up.
 */
public class ArtifactProcessorTest extends AndroidTestCase {

    @SmallTest
    public void testProcessDiagnosticArtifact() throws Exception {
        final String kmsg = "<6>[   12.000000] init: starting\n"
                + "<0>[   13.500000] Kernel panic - not syncing: Watchdog detected hard LOCKUP\n"
                + "<0>[   13.600000] Internal error: Oops - BUG: 0 [#1] PREEMPT SMP\n";
        Artifact artifact = Mockito.mock(Artifact.class);
        Mockito.when(artifact.getTag()).thenReturn("SYSTEM_LAST_KMSG");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(2000L);
        Mockito.when(artifact.getInputStream()).thenReturn(new ByteArrayInputStream(kmsg.getBytes("UTF-8")));

        String report = new DiagnosticArtifactProcessor(new DetUtil(), "deviceType", "dsn").processArtifact(artifact);

        // The headers, a blank line, then the whole log; the first match gives the descriptor.
        assertEquals("DeviceType: deviceType\n"
                + "DeviceSerialNumber: dsn\n"
                + "CrashTimeUTC: 2000\n"
                + "CrashType: SYSTEM_LAST_KMSG\n"
                + "OsBuildNumber: " + Build.VERSION.INCREMENTAL + "\n"
                + "ContentType: Diagnostic\n"
                + "Build: " + Build.FINGERPRINT + "\n"
                + "CrashDescriptor: Kernel panic - not syncing: Watchdog detected hard LOCKUP\n"
                + "\n"
                + kmsg, report);
    }

    @SmallTest
    public void testPackageNameToAmazonFriendlyName() {
        AmazonPackageLookup lookup = new AmazonPackageLookup(getContext().getPackageManager());
        // An installed package gives its label; an unknown one, the name itself.
        assertEquals("CrashManager", lookup.packageNameToAmazonFriendlyName(getContext().getPackageName()));
        assertEquals("com.example.unknown", lookup.packageNameToAmazonFriendlyName("com.example.unknown"));
    }
}
