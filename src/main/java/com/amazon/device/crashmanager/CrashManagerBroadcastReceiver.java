/*
 * Handles two broadcasts and ignores any other action. On boot-completed it registers this
 * receiver, with a fixed id, as a TransferCriteria with NOS. On the NOS data-transfer broadcast it
 * starts CrashUploadService with the timed-upload action when the result code is success, or
 * whatever the result when the receiver was built to upload on any result. A manager given through
 * setNetworkOptimizationManager is used for the registration in place of the one from
 * NetworkOptimizationService.
 */
package com.amazon.device.crashmanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.nos.NetworkOptimizationManager;
import com.amazon.device.nos.NetworkOptimizationService;
import com.amazon.device.nos.TransferCriteria;
import com.amazon.dp.logger.DPLogger;

/**
 * After boot, registers with the network optimization service (NOS); when NOS says a data
 * transfer may happen, starts the crash upload pass.
 */
public class CrashManagerBroadcastReceiver extends BroadcastReceiver {
    private static final DPLogger log = new DPLogger("CrashManagerBroadcastReceiver");
    /**
     * Id sent along with this receiver's component in the TransferCriteria registered at boot.
     */
    private static final int NOS_REGISTRATION_ID = 1;

    /**
     * The no-argument constructor sets this to false, so then only RESULT_SUCCESS starts an
     * upload.
     */
    private final boolean mUploadOnAnyTransferResult;
    private NetworkOptimizationManager mNetworkOptimizationManager;

    public CrashManagerBroadcastReceiver() {
        this(false);
    }

    /**
     * @param uploadOnAnyTransferResult start the upload pass whatever result NOS gives
     */
    public CrashManagerBroadcastReceiver(boolean uploadOnAnyTransferResult) {
        mUploadOnAnyTransferResult = uploadOnAnyTransferResult;
    }

    /**
     * When set, this is used at boot instead of NetworkOptimizationService.getManager; when left
     * null, the manager comes from the context.
     */
    public void setNetworkOptimizationManager(NetworkOptimizationManager networkOptimizationManager) {
        mNetworkOptimizationManager = networkOptimizationManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final NetworkOptimizationManager manager = mNetworkOptimizationManager != null
                    ? mNetworkOptimizationManager : NetworkOptimizationService.getManager(context);
            manager.register(new TransferCriteria(
                    new ComponentName(context, CrashManagerBroadcastReceiver.class), NOS_REGISTRATION_ID));
        } else if (NetworkOptimizationManager.ACTION_NOS_DATA_TRANSFER.equals(intent.getAction())) {
            // A missing result extra reads as -1; with mUploadOnAnyTransferResult set, even that
            // starts the upload.
            final int resultCode = intent.getIntExtra(NetworkOptimizationManager.EXTRA_RESULT_CODE, -1);
            if (resultCode == NetworkOptimizationManager.RESULT_SUCCESS || mUploadOnAnyTransferResult) {
                context.startService(new Intent(context, CrashUploadService.class)
                        .setAction(CrashUploadService.ACTION_UPLOAD_CRASHES_TIMED));
            } else {
                // No upload is started; the result and detail codes are logged, with -1 for a
                // missing extra.
                log.info("onReceive", "No transfer now", "result code", resultCode,
                        "detail code", intent.getIntExtra(NetworkOptimizationManager.EXTRA_DETAIL_CODE, -1));
            }
        }
    }
}
