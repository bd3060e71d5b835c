/*
 * Unit tests for the Java crash processor. Each test builds the same crash text: a block of key:
 * value headers, a blank line, then an exception and its stack frames. It wraps that text in a
 * stream and pairs it with a mocked Artifact that supplies a tag and a creation time. Two tests
 * pass a reader to addHeaders and compare the written lines one by one. The third calls
 * processArtifact, which reads the artifact's own stream, and checks that fragments of the text
 * reach the message. setUp builds a fresh processor before every test method, so no state carries
 * from one test to the next.
 */
package com.amazon.device.crashmanager;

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

import org.mockito.Mockito;

/**
 * Tests for the JavaCrash ArtifactProcessor
 */
public class JavaCrashArtifactProcessorTest extends AndroidTestCase {

    /**
     * Replaced in setUp before each test method by the AndroidTestCase lifecycle.
     */
    private JavaCrashArtifactProcessor mJavaCrashArtifactProcessor;

    public JavaCrashArtifactProcessorTest() {
        super();
    }

    @Override
    public void setUp() throws Exception {
        // A real DetUtil is passed rather than a mock, so any work the processor hands to it runs
        // for real in these tests.
        DetUtil detUtil = new DetUtil();
        // One mock fills both of the last two constructor slots; it only records calls and returns
        // defaults, so nothing reported through it affects the assertions.
        MetricEvent captureSoftFailureEvent = Mockito.mock(MetricEvent.class);
        AmazonPackageLookup amazonPackageLookup = Mockito.mock(AmazonPackageLookup.class);
        // Any String argument maps to "com.example.CrashExample", so the friendly-name lookup
        // answers the same whatever package the processor asks about.
        Mockito.when(amazonPackageLookup.packageNameToAmazonFriendlyName(Mockito.isA(String.class))).thenReturn("com.example.CrashExample");
        // The two literal strings fill the device-type and dsn arguments; none of the asserted
        // output lines contain them.
        mJavaCrashArtifactProcessor = new JavaCrashArtifactProcessor(detUtil, "deviceType", "dsn", amazonPackageLookup, captureSoftFailureEvent, captureSoftFailureEvent);
    }

    @SmallTest
    public void testAddHeadersFromJavaCrash() throws Exception {
        // The header values written here are exactly what the assertions below expect to read
        // back, so any edit must be mirrored there.
        final StringBuilder crashFile = new StringBuilder();
        crashFile.append("Process: com.example.CrashExample\n");
        crashFile.append("Flags: 0x8be47\n");
        // The "v16777229" token in this line is the source of the expected "Version: 16777229"
        // output line.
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
        // getBytes() uses the platform default charset; the text is all ASCII, so the bytes are
        // the same under any common default.
        InputStream inputStream = new ByteArrayInputStream(crashFile.toString().getBytes());

        final Artifact artifact = Mockito.mock(Artifact.class);
        // The tag and creation time feed the CrashType and CrashTimeUTC lines; getInputStream is
        // left unstubbed because addHeaders receives the reader directly.
        Mockito.when(artifact.getTag()).thenReturn("data_app_crash");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);

