/*
 * Runs one upload pass for each timed-upload intent on the IntentService worker thread. It builds
 * one processor per kind of record and maps each record tag to its processor. It then drains a
 * DropBox source limited to the DropBox tags, followed by a RAM dump source; both keep their
 * indexes in one SharedPreferences store. Each report is posted as UTF-8 plain text to the URL
 * from the app's meta-data, and a refused or failed upload ends that source's loop at once. Every
 * metric event used here is a NullMetricEvent.
 */
package com.amazon.device.crashmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DropBoxManager;
import android.preference.PreferenceManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.NullMetricEvent;
import com.amazon.device.utils.DetUtil;
import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Uploads every new DropBox crash record, then every new RAM dump, as a crash report to the crash
 * server. Each source's index is saved after each uploaded report, so a failed upload is retried
 * by the next pass.
 */
public class CrashUploadService extends IntentService {
    public static final String ACTION_UPLOAD_CRASHES_TIMED = "ACTION_UPLOAD_CRASHES_TIMED";

    private static final String TAG = "CrashUploadService";
    private static final DPLogger log = new DPLogger(TAG);
    private static final String RAMDUMP_ROOT_PATH = "/ramdump";
    private static final String CRASH_UPLOAD_URL_KEY = "crash_upload_url";
    private static final String METRICS_PROGRAM = "CrashManager";

    /**
     * Count from the DropBox source in the latest pass, read through getNumOfCrashesUploaded.
     */
    private int mNumOfCrashesUploaded;

    public CrashUploadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only ACTION_UPLOAD_CRASHES_TIMED starts a pass; any other action is logged and dropped.
        if (!ACTION_UPLOAD_CRASHES_TIMED.equals(intent.getAction())) {
            log.warn("onHandleIntent", "Ignoring intent", "action", intent.getAction());
            return;
        }
        final DetUtil detUtil = new DetUtil();
        final AmazonPackageLookup packageLookup = new AmazonPackageLookup(getPackageManager());
        // The four crash processors share these two events, so their counters add up across record
        // kinds.
        final MetricEvent reportMetricEvent = new NullMetricEvent(METRICS_PROGRAM, "CrashReports");
        final MetricEvent softFailureMetricEvent = new NullMetricEvent(METRICS_PROGRAM, "SoftFailures");
        final JavaCrashArtifactProcessor javaCrashProcessor = new JavaCrashArtifactProcessor(detUtil,
                Build.MODEL, Build.SERIAL, packageLookup, reportMetricEvent, softFailureMetricEvent);
        final AnrArtifactProcessor anrProcessor = new AnrArtifactProcessor(detUtil,
                Build.MODEL, Build.SERIAL, packageLookup, reportMetricEvent, softFailureMetricEvent);
        final SmvArtifactProcessor smvProcessor = new SmvArtifactProcessor(detUtil,
                Build.MODEL, Build.SERIAL, packageLookup, reportMetricEvent, softFailureMetricEvent);
        final NativeCrashArtifactProcessor nativeCrashProcessor = new NativeCrashArtifactProcessor(detUtil,
                Build.MODEL, Build.SERIAL, packageLookup, reportMetricEvent, softFailureMetricEvent);
        final DiagnosticArtifactProcessor diagnosticProcessor =
                new DiagnosticArtifactProcessor(detUtil, Build.MODEL, Build.SERIAL);

        // Each Java crash tag ending in _anr goes to anrProcessor, each ending in _strictmode goes
        // to smvProcessor, and the rest go to javaCrashProcessor. For example, data_app_anr goes
        // to anrProcessor and data_app_crash goes to javaCrashProcessor.
        final Map<String, ArtifactProcessor> processors = new HashMap<String, ArtifactProcessor>();
        for (String tag : JavaCrashArtifactProcessor.JAVA_CRASH_ARTIFACT_TAGS) {
            processors.put(tag, tag.endsWith("_anr") ? anrProcessor
                    : tag.endsWith("_strictmode") ? smvProcessor : javaCrashProcessor);
        }
        for (String tag : NativeCrashArtifactProcessor.NATIVE_CRASH_ARTIFACT_TAGS) {
            processors.put(tag, nativeCrashProcessor);
        }
        for (String tag : DiagnosticArtifactProcessor.DIAGNOSTIC_ARTIFACT_TAGS) {
            processors.put(tag, diagnosticProcessor);
        }
        // The keys are copied before the RAM dump tag is added, so the DropBox source never
        // returns RAMDUMP_KMSG_LOG entries, while the map still routes that tag for the RAM dump
        // source.
        final Set<String> dropBoxTags = new HashSet<String>(processors.keySet());
        processors.put(RamDumpArtifactSource.RAMDUMP_KMSG_LOG_TAG,
                new RamDumpArtifactProcessor(detUtil, Build.MODEL, Build.SERIAL));

