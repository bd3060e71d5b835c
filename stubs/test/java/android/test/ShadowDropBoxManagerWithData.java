package android.test;

import android.os.DropBoxManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDropBoxManager;

/**
 * Part of the android.test stand-in: Robolectric's DropBoxManager shadow has only addText, so this
 * adds addData. Like addText, it stores the data as a text entry; each entry gets a time of its own,
 * as the shadow keeps one entry per millisecond.
 */
@Implements(DropBoxManager.class)
public class ShadowDropBoxManagerWithData extends ShadowDropBoxManager {
    private static long sLastTime;

    @Implementation
    protected void addData(String tag, byte[] data, int flags) {
        synchronized (ShadowDropBoxManagerWithData.class) {
            sLastTime = Math.max(System.currentTimeMillis(), sLastTime + 1);
            addData(tag, sLastTime, data);
        }
    }
}
