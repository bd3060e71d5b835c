package com.amazon.device.crashmanager;

import android.content.Intent;

/**
 * Observer of intents for the crash manager integration
 * tests, so that each observer can react to the intents
 * it is notified of.
 */
public interface IntentObserver {
    /**
     * Called by IntentRegistry.update on the caller's thread, with the registry's lock held.
     */
    public void notify(Intent intent);
}
