/*
 * Exercises SmvArtifactProcessor.addHeaders on two strict-mode violation reports held in memory
 * and checks the header text it writes. setUp builds a new processor for each test from a real
 * DetUtil, a mocked MetricEvent and a stubbed AmazonPackageLookup. Each test builds a report in a
 * StringBuilder, feeds it through a BufferedReader together with a mocked Artifact, and splits
 * what the StringWriter collected into lines. The assertions fix the line count, four headers
 * taken from the artifact, the headers copied from the report's first block, and a final
 * CrashDescriptor line; the first two output lines are left unchecked.
 */
package com.amazon.device.crashmanager;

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
 * AndroidTestCase runs setUp before each test method, so each test gets its own processor and the
 * two tests share no state.
 */
public class SmvArtifactProcessorTest extends AndroidTestCase {
    /**
     * Rebuilt in setUp; both tests call only addHeaders on it.
     */
    private SmvArtifactProcessor mSmvArtifactProcessor;

    @Override
    public void setUp() throws Exception {
        // A real DetUtil rather than a mock, so the processor runs against its actual behaviour.
        DetUtil detUtil = new DetUtil();
        // One MetricEvent mock is passed for both metric arguments of the constructor. Its methods
        // are unstubbed, so they do nothing and return Mockito defaults, and no metric call can
        // change the outcome of a test.
        MetricEvent metricEvent = Mockito.mock(MetricEvent.class);
        AmazonPackageLookup lookup = Mockito.mock(AmazonPackageLookup.class);
        // isA(String.class) matches any non-null String, so every such lookup returns this one
        // name, which equals the first Process header in both inputs. A null argument would not
        // match and would get Mockito's default of null.
        Mockito.when(lookup.packageNameToAmazonFriendlyName(Mockito.isA(String.class))).thenReturn("com.example.CrashExample");
        // The two literal strings passed here are not asserted anywhere below, so changing them
        // does not affect either test.
        mSmvArtifactProcessor = new SmvArtifactProcessor(detUtil, "deviceType", "dsn",
                lookup, metricEvent, metricEvent);
    }

