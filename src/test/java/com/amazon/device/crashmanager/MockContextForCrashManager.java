/*
 * Test Context that routes startService calls for CrashUploadService to a registered
 * CrashManagerIntegrationTest instead of the system. It takes its package name from a wrapped real
 * context.
 */
package com.amazon.device.crashmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.test.mock.MockContext;

import com.amazon.dp.logger.DPLogger;

public class MockContextForCrashManager extends MockContext {
    private static final String TAG = "MockContextForCrashManager";

    private final DPLogger log = new DPLogger(TAG);
    private final Context mContext;

    private CrashManagerIntegrationTest mServiceInstance;

    public MockContextForCrashManager(Context context) {
        mContext = context;
    }

    /**
     * Until this is called, matching startService calls are dropped without forwarding.
     */
    public void setServiceInstance(final CrashManagerIntegrationTest serviceInstance) {
        mServiceInstance = serviceInstance;
    }

    @Override
    public ComponentName startService(Intent service) {
        // The intent must name an explicit component; getComponent() is used without a null check.
        final String className = service.getComponent().getClassName();
        if (className.equals(CrashUploadService.class.getName()) && mServiceInstance != null) {
            mServiceInstance.startService(service);
        }

        // Returned in every case, even when nothing was forwarded.
        return service.getComponent();
    }

    @Override
    public String getPackageName() {
        return mContext.getPackageName();
    }
}
