/*
 * Checks that AnrArtifactProcessor.addHeaders turns the header block of an ANR dropbox entry into
 * crash-report header lines. setUp builds a fresh processor with a real DetUtil and mocks for the
 * package lookup and metrics. The single test feeds a fixed ANR dump and a mocked Artifact through
 * a BufferedReader, then compares each line written to a StringWriter against expected text. The
 * expected output mixes values from the Artifact (time and tag), lines copied or derived from the
 * dump's header block, and a fixed descriptor, so a change to any of these derivations makes the
 * test fail.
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

public class AnrArtifactProcessorTest extends AndroidTestCase {

	/**
	 * Rebuilt by setUp before each test method, so tests never share processor state.
	 */
	private AnrArtifactProcessor mAnrArtifactProcessor;
	
	@Override
	public void setUp() throws Exception {
		DetUtil detUtil = new DetUtil();
		// The same MetricEvent mock fills both metric-event constructor parameters; as a plain
		// Mockito mock, calls on it do nothing and nothing here verifies them.
		MetricEvent mockMetricEvent = Mockito.mock(MetricEvent.class);
		AmazonPackageLookup mockPackageLookup = Mockito.mock(AmazonPackageLookup.class);
		// Every String package name maps to the same friendly name, so the outcome does not depend
		// on which name the processor looks up.
		Mockito.when(
				mockPackageLookup.packageNameToAmazonFriendlyName(Mockito.isA(String.class)))
				.thenReturn("com.example.CrashExample");
		
		// The literal device type and DSN strings appear in none of the asserted lines, indices 2
		// to 13.
		mAnrArtifactProcessor = new AnrArtifactProcessor(
											detUtil, 
											"deviceType", 
											"dsn",
											mockPackageLookup, 
											mockMetricEvent, 
											mockMetricEvent);
	}
	
	@SmallTest
	public void testAddHeadersFromAnr() throws Exception {		
		// Large ANR file data
		StringBuilder sb = new StringBuilder();
		// The header block runs from here to the first blank line, and all six of its lines
		// reappear unchanged and in this order in the output.
		sb.append("Process: com.example.CrashExample\n");
		sb.append("hasForegroundActivities: false\n");
		sb.append("Flags: 0x8be4f\n");
		// The v16 token in this line is where the expected Version: 16 header comes from.
		sb.append("Package: com.amazon.client.metrics v16 (4.1.2-eng.builder.20130102.133612)\n");
		sb.append("Subject: Executing service com.example.CrashExample/.CrashExample\n");
		sb.append("Build: Android/full_walrus/walrus:4.1.2/JZO54K/eng.builder.20121231.125131:eng/test-keys\n");
		// This blank line ends the header block, and none of the CPU or thread-dump text after it
		// shows up as an output line, since the output has only 14 lines in all.
		sb.append("\n");
		sb.append("CPU usage from 8564ms to 0ms ago with 99% awake:\n");
		sb.append("  19% 1441/com.amazon.kindle.cms: 18% user + 0.5% kernel / faults: 2164 minor\n");
		sb.append("  15% 1518/com.amazon.avod: 13% user + 1.9% kernel / faults: 8434 minor 8 major\n");
		sb.append("  13% 276/surfaceflinger: 5% user + 8.6% kernel / faults: 4929 minor\n");
		sb.append("  13% 287/kinesis_service: 11% user + 1.9% kernel / faults: 2709 minor\n");
		sb.append("  12% 753/system_server: 9.9% user + 2.9% kernel / faults: 370 minor\n");
		sb.append("  0.9% 290/euclidservice: 0.5% user + 0.4% kernel / faults: 701 minor\n");
		sb.append("  1.8% 1561/com.amazon.cloud9: 1.4% user + 0.4% kernel / faults: 2693 minor\n");
		sb.append("  1.7% 1639/com.amazon.venezia: 1% user + 0.7% kernel / faults: 2700 minor\n");
		sb.append("  1.6% 1114/com.android.systemui: 1% user + 0.5% kernel / faults: 609 minor\n");
		sb.append("  1.2% 1304/com.blah.home: 0.9% user + 0.3% kernel / faults: 1002 minor\n");
		sb.append("  0.9% 279/mediaserver: 0% user + 0.9% kernel\n");
		sb.append("  0.9% 411/sensors.qcom: 0.2% user + 0.7% kernel\n");
		sb.append("  0.5% 277/zygote: 0.1% user + 0.4% kernel / faults: 237 minor\n");
		sb.append("  0.2% 1545/com.amazon.webapp: 0.1% user + 0.1% kernel / faults: 1865 minor\n");
		sb.append("  0.4% 5/kworker/u:0: 0% user + 0.4% kernel\n");
		sb.append("  0.4% 108/mmcqd/0: 0% user + 0.4% kernel\n");
		sb.append("  0.4% 115/kworker/u:3: 0% user + 0.4% kernel\n");
		sb.append("  0.3% 1568/com.amazon.dcp:OTAService: 0.1% user + 0.2% kernel / faults: 1209 minor\n");
		sb.append("  0.2% 1656/com.amazon.kindle: 0% user + 0.2% kernel / faults: 1161 minor\n");
		sb.append("  0.1% 118/kworker/0:2: 0% user + 0.1% kernel\n");
		sb.append("  0% 292/thermald: 0% user + 0% kernel\n");
		sb.append("  0.1% 298/mm-qcamera-daemon: 0% user + 0.1% kernel\n");
		sb.append("  0% 919/ksdioirqd/mmc1: 0% user + 0% kernel\n");
		sb.append("  0.1% 1182/com.android.phone: 0% user + 0.1% kernel / faults: 4 minor\n");
		sb.append("  0.1% 1368/android.process.acore: 0.1% user + 0% kernel / faults: 34 minor\n");
		sb.append(" +0% 1687/<pre-initialized>: 0% user + 0% kernel\n");
		sb.append(" +0% 1693/com.android.settings: 0% user + 0% kernel\n");
		sb.append(" +0% 1730/zygote: 0% user + 0% kernel\n");
		sb.append(" +0% 1737/zygote: 0% user + 0% kernel\n");
		sb.append("98% TOTAL: 56% user + 13% kernel + 28% iowait\n");
		sb.append("\n");
		sb.append("\n");
		sb.append("----- pid 1061 at 2013-01-02 21:55:14 -----\n");
	    sb.append("Cmd line: com.amazon.client.metrics\n");
	    sb.append("\n");
	    sb.append("DALVIK THREADS:\n");
	    sb.append("(mutexes: tll=0 tsl=0 tscl=0 ghl=0)\n");
	    sb.append("\n");
	    sb.append("\"main\" prio=5 tid=1 WAIT\n");
	    sb.append("  | group=\"main\" sCount=1 dsCount=0 obj=0x40c5a6a0 self=0x404021c0\n");
	    sb.append("  | sysTid=1061 nice=0 sched=0/0 cgrp=apps handle=1074331440\n");
	    sb.append("  | schedstat=( 0 0 0 ) utm=2 stm=5 core=0\n");
	    sb.append("  at java.lang.Object.wait(Native Method)\n");
	    sb.append("  - waiting on <0x40c5a770> (a java.lang.VMThread) held by tid=1 (main)\n");
	    sb.append("  at java.lang.Thread.parkFor(Thread.java:1231)\n");
	    sb.append("  at sun.misc.Unsafe.park(Unsafe.java:323)\n");
	    sb.append("  at java.util.concurrent.locks.LockSupport.park(LockSupport.java:157)\n");
	    sb.append("  at java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject.await(AbstractQueuedSynchronizer.java:2022)\n");
	    sb.append("  at com.amazon.dcp.settings.BackgroundSynchronizer.waitForInitialSync(BackgroundSynchronizer.java:149)\n");
	    sb.append("  at com.amazon.dcp.settings.SettingsCache.waitForInitialSyncImpl(SettingsCache.java:134)\n");
	    sb.append("  at com.amazon.dcp.settings.SettingsCache.waitForInitialSync(SettingsCache.java:116)\n");
	    sb.append("  at com.amazon.dcp.settings.SettingsCache.getValue(SettingsCache.java:158)\n");
	    sb.append("  at com.amazon.dcp.settings.SettingString.getValue(SettingString.java:36)\n");
	    sb.append("  at com.amazon.client.metrics.configuration.MetricsConfiguration.getEndpointIdentity(MetricsConfiguration.java:178)\n");
	    sb.append("  at com.amazon.client.metrics.AndroidMetricsServiceFactory.createTCommMetricsTransport(AndroidMetricsServiceFactory.java:100)\n");
	    sb.append("  at com.amazon.client.metrics.AndroidMetricsServiceFactory.createMetricsTransport(AndroidMetricsServiceFactory.java:77)\n");
	    sb.append("  at com.amazon.client.metrics.BaseMetricsServiceFactory.createMetricsService(BaseMetricsServiceFactory.java:152)\n");
	    sb.append("  at com.amazon.client.metrics.AndroidMetricsServiceAdapter.onCreate(AndroidMetricsServiceAdapter.java:129)\n");
	    sb.append("  at android.app.ActivityThread.handleCreateService(ActivityThread.java:2375)\n");
	    sb.append("  at android.app.ActivityThread.access$1600(ActivityThread.java:133)\n");
	    sb.append("  at android.app.ActivityThread$H.handleMessage(ActivityThread.java:1280)\n");
	    sb.append("  at android.os.Handler.dispatchMessage(Handler.java:99)\n");
	    sb.append("  at android.os.Looper.loop(Looper.java:137)\n");
	    sb.append("  at android.app.ActivityThread.main(ActivityThread.java:4803)\n");
	    sb.append("  at java.lang.reflect.Method.invokeNative(Native Method)\n");
	    sb.append("  at java.lang.reflect.Method.invoke(Method.java:511)\n");
	    sb.append("  at com.android.internal.os.ZygoteInit$MethodAndArgsCaller.run(ZygoteInit.java:789)\n");
	    sb.append("  at com.android.internal.os.ZygoteInit.main(ZygoteInit.java:556)\n");
	    sb.append("  at dalvik.system.NativeStart.main(Native Method)\n");
	    sb.append("\n");
	    sb.append("\"MetricsService\" prio=5 tid=12 NATIVE\n");
	    sb.append("  | group=\"main\" sCount=1 dsCount=0 obj=0x4179a0b0 self=0x5d1ac078\n");
	    sb.append("  | sysTid=1076 nice=0 sched=0/0 cgrp=apps handle=1551219776\n");
	    sb.append("  | schedstat=( 0 0 0 ) utm=0 stm=0 core=1\n");
	    sb.append("  #00  pc 0000da70  /system/lib/libc.so (epoll_wait+12)\n");
	    sb.append("  #01  pc 000145b1  /system/lib/libutils.so (android::Looper::pollInner(int)+96)\n");
	    sb.append("  #02  pc 00014819  /system/lib/libutils.so (android::Looper::pollOnce(int, int*, int*, void**)+104)\n");
	    sb.append("  #03  pc 00060207  /system/lib/libandroid_runtime.so (android::NativeMessageQueue::pollOnce(_JNIEnv*, int)+22)\n");
	    sb.append("  #04  pc 0001f330  /system/lib/libdvm.so (dvmPlatformInvoke+112)\n");
	    sb.append("  #05  pc 0004e079  /system/lib/libdvm.so (dvmCallJNIMethod(unsigned int const*, JValue*, Method const*, Thread*)+360)\n");
	    sb.append("  #06  pc 0003a289  /system/lib/libdvm.so (dvmCheckCallJNIMethod(unsigned int const*, JValue*, Method const*, Thread*)+8)\n");
	    sb.append("  #07  pc 000287e0  /system/lib/libdvm.so\n");
	    sb.append("  #08  pc 0002cfa8  /system/lib/libdvm.so (dvmInterpret(Thread*, Method const*, JValue*)+180)\n");
	    sb.append("  #09  pc 0005f695  /system/lib/libdvm.so (dvmCallMethodV(Thread*, Method const*, Object*, bool, JValue*, std::__va_list)+272)\n");
	    sb.append("  #10  pc 0005f6bf  /system/lib/libdvm.so (dvmCallMethod(Thread*, Method const*, Object*, JValue*, ...)+20)\n");
	    sb.append("  #11  pc 00054ae7  /system/lib/libdvm.so\n");
	    sb.append("  #12  pc 00012e70  /system/lib/libc.so (__thread_entry+48)\n");
	    sb.append("  #13  pc 000125c8  /system/lib/libc.so (pthread_create+172)\n");
	    sb.append("  at android.os.MessageQueue.nativePollOnce(Native Method)\n");
	    sb.append("  at android.os.MessageQueue.next(MessageQueue.java:125)\n");
	    sb.append("  at android.os.Looper.loop(Looper.java:124)\n");
	    sb.append("  at android.os.HandlerThread.run(HandlerThread.java:60)\n");
	    
	    // getBytes() uses the platform default charset; the text is plain ASCII, so the characters
	    // read back match the ones appended.
	    InputStream dropboxFile = new ByteArrayInputStream(sb.toString().getBytes());
	    
	    // Only the tag and creation time are stubbed, and they come back as CrashType and
	    // CrashTimeUTC; any other getter returns Mockito's default of null, 0 or false.
	    Artifact mockArtifact = Mockito.mock(Artifact.class);
	    Mockito.when(mockArtifact.getTag()).thenReturn("system_app_anr");
	    Mockito.when(mockArtifact.getCreationTimeUTCMillis()).thenReturn(1000L);
	    
		StringWriter writer = new StringWriter();
	    // The 1024-character buffer is much smaller than this input, which runs to several
	    // thousand characters.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(dropboxFile), 1024);
	    
	    mAnrArtifactProcessor.addHeaders(mockArtifact, reader, writer);
	    
	    String results = writer.getBuffer().toString();
	    // String.split drops trailing empty strings, so a newline after the last header adds no
	    // element to the count.
	    String[] bodyContents = results.split("\n");
	    
	    // The count must match exactly: two leading lines plus twelve headers make 14, so any
	    // added or missing header line fails here first.
	    assertEquals(14, bodyContents.length);
	    // Indices 0 and 1 are skipped, so their content is not asserted.
	    int currentLine = 2;
	    // Check all the headers exist
	    assertEquals(bodyContents[currentLine++], "CrashTimeUTC: 1000");
	    assertEquals(bodyContents[currentLine++], "CrashType: system_app_anr");
	    // Only the prefix is checked, so any build number value passes.
	    assertTrue(bodyContents[currentLine++].startsWith("OsBuildNumber: "));
	    // ContentType is JavaCrash for this system_app_anr input.
	    assertEquals(bodyContents[currentLine++], "ContentType: JavaCrash");
	    assertEquals(bodyContents[currentLine++], "Process: com.example.CrashExample");
	    assertEquals(bodyContents[currentLine++], "hasForegroundActivities: false");
	    assertEquals(bodyContents[currentLine++], "Flags: 0x8be4f");
	    // Version is taken from the v16 in the Package line and comes just before that line is
	    // copied through.
	    assertEquals(bodyContents[currentLine++], "Version: 16");
	    assertEquals(bodyContents[currentLine++], "Package: com.amazon.client.metrics v16 (4.1.2-eng.builder.20130102.133612)");
	    assertEquals(bodyContents[currentLine++], "Subject: Executing service com.example.CrashExample/.CrashExample");
	    assertEquals(bodyContents[currentLine++], "Build: Android/full_walrus/walrus:4.1.2/JZO54K/eng.builder.20121231.125131:eng/test-keys");
	    // The descriptor is compared as an exact 40-hex-digit string, so any change in what the
	    // processor computes for this input breaks this assertion.
	    assertEquals(bodyContents[currentLine++], "CrashDescriptor: 12d1f3042cf18982843bc7b099b116736e6cdd5b");
	}
}