        final StringWriter stringWriter = new StringWriter();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);
        // addHeaders pulls lines from the reader and writes into the StringWriter, whose buffer is
        // then inspected as one string.
        mJavaCrashArtifactProcessor.addHeaders(artifact, reader, stringWriter);

        // Fourteen pieces means 2 leading lines that are not checked plus the 12 asserted ones; no
        // stack-frame line is among them, so addHeaders writes header lines only.
        final String[] bodyStrings = stringWriter.getBuffer().toString().split("\n");
        assertEquals(14, bodyStrings.length);

        // Indices 0 and 1 are skipped, so whatever the processor writes first is left unchecked.
        int bodyStringIndex = 2;

        assertEquals(bodyStrings[bodyStringIndex++], "CrashTimeUTC: 1000");
        assertEquals(bodyStrings[bodyStringIndex++], "CrashType: data_app_crash");
        // Built from Build.VERSION.INCREMENTAL at run time, so the expectation holds on whichever
        // device or emulator runs the test.
        assertEquals(bodyStrings[bodyStringIndex++], "OsBuildNumber: " + Build.VERSION.INCREMENTAL);
        assertEquals(bodyStrings[bodyStringIndex++], "ContentType: JavaCrash");

        // The input header lines follow the four generated ones in their original order, with
        // Version inserted just before Package.
        assertEquals(bodyStrings[bodyStringIndex++], "Process: com.example.CrashExample");
        assertEquals(bodyStrings[bodyStringIndex++], "Flags: 0x8be47");
        assertEquals(bodyStrings[bodyStringIndex++], "Version: 16777229");
        assertEquals(bodyStrings[bodyStringIndex++], "Package: com.example.CrashExample v16777229 (1.0.0.0)");
        assertEquals(bodyStrings[bodyStringIndex++], "Build: Android/full_blah_crespo/crespo:4.0.3/IML74K/DDT#138:eng/test-keys");
        assertEquals(bodyStrings[bodyStringIndex++], "System-App: true");
        assertEquals(bodyStrings[bodyStringIndex++], "Uptime-Millis: 4201667");
        // The descriptor is compared as a literal 40-hex-digit string, so any change in the crash
        // text it is derived from or in how the processor derives it will fail this line.
        assertEquals(bodyStrings[bodyStringIndex++], "CrashDescriptor: 527f13fabe26a5d18140a17cf877666081be2f63");
    }

    /**
     * Uses the same crash text, the same stubs and the same 14 expected lines as
     * testAddHeadersFromJavaCrash, so the two tests pass or fail together.
     */
    @SmallTest
    public void testAddHeadersFromJavaCrashWithReplace() throws Exception {
        final StringBuilder crashFile = new StringBuilder();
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
        InputStream inputStream = new ByteArrayInputStream(crashFile.toString().getBytes());

        final Artifact artifact = Mockito.mock(Artifact.class);
        Mockito.when(artifact.getTag()).thenReturn("data_app_crash");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);

        final StringWriter stringWriter = new StringWriter();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);
        mJavaCrashArtifactProcessor.addHeaders(artifact, reader, stringWriter);

        final String[] bodyStrings = stringWriter.getBuffer().toString().split("\n");
        assertEquals(14, bodyStrings.length);

        int bodyStringIndex = 2;

        assertEquals(bodyStrings[bodyStringIndex++], "CrashTimeUTC: 1000");
        assertEquals(bodyStrings[bodyStringIndex++], "CrashType: data_app_crash");
        assertEquals(bodyStrings[bodyStringIndex++], "OsBuildNumber: " + Build.VERSION.INCREMENTAL);
        assertEquals(bodyStrings[bodyStringIndex++], "ContentType: JavaCrash");

        assertEquals(bodyStrings[bodyStringIndex++], "Process: com.example.CrashExample");
        assertEquals(bodyStrings[bodyStringIndex++], "Flags: 0x8be47");
        assertEquals(bodyStrings[bodyStringIndex++], "Version: 16777229");
        assertEquals(bodyStrings[bodyStringIndex++], "Package: com.example.CrashExample v16777229 (1.0.0.0)");
        assertEquals(bodyStrings[bodyStringIndex++], "Build: Android/full_blah_crespo/crespo:4.0.3/IML74K/DDT#138:eng/test-keys");
        assertEquals(bodyStrings[bodyStringIndex++], "System-App: true");

        // Uptime-Millis is echoed unchanged from the input header.
        assertEquals(bodyStrings[bodyStringIndex++], "Uptime-Millis: 4201667");
        // Same literal descriptor as the first test, which follows from the identical input.
        assertEquals(bodyStrings[bodyStringIndex++], "CrashDescriptor: 527f13fabe26a5d18140a17cf877666081be2f63");
    }

    /**
     * Exercises the full path, in which the processor opens the artifact's stream itself instead
     * of being handed a reader.
     */
    @SmallTest
    public void testConstructMessageFromJavaCrashEncryptsProperly() throws Exception {
        final StringBuilder crashFile = new StringBuilder();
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
        InputStream inputStream = new ByteArrayInputStream(crashFile.toString().getBytes());

        final Artifact artifact = Mockito.mock(Artifact.class);
        Mockito.when(artifact.getTag()).thenReturn("data_app_crash");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);
        // Stubbed here because processArtifact takes its input from the artifact; the
        // ByteArrayInputStream can be read through only once.
        Mockito.when(artifact.getInputStream()).thenReturn(inputStream);

        // Only substring checks are made. The first and third fragments occur only in stack
        // frames, "crespo" occurs only in the Build header, and "sqlite" occurs in both. Passing
        // therefore shows that the message carries the body text as well as the headers.
        String message = mJavaCrashArtifactProcessor.processArtifact(artifact);
        assertTrue(message.contains("kindle"));
        assertTrue(message.contains("sqlite"));
        assertTrue(message.contains("cms"));
        assertTrue(message.contains("crespo"));
    }

}
