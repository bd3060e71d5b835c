/*
 * Runs the native crash processor against a fixed tombstone text held in memory. setUp builds a
 * fresh processor for each test from a real DetUtil, fixed device type and dsn strings, a mocked
 * name lookup and a mocked metric event. Each test then wraps the tombstone in a mocked Artifact
 * whose tag, creation time and input stream are stubbed. The first test calls addHeaders directly
 * with a reader over the text and checks the header lines it emits, in order. The second runs the
 * whole processArtifact path and checks that words from the input survive into the message.
 */
package com.amazon.device.crashmanager;

import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.os.Build;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.device.utils.DetUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

/**
 * As an AndroidTestCase it runs on a device or emulator, so Build.VERSION values read below are
 * those of that device.
 */
public class NativeCrashArtifactProcessorTest extends AndroidTestCase {

    /**
     * setUp runs before each test and rebuilds this field, so the two tests share no processor
     * state.
     */
    private NativeCrashArtifactProcessor mNativeCrashArtifactProcessor;

    @Override
    public void setUp() throws Exception {
        // DetUtil is a real instance, not a mock, so whatever it contributes to the output is
        // computed for real.
        DetUtil detUtil = new DetUtil();
        MetricEvent metricEvent = mock(MetricEvent.class);
        AmazonPackageLookup nameLookup = mock(AmazonPackageLookup.class);
        // isA(String.class) matches any non-null String, so every lookup returns this fixed name
        // whatever package name the processor passes in.
        when(nameLookup.packageNameToAmazonFriendlyName(isA(String.class))).thenReturn("com.example.CrashExample");
        // The same MetricEvent mock fills both metric parameters, so calls on either land on one
        // object, and none of them are verified here.
        mNativeCrashArtifactProcessor = new NativeCrashArtifactProcessor(detUtil, "deviceType", "dsn",
                nameLookup, metricEvent, metricEvent);

    }

    @SmallTest
    public void testAddHeadersFromNativeCrash() throws Exception {
        // The first five lines are "Key: value" pairs that this test expects to reappear verbatim
        // as headers; after the blank line and the star separator come the fingerprint, pid,
        // signal, register and frame lines.
        StringBuilder crashFile = new StringBuilder();
        crashFile.append("Build: Android/full_blah_maguro/maguro:4.0.3/IML74K/eng.builder.20120507.152946:eng/test-keys\n");
        crashFile.append("Hardware: tuna\n");
        crashFile.append("Bootloader: PRIMEKJ10\n");
        crashFile.append("Radio: unknown\n");
        crashFile.append("Kernel: Linux version 3.0.8-g49a0ff3 (android-build@apa28.mtv.corp.google.com) (gcc version 4.4.3 (GCC) ) #1 SMP PREEMPT Tue Dec 13 16:58:20 PST 2011\n");
        crashFile.append("\n");
        crashFile.append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n");
        crashFile.append("Build fingerprint: 'Android/full_blah_maguro/maguro:4.0.3/IML74K/eng.builder.20120507.152946:eng/test-keys'\n");
        crashFile.append("pid: 15157, tid: 15157  >>> com.example.CrashExample <<<\n");
        crashFile.append("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 00000008\n");
        crashFile.append(" r0 51ac8880  r1 00000008  r2 586bc248  r3 bedba630\n");
        crashFile.append(" r4 00000000  r5 000002d0  r6 bedba600  r7 bedba600\n");
        crashFile.append(" r8 01c9c380  r9 00000000  10 594f70dd  fp bedba684\n");
        crashFile.append(" ip 4008d108  sp bedba5c8  lr 586baa47  pc 586bb4b6  cpsr 00000030\n");
        crashFile.append(" d0  6e20736920726561  d1  6974696e6920746c\n");
        crashFile.append(" d2  0000000000000069  d3  000000000000007a\n");
        crashFile.append(" d4  5d955d945d945e94  d5  61945d945d945d94\n");
        crashFile.append(" d6  5d945f9455946794  d7  5e945e945e945e94\n");
        crashFile.append(" d8  0000000000000000  d9  4044dbcd182b1346\n");
        crashFile.append(" d10 bffce61cf8f61635  d11 3fd34413509f79fe\n");
        crashFile.append(" d12 3ddb7cdfd9d7bdbb  d13 0000000000000000\n");
        crashFile.append(" d14 0000000000000000  d15 0000000000000000\n");
        crashFile.append(" d16 3fe62b0000000000  d17 3e3962f3562b0000\n");
        crashFile.append(" d18 3fe0000000000000  d19 3fe00000032c5e6b\n");
        crashFile.append(" d20 3f6985faafe82bc9  d21 3f2d33b1bf3231c6\n");
        crashFile.append(" d22 3ccd320f934f6b7c  d23 3fa24cf38ba89bd3\n");
        crashFile.append(" d24 bf9f92a365d01810  d25 405c3b63c9570510\n");
        crashFile.append(" d26 3fbbfa6fa5c1e5a4  d27 4025e7f4f7c95f97\n");
        crashFile.append(" d28 3f924cf38ba89bd3  d29 3f72afe2ea8c4869\n");
        crashFile.append(" d30 3ff0000000000000  d31 3f82afe2ea8c4869\n");
        crashFile.append(" scr 20000013\n");
        crashFile.append("\n");
        // Unlike the second test, no "backtrace:" line precedes these frames.
        crashFile.append("         #00  pc 000024b6  /system/lib/libglcamerapreview_jni.so (_ZN7Tracker7onFrameERKN2cv3MatE)\n");
        crashFile.append("         #01  pc 00001a42  /system/lib/libglcamerapreview_jni.so (onFrame)\n");
        crashFile.append("         #02  pc 00001aae  /system/lib/libglcamerapreview_jni.so (Java_com_blah_samples_glcamerapreview_Tracker_onFrame)\n");
        crashFile.append("         #03  pc 0001ebf0  /system/lib/libdvm.so (dvmPlatformInvoke)\n");
        crashFile.append("         #04  pc 00058eac  /system/lib/libdvm.so (_Z16dvmCallJNIMethodPKjP6JValuePK6MethodP6Thread)\n");

        // getBytes uses the platform default charset, as does the InputStreamReader below; the
        // text is plain ASCII, so both sides decode it the same way.
        InputStream is = new ByteArrayInputStream(crashFile.toString().getBytes());
        Artifact artifact = mock(Artifact.class);
        when(artifact.getTag()).thenReturn("SYSTEM_TOMBSTONE");
        // This value is expected back as the header line "CrashTimeUTC: 1000".
        when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);
        when(artifact.getInputStream()).thenReturn(is);