        final SettingsStore settingsStore =
                new SharedPreferencesSettingsStore(PreferenceManager.getDefaultSharedPreferences(this));
        final MetricEvent sourceMetricEvent = new NullMetricEvent(METRICS_PROGRAM, "ArtifactSources");
        final String uploadUrl = getUploadUrl();
        // DropBox runs first, then RAM dumps. Only the DropBox count is kept, and a stopped
        // DropBox loop does not keep the RAM dump source from running.
        mNumOfCrashesUploaded = uploadArtifacts(new DropBoxArtifactSource(
                (DropBoxManager) getSystemService(DROPBOX_SERVICE), settingsStore, dropBoxTags), processors,
                uploadUrl, sourceMetricEvent);
        uploadArtifacts(new RamDumpArtifactSource(RAMDUMP_ROOT_PATH, settingsStore), processors, uploadUrl,
                sourceMetricEvent);
        log.info("onHandleIntent", "Upload pass done", "uploaded", mNumOfCrashesUploaded);
    }

    /**
     * Number of DropBox crash reports uploaded by the last upload pass; its RAM dump reports are
     * uploaded too, but not counted here.
     */
    protected int getNumOfCrashesUploaded() {
        return mNumOfCrashesUploaded;
    }

    /**
     * The crash server's address: the application's crash_upload_url meta-data.
     */
    protected String getUploadUrl() {
        try {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(CRASH_UPLOAD_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // Without its own package info there is no URL, so null is returned.
            log.error("getUploadUrl", "Own package not found", "exception", e);
            return null;
        }
    }

    /**
     * @return the number of reports from this source that the crash server took
     */
    private int uploadArtifacts(ArtifactSource source, Map<String, ArtifactProcessor> processors,
            String uploadUrl, MetricEvent metricEvent) {
        int numOfUploaded = 0;
        Artifact artifact;
        // Each artifact is read, turned into a report and posted before the next one is fetched.
        while ((artifact = source.getNextArtifact(metricEvent)) != null) {
            try {
                final int responseCode = upload(uploadUrl, processors.get(artifact.getTag()).processArtifact(artifact));
                // Integer division accepts 200 to 299: for example, 204 gives 2 and passes, while
                // 302 or 500 stops the loop.
                if (responseCode / 100 != 2) {
                    log.error("uploadArtifacts", "Upload refused", "tag", artifact.getTag(), "response", responseCode);
                    // Returns without saving: the source's in-memory index already points at this
                    // artifact, but the stored index is still the one from the last accepted
                    // report, so this artifact is fetched again next pass.
                    return numOfUploaded;
                }
            } catch (IOException e) {
                log.error("uploadArtifacts", "Upload failed", "tag", artifact.getTag(), "exception", e);
                return numOfUploaded;
            }
            numOfUploaded++;
            source.saveCurrentIndex();
        }
        // Saved again after the loop because getNextArtifact may have moved past skipped entries
        // after the last upload. With nothing uploaded, this still records those skips.
        source.saveCurrentIndex();
        return numOfUploaded;
    }

    /**
     * Posts the report and returns the HTTP status. The connection is disconnected in every case,
     * and I/O errors go to the caller.
     */
    private static int upload(String uploadUrl, String report) throws IOException {
        final byte[] body = report.getBytes(StandardCharsets.UTF_8);
        final HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            connection.setDoOutput(true);
            // Fixed-length mode needs the exact byte count, which is why the text is encoded to
            // bytes first instead of using the string length.
            connection.setFixedLengthStreamingMode(body.length);
            final OutputStream output = connection.getOutputStream();
            try {
                output.write(body);
            } finally {
                output.close();
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
