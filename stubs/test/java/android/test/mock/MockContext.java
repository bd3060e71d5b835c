package android.test.mock;

import android.content.ContextWrapper;

/**
 * Stand-in for the platform's android.test.mock.MockContext: a Context that answers nothing
 * (every call not overridden fails), so a test sees each Context method that code uses.
 */
public class MockContext extends ContextWrapper {
    public MockContext() {
        super(null);
    }
}
