package android.test;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Stand-in for the platform's android.test.ServiceTestCase: creates the service once, on the
 * first start, hands every started intent to its onStartCommand, and destroys it at tearDown.
 */
public class ServiceTestCase<T extends Service> extends AndroidTestCase {
    private final Class<T> mServiceClass;
    private T mService;
    private int mStartId;

    public ServiceTestCase(Class<T> serviceClass) {
        mServiceClass = serviceClass;
    }

    protected synchronized void startService(Intent intent) {
        if (mService == null) {
            mService = Robolectric.buildService(mServiceClass).create().get();
        }
        mService.onStartCommand(intent, 0, ++mStartId);
    }

    /** Shuts down the service that the test started, as the platform's tearDown does. */
    @Override
    protected void tearDown() throws Exception {
        if (mService != null) {
            mService.onDestroy();
            mService = null;
        }
        super.tearDown();
    }

    public T getService() {
        return mService;
    }
}
