package android.test;

import android.content.Context;

import junit.framework.TestCase;

import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the platform's android.test.AndroidTestCase, which android-all lacks: a JUnit 3
 * TestCase run under Robolectric, whose Context is the Robolectric application.
 */
@RunWith(JUnit3RobolectricTestRunner.class)
public class AndroidTestCase extends TestCase {
    // Set when the test is created, inside the sandbox, so a setUp that skips super has it too.
    protected Context mContext = RuntimeEnvironment.getApplication();

    public Context getContext() {
        return mContext;
    }
}
