package com.amazon.device.nos;

import android.content.ComponentName;

/**
 * Stand-in for the device's network optimization service (NOS) client: a component registers its
 * transfer criteria, and NOS broadcasts ACTION_NOS_DATA_TRANSFER to it when a transfer may happen.
 */
public interface NetworkOptimizationManager {
    String ACTION_NOS_DATA_TRANSFER = "com.amazon.intent.action.NOS_DATA_TRANSFER";
    String EXTRA_RESULT_CODE = "extra_result_code";
    String EXTRA_DETAIL_CODE = "extra_detail_code";
    /** The result code that allows the transfer. */
    int RESULT_SUCCESS = 0;

    int register(TransferCriteria transferCriteria);

    void deregister(ComponentName componentName, int registrationID);

    void deregisterAll(ComponentName componentName);
}