    /**
     * Feeds a large report with two header blocks, each followed by a blank line and a long stack
     * trace, and expects only the first block's headers in the output.
     */
    @SmallTest
    public void testAddHeadersFromSmv() throws Exception {
        // Each appended line ends in a newline, so readLine on the reader gives back exactly these
        // lines.
        StringBuilder sb = new StringBuilder();
        // First header block: fifteen "Name: value" lines, all of which the assertions expect back
        // unchanged and in the same order.
        sb.append("DeviceType: A2X3YF2TXT154O\n");
        sb.append("DeviceSerialNumber: B01AE2002386000I\n");
        sb.append("SystemVersion: full_walrus-userdebug 4.1.2 JZO54K 00.05.055-L.0045547772_0-0-0-userdebug test-keys\n");
        sb.append("StartTime: 121225:051037\n");
        sb.append("EndTime: 121225:051037\n");
        sb.append("Process: com.example.CrashExample\n");
        sb.append("hasForegroundActivities: false\n");
        sb.append("Flags: 0x8be47\n");
        // This block already has a Version line and no Package line, so the output keeps this
        // Version as written and the line count leaves no room for an extra derived one.
        sb.append("Version: genx-4.1.99999.B_419999900\n");
        sb.append("Build: unknown\n");
        sb.append("System-App: true\n");
        sb.append("Uptime-Millis: 61139\n");
        sb.append("Loop-Violation-Number: 1\n");
        sb.append("Broadcast-Intent-Action: android.intent.action.MEDIA_MOUNTED\n");
        sb.append("Duration-Millis: 474\n");
        // The empty line ends the first header block; the expected line count shows that nothing
        // after it is copied as a header.
        sb.append("\n");
        // Stack trace with tab-indented frames. None of these frame lines appears among the
        // asserted output lines.
        sb.append("android.os.StrictMode$StrictModeDiskReadViolation: policy=135 violation=2\n");
        sb.append("\tat android.os.StrictMode$AndroidBlockGuardPolicy.onReadFromDisk(StrictMode.java:1107)\n");
        sb.append("\tat android.app.SharedPreferencesImpl.awaitLoadedLocked(SharedPreferencesImpl.java:184)\n");
        sb.append("\tat android.app.SharedPreferencesImpl.getString(SharedPreferencesImpl.java:204)\n");
        sb.append("\tat com.amazon.mas.client.resources.AndroidUpdateConfiguration.<init>(AndroidUpdateConfiguration.java:51)\n");
        sb.append("\tat java.lang.reflect.Constructor.constructNative(Native Method)\n");
        sb.append("\tat java.lang.reflect.Constructor.newInstance(Constructor.java:417)\n");
        sb.append("\tat com.google.inject.DefaultConstructionProxyFactory$1.newInstance(DefaultConstructionProxyFactory.java:81)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:85)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.FactoryProxy.get(FactoryProxy.java:56)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.inject(SingleParameterInjector.java:42)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.getAll(SingleParameterInjector.java:66)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:84)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.inject(SingleParameterInjector.java:42)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.getAll(SingleParameterInjector.java:66)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:84)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.FactoryProxy.get(FactoryProxy.java:56)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.inject(SingleParameterInjector.java:42)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.getAll(SingleParameterInjector.java:66)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:84)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.SingleFieldInjector.inject(SingleFieldInjector.java:56)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl.injectMembers(MembersInjectorImpl.java:99)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl$1.call(MembersInjectorImpl.java:76)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl$1.call(MembersInjectorImpl.java:74)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:804)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl.injectAndNotify(MembersInjectorImpl.java:74)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl.injectMembers(MembersInjectorImpl.java:61)\n");
        sb.append("\tat com.google.inject.InjectorImpl.injectMembers(InjectorImpl.java:726)\n");
        sb.append("\tat roboguice.receiver.RoboBroadcastReceiver.onReceive(RoboBroadcastReceiver.java:29)\n");
        sb.append("\tat android.app.ActivityThread.handleReceiver(ActivityThread.java:2232)\n");
        sb.append("\tat android.app.ActivityThread.access$1500(ActivityThread.java:133)\n");
        sb.append("\tat android.app.ActivityThread$H.handleMessage(ActivityThread.java:1274)\n");
        sb.append("\tat android.os.Handler.dispatchMessage(Handler.java:99)\n");
        sb.append("\tat android.os.Looper.loop(Looper.java:137)\n");
        sb.append("\tat android.app.ActivityThread.main(ActivityThread.java:4803)\n");
        sb.append("\tat java.lang.reflect.Method.invokeNative(Native Method)\n");
        sb.append("\tat java.lang.reflect.Method.invoke(Method.java:511)\n");
        sb.append("\tat com.android.internal.os.ZygoteInit$MethodAndArgsCaller.run(ZygoteInit.java:789)\n");
        sb.append("\tat com.android.internal.os.ZygoteInit.main(ZygoteInit.java:556)\n");
        sb.append("\tat dalvik.system.NativeStart.main(Native Method)\n");
        // A second report follows after another blank line. With 22 output lines in total there is
        // no room for any of its headers, so none of them may be written.
        sb.append("\n");
        sb.append("Process: com.amazon.venezia\n");
        sb.append("hasForegroundActivities: false\n");
        sb.append("Flags: 0x8be47\n");
        // A Package line with a v-prefixed number, the form that yields a derived Version line in
        // the small test. Here it sits in the ignored second block, so its number must not show up
        // in the output.
        sb.append("Package: com.example.CrashExample2 v419999900 (genx-4.1.99999.B_419999900)\n");
        sb.append("Build: unknown\n");
        sb.append("System-App: true\n");
        sb.append("Uptime-Millis: 61148\n");
        sb.append("Loop-Violation-Number: 2\n");
        sb.append("Broadcast-Intent-Action: android.intent.action.MEDIA_MOUNTED\n");
        sb.append("Duration-Millis: 465\n");
        sb.append("\n");
        sb.append("android.os.StrictMode$StrictModeDiskReadViolation: policy=135 violation=2\n");
        sb.append("\tat android.os.StrictMode$AndroidBlockGuardPolicy.onReadFromDisk(StrictMode.java:1107)\n");
        sb.append("\tat android.os.StrictMode.noteDiskRead(StrictMode.java:1871)\n");
        sb.append("\tat android.os.FileUtils.getFileStatus(FileUtils.java:88)\n");
        sb.append("\tat android.app.SharedPreferencesImpl.hasFileChangedUnexpectedly(SharedPreferencesImpl.java:159)\n");
        sb.append("\tat android.app.SharedPreferencesImpl.startReloadIfChangedUnexpectedly(SharedPreferencesImpl.java:141)\n");
        sb.append("\tat android.app.ContextImpl.getSharedPreferences(ContextImpl.java:863)\n");
        sb.append("\tat android.content.ContextWrapper.getSharedPreferences(ContextWrapper.java:155)\n");
        sb.append("\tat android.content.ContextWrapper.getSharedPreferences(ContextWrapper.java:155)\n");
        sb.append("\tat roboguice.inject.SharedPreferencesProvider.get(SharedPreferencesProvider.java:50)\n");
        sb.append("\tat roboguice.inject.SharedPreferencesProvider.get(SharedPreferencesProvider.java:29)\n");
        sb.append("\tat com.google.inject.BoundProviderFactory.get(BoundProviderFactory.java:58)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.inject(SingleParameterInjector.java:42)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.getAll(SingleParameterInjector.java:66)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:84)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.FactoryProxy.get(FactoryProxy.java:56)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.inject(SingleParameterInjector.java:42)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.getAll(SingleParameterInjector.java:66)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:84)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.FactoryProxy.get(FactoryProxy.java:56)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.inject(SingleParameterInjector.java:42)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.getAll(SingleParameterInjector.java:66)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:84)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.FactoryProxy.get(FactoryProxy.java:56)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.inject(SingleParameterInjector.java:42)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.getAll(SingleParameterInjector.java:66)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:84)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.FactoryProxy.get(FactoryProxy.java:56)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.inject(SingleParameterInjector.java:42)\n");
        sb.append("\tat com.google.inject.SingleParameterInjector.getAll(SingleParameterInjector.java:66)\n");
        sb.append("\tat com.google.inject.ConstructorInjector.construct(ConstructorInjector.java:84)\n");
        sb.append("\tat com.google.inject.ConstructorBindingImpl$Factory.get(ConstructorBindingImpl.java:111)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter$1.call(ProviderToInternalFactoryAdapter.java:45)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:811)\n");
        sb.append("\tat com.google.inject.ProviderToInternalFactoryAdapter.get(ProviderToInternalFactoryAdapter.java:42)\n");
        sb.append("\tat com.google.inject.Scopes$1$1.get(Scopes.java:54)\n");
        sb.append("\tat com.google.inject.InternalFactoryToProviderAdapter.get(InternalFactoryToProviderAdapter.java:48)\n");
        sb.append("\tat com.google.inject.SingleFieldInjector.inject(SingleFieldInjector.java:56)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl.injectMembers(MembersInjectorImpl.java:99)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl$1.call(MembersInjectorImpl.java:76)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl$1.call(MembersInjectorImpl.java:74)\n");
        sb.append("\tat com.google.inject.InjectorImpl.callInContext(InjectorImpl.java:804)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl.injectAndNotify(MembersInjectorImpl.java:74)\n");
        sb.append("\tat com.google.inject.MembersInjectorImpl.injectMembers(MembersInjectorImpl.java:61)\n");
        sb.append("\tat com.google.inject.InjectorImpl.injectMembers(InjectorImpl.java:726)\n");
        sb.append("\tat roboguice.receiver.RoboBroadcastReceiver.onReceive(RoboBroadcastReceiver.java:29)\n");
        sb.append("\tat android.app.ActivityThread.handleReceiver(ActivityThread.java:2232)\n");
        sb.append("\tat android.app.ActivityThread.access$1500(ActivityThread.java:133)\n");
        sb.append("\tat android.app.ActivityThread$H.handleMessage(ActivityThread.java:1274)\n");
        sb.append("\tat android.os.Handler.dispatchMessage(Handler.java:99)\n");
        sb.append("\tat android.os.Looper.loop(Looper.java:137)\n");
        sb.append("\tat android.app.ActivityThread.main(ActivityThread.java:4803)\n");
        sb.append("\tat java.lang.reflect.Method.invokeNative(Native Method)\n");
        sb.append("\tat java.lang.reflect.Method.invoke(Method.java:511)\n");
        sb.append("\tat com.android.internal.os.ZygoteInit$MethodAndArgsCaller.run(ZygoteInit.java:789)\n");
        sb.append("\tat com.android.internal.os.ZygoteInit.main(ZygoteInit.java:556)\n");
        sb.append("\tat dalvik.system.NativeStart.main(Native Method)\n");

        // getBytes uses the platform charset. The input is plain ASCII, so the bytes are the same
        // under any ASCII-compatible charset.
        InputStream inputStream = new ByteArrayInputStream(sb.toString().getBytes());
        // Only getTag and getCreationTimeUTCMillis are stubbed; they feed the CrashType and
        // CrashTimeUTC headers asserted below.
        Artifact artifact = Mockito.mock(Artifact.class);
        Mockito.when(artifact.getTag()).thenReturn("system_app_strictmode");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);
        // StringWriter keeps the output in memory so it can be split and inspected after the call.
        StringWriter writer = new StringWriter();
        // The 1024-character buffer is smaller than this report, so the reader must refill while
        // addHeaders reads. It still returns whole lines.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 1024);
        // Reads the report through bufferedReader and writes header text into writer. The test
        // inspects the result only through writer.
        mSmvArtifactProcessor.addHeaders(artifact, bufferedReader, writer);

