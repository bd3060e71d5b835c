package com.amazon.device.crashmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

/**
 * The receiver on the Robolectric application, with the NOS stand-in that the app finds itself.
 */
public class CrashManagerBroadcastReceiverNosTest extends AndroidTestCase {

    @SmallTest
    public void testBootRegistersAndNosTransferStartsUpload() {
        new CrashManagerBroadcastReceiver().onReceive(getContext(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // NOS answers the registration with a broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf((Application) getContext()).getNextStartedService();
        assertEquals(CrashUploadService.class.getName(), started.getComponent().getClassName());
        assertEquals(CrashUploadService.ACTION_UPLOAD_CRASHES_TIMED, started.getAction());
    }

    @SmallTest
    public void testTransferNotAllowedStartsNothing() {
        Intent transfer = new Intent("com.amazon.intent.action.NOS_DATA_TRANSFER");
        transfer.putExtra("extra_result_code", 1);
        new CrashManagerBroadcastReceiver().onReceive(getContext(), transfer);

        assertNull(shadowOf((Application) getContext()).getNextStartedService());
    }
}