        StringWriter out = new StringWriter();
        // The reader and the stubbed getInputStream share one ByteArrayInputStream, so whichever
        // reads first consumes the bytes; addHeaders is handed this reader explicitly.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
        mNativeCrashArtifactProcessor.addHeaders(artifact, reader, out);

        // String.split drops trailing empty strings, so a final newline in the output adds no
        // element to the count below.
        String[] bodyStrings = out.getBuffer().toString().split("\n");

        // Thirteen lines in all, of which indices 2 through 12 are checked one by one, eleven
        // assertions.
        assertEquals(13, bodyStrings.length);
        // Starting at 2 skips the two leading lines, whose content this test does not pin down.
        int bodyStringIndex = 2;
        assertEquals(bodyStrings[bodyStringIndex++], "CrashTimeUTC: " + "1000");
        assertEquals(bodyStrings[bodyStringIndex++], "CrashType: " + "SYSTEM_TOMBSTONE");
        // The expected value comes from the device running the test, not from the tombstone's
        // Build line, so this header differs between devices while the assertion still holds.
        assertEquals(bodyStrings[bodyStringIndex++], "OsBuildNumber: " + Build.VERSION.INCREMENTAL);
        assertEquals(bodyStrings[bodyStringIndex++], "ContentType: NativeCrash");
        // These five headers equal the first five input lines without their newline, in the same
        // order.
        assertEquals(bodyStrings[bodyStringIndex++], "Build: Android/full_blah_maguro/maguro:4.0.3/IML74K/eng.builder.20120507.152946:eng/test-keys");
        assertEquals(bodyStrings[bodyStringIndex++], "Hardware: tuna");
        assertEquals(bodyStrings[bodyStringIndex++], "Bootloader: PRIMEKJ10");
        assertEquals(bodyStrings[bodyStringIndex++], "Radio: unknown");
        assertEquals(bodyStrings[bodyStringIndex++], "Kernel: Linux version 3.0.8-g49a0ff3 (android-build@apa28.mtv.corp.google.com) (gcc version 4.4.3 (GCC) ) #1 SMP PREEMPT Tue Dec 13 16:58:20 PST 2011");
        // The mocked lookup's return value and the name in the pid line are the same string, so
        // this check passes whichever of the two the processor reports.
        assertEquals(bodyStrings[bodyStringIndex++], "Process: " + "com.example.CrashExample");
        // This expected value follows NativeCrashArtifactProcessor's descriptor rule for the tombstone
        // above. Changing any input line that feeds the descriptor, or how it is computed, changes it.
        assertEquals(bodyStrings[bodyStringIndex++], "CrashDescriptor: " + "77e042b3f8bbe36f66089d4788211a0e9c479ac9");

    }

    /**
     * Verify that the processed message still contains words taken from the crash file.
     */
    @SmallTest
    public void testConstructMessageFromNativeCrashEncryptsProperly() throws Exception {
        // Same tombstone as the first test, except that a "backtrace:" line precedes the stack
        // frames.
        StringBuilder crashFile = new StringBuilder();
        crashFile.append("Build: Android/full_blah_maguro/maguro:4.0.3/IML74K/eng.builder.20120507.152946:eng/test-keys\n");
        crashFile.append("Hardware: tuna\n");
        crashFile.append("Bootloader: PRIMEKJ10\n");
        crashFile.append("Radio: unknown\n");
        crashFile.append("Kernel: Linux version 3.0.8-g49a0ff3 (android-build@apa28.mtv.corp.google.com) (gcc version 4.4.3 (GCC) ) #1 SMP PREEMPT Tue Dec 13 16:58:20 PST 2011\n");
        crashFile.append("\n");
        crashFile.append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n");
        crashFile.append("Build fingerprint: 'Android/full_blah_maguro/maguro:4.0.3/IML74K/eng.builder.20120507.152946:eng/test-keys'\n");
        crashFile.append("pid: 15157, tid: 15157  >>> com.example.CrashExample <<<\n");
        crashFile.append("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 00000008\n");
        crashFile.append(" r0 51ac8880  r1 00000008  r2 586bc248  r3 bedba630\n");
        crashFile.append(" r4 00000000  r5 000002d0  r6 bedba600  r7 bedba600\n");
        crashFile.append(" r8 01c9c380  r9 00000000  10 594f70dd  fp bedba684\n");
        crashFile.append(" ip 4008d108  sp bedba5c8  lr 586baa47  pc 586bb4b6  cpsr 00000030\n");
        crashFile.append(" d0  6e20736920726561  d1  6974696e6920746c\n");
        crashFile.append(" d2  0000000000000069  d3  000000000000007a\n");
        crashFile.append(" d4  5d955d945d945e94  d5  61945d945d945d94\n");
        crashFile.append(" d6  5d945f9455946794  d7  5e945e945e945e94\n");
        crashFile.append(" d8  0000000000000000  d9  4044dbcd182b1346\n");
        crashFile.append(" d10 bffce61cf8f61635  d11 3fd34413509f79fe\n");
        crashFile.append(" d12 3ddb7cdfd9d7bdbb  d13 0000000000000000\n");
        crashFile.append(" d14 0000000000000000  d15 0000000000000000\n");
        crashFile.append(" d16 3fe62b0000000000  d17 3e3962f3562b0000\n");
        crashFile.append(" d18 3fe0000000000000  d19 3fe00000032c5e6b\n");
        crashFile.append(" d20 3f6985faafe82bc9  d21 3f2d33b1bf3231c6\n");
        crashFile.append(" d22 3ccd320f934f6b7c  d23 3fa24cf38ba89bd3\n");
        crashFile.append(" d24 bf9f92a365d01810  d25 405c3b63c9570510\n");
        crashFile.append(" d26 3fbbfa6fa5c1e5a4  d27 4025e7f4f7c95f97\n");
        crashFile.append(" d28 3f924cf38ba89bd3  d29 3f72afe2ea8c4869\n");
        crashFile.append(" d30 3ff0000000000000  d31 3f82afe2ea8c4869\n");
        crashFile.append(" scr 20000013\n");
        crashFile.append("\n");
        crashFile.append("backtrace:\n");
        crashFile.append("         #00  pc 000024b6  /system/lib/libglcamerapreview_jni.so (_ZN7Tracker7onFrameERKN2cv3MatE)\n");
        crashFile.append("         #01  pc 00001a42  /system/lib/libglcamerapreview_jni.so (onFrame)\n");
        crashFile.append("         #02  pc 00001aae  /system/lib/libglcamerapreview_jni.so (Java_com_blah_samples_glcamerapreview_Tracker_onFrame)\n");
        crashFile.append("         #03  pc 0001ebf0  /system/lib/libdvm.so (dvmPlatformInvoke)\n");
        crashFile.append("         #04  pc 00058eac  /system/lib/libdvm.so (_Z16dvmCallJNIMethodPKjP6JValuePK6MethodP6Thread)\n");

        InputStream is = new ByteArrayInputStream(crashFile.toString().getBytes());

        // The tag and creation time are stubbed as in the first test, though only the message
        // content is asserted here.
        Artifact artifact = mock(Artifact.class);
        when(artifact.getTag()).thenReturn("SYSTEM_TOMBSTONE");
        when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);
        when(artifact.getInputStream()).thenReturn(is);

        // processArtifact takes only the artifact, so the tombstone text can reach it only through
        // the stubbed getInputStream.
        String message = mNativeCrashArtifactProcessor.processArtifact(artifact);
        // In the input, "camera" occurs only inside the libglcamerapreview_jni.so library name on
        // the frame lines.
        assertTrue(message.contains("camera"));
        // "tuna" comes from the Hardware line.
        assertTrue(message.contains("tuna"));
        // contains is case-sensitive, and the Build and fingerprint lines spell it "Android", so
        // in the input the lowercase word occurs only in the Kernel line.
        assertTrue(message.contains("android"));
        // "maguro" occurs in both the Build line and the build fingerprint line.
        assertTrue(message.contains("maguro"));
    }
}