        // split drops trailing empty strings, so a final newline in the output does not add an
        // empty last element to the count.
        String[] result = writer.getBuffer().toString().split("\n");

        // 22 = 2 unchecked leading lines + 4 headers from the artifact and processor + 15 copied
        // input headers + 1 CrashDescriptor line.
        assertEquals(22, result.length);

        int index = 2;
        // The value is the 1000L stubbed on the artifact, written as a plain number.
        assertEquals(result[index++], "CrashTimeUTC: 1000");
        // The value is the tag stubbed on the artifact, copied as is.
        assertEquals(result[index++], "CrashType: system_app_strictmode");
        // Only the prefix is checked, so the value after it can be anything without failing the
        // test.
        assertTrue(result[index++].startsWith("OsBuildNumber: "));
        // The last of the four fixed headers. The copied input headers follow it directly.
        assertEquals(result[index++], "ContentType: JavaCrash");

        // From here the input headers are expected unchanged and in input order, with nothing
        // placed between them.
        assertEquals(result[index++], "DeviceType: A2X3YF2TXT154O");
        assertEquals(result[index++], "DeviceSerialNumber: B01AE2002386000I");
        assertEquals(result[index++], "SystemVersion: full_walrus-userdebug 4.1.2 JZO54K 00.05.055-L.0045547772_0-0-0-userdebug test-keys");
        assertEquals(result[index++], "StartTime: 121225:051037");
        assertEquals(result[index++], "EndTime: 121225:051037");
        // This Process value is the same string the lookup stub returns.
        assertEquals(result[index++], "Process: com.example.CrashExample");
        assertEquals(result[index++], "hasForegroundActivities: false");
        assertEquals(result[index++], "Flags: 0x8be47");
        assertEquals(result[index++], "Version: genx-4.1.99999.B_419999900");
        assertEquals(result[index++], "Build: unknown");
        assertEquals(result[index++], "System-App: true");
        assertEquals(result[index++], "Uptime-Millis: 61139");
        assertEquals(result[index++], "Loop-Violation-Number: 1");
        assertEquals(result[index++], "Broadcast-Intent-Action: android.intent.action.MEDIA_MOUNTED");
        // Last copied header, the one just before the blank line. The next output line must be the
        // descriptor.
        assertEquals(result[index++], "Duration-Millis: 474");
        // This expected value follows SmvArtifactProcessor's descriptor rule for this exact input.
        // Editing the input or how the descriptor is built means this string must be updated.
        assertEquals(result[index++], "CrashDescriptor: 759055982b49fe4995459bda8392697683fbb476");
    }

    /**
     * Feeds a one-block report whose Package line produces a derived Version header, followed by a
     * short space-indented trace and a closing blank line.
     */
    @SmallTest
    public void testAddHeadersFromSmallSmv() throws Exception {
        // Unlike the large test, this report has no DeviceType, SystemVersion or time headers and
        // no Version line of its own.
        StringBuilder sb = new StringBuilder();
        sb.append("Process: com.example.CrashExample\n");
        sb.append("hasForegroundActivities: true\n");
        sb.append("Flags: 0x8be45\n");
        // The token after "v" in this line, 1, becomes the Version header. That header is expected
        // just before this Package line in the output.
        sb.append("Package: com.example.CrashExample v1 (1.0)\n");
        // The Build value and its newline are appended in two calls. The reader still sees one
        // line, which matches the single Build line asserted.
        sb.append("Build: Android/full_walrus/walrus:4.1.2/JZO54K/eng.builder.20121231.125131:eng/test-keys");
        sb.append("\n");
        sb.append("System-App: true\n");
        sb.append("Uptime-Millis: 1794932\n");
        // Last of the eight input header lines; the blank line after it ends the block.
        sb.append("Instance-Count: 2\n");
        sb.append("\n");
        // The trace frame below is indented with spaces instead of a tab, and a trailing blank
        // line ends the report.
        sb.append("android.os.StrictMode$InstanceCountViolation: class com.example.CrashExample; instances=2; limit=1\n");
        sb.append("        at android.os.StrictMode.setClassInstanceLimit(StrictMode.java:1)\n");
        sb.append("\n");

        InputStream inputStream = new ByteArrayInputStream(sb.toString().getBytes());
        // Same tag and creation time as the large test, so the four fixed headers are expected to
        // match as well.
        Artifact artifact = Mockito.mock(Artifact.class);
        Mockito.when(artifact.getTag()).thenReturn("system_app_strictmode");
        Mockito.when(artifact.getCreationTimeUTCMillis()).thenReturn(1000L);
        StringWriter writer = new StringWriter();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 1024);
        mSmvArtifactProcessor.addHeaders(artifact, bufferedReader, writer);

        // split drops the trailing empty strings from the final newlines, as in the large test.
        String[] result = writer.getBuffer().toString().split("\n");

        // 16 = 2 unchecked lines + 4 fixed headers + 8 copied input headers + 1 derived Version
        // line + 1 CrashDescriptor line.
        assertEquals(16, result.length);

        // As before, the first two output lines are skipped.
        int index = 2;
        assertEquals(result[index++], "CrashTimeUTC: 1000");
        assertEquals(result[index++], "CrashType: system_app_strictmode");
        assertTrue(result[index++].startsWith("OsBuildNumber: "));
        assertEquals(result[index++], "ContentType: JavaCrash");

        // Copied headers start right after ContentType, as in the large test.
        assertEquals(result[index++], "Process: com.example.CrashExample");
        assertEquals(result[index++], "hasForegroundActivities: true");
        assertEquals(result[index++], "Flags: 0x8be45");
        // The derived Version line comes before the Package line it was taken from, not after it.
        // It is the only line in this run of headers that the input lacks.
        assertEquals(result[index++], "Version: 1");
        // The Package line itself is still copied unchanged after the derived Version.
        assertEquals(result[index++], "Package: com.example.CrashExample v1 (1.0)");
        // Appears as one line even though the input built it with two append calls.
        assertEquals(result[index++], "Build: Android/full_walrus/walrus:4.1.2/JZO54K/eng.builder.20121231.125131:eng/test-keys");
        assertEquals(result[index++], "System-App: true");
        assertEquals(result[index++], "Uptime-Millis: 1794932");
        // Instance-Count is the last header before the blank line. The trace line after it is not
        // among the asserted headers.
        assertEquals(result[index++], "Instance-Count: 2");
        // This expected value follows SmvArtifactProcessor's descriptor rule for this small input.
        // Editing the input or how the descriptor is built means this string must be updated.
        assertEquals(result[index++], "CrashDescriptor: f5eacc83873e96f7cd91e25d7c5e7bca51d600a7");
    }
}
