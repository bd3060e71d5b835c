package com.amazon.device.crashmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;
import android.os.Looper;
import android.test.AndroidTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * The start example: plays the device's part around the app. It puts each file of the folder
 * named by -Dcrashes into the DropBox (tag: the file name up to its first '.'), boots, and runs
 * the services that the app starts. Run it with: mvn -B test -Dtest=CrashManagerDevice -Dcrashes=DIR
 */
public class CrashManagerDevice extends AndroidTestCase {

    public void testBoot() throws Exception {
        final Application application = (Application) getContext();
        final DropBoxManager dropBox = (DropBoxManager) application.getSystemService(Context.DROPBOX_SERVICE);
        final File[] crashFiles = new File(System.getProperty("crashes")).listFiles();
        Arrays.sort(crashFiles);
        for (File crashFile : crashFiles) {
            final String tag = crashFile.getName().split("\\.")[0];
            dropBox.addData(tag, Files.readAllBytes(crashFile.toPath()), DropBoxManager.IS_TEXT);
        }

        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            final Service service = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1).get();
            // An IntentService stops itself when its work is done.
            for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(100);
            }
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
