package com.amazon.device.crashmanager;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registry of intent observers for the crash manager integ test.
 * Every registered observer is notified of each intent passed to update.
 */
public class IntentRegistry {
    /**
     * Static, so it is shared by every test in the process. Observers stay registered until
     * cleanup.
     */
    private static List<IntentObserver> observers =
            Collections.synchronizedList(new ArrayList<IntentObserver>());

    /**
     * Used to notify all observers of the update to the Intent
     */
    public static void update(Intent intent) {
       // Iterating a synchronized list needs an explicit lock on it. Adds and clears from other
       // threads wait until all observers have been notified.
       synchronized(observers) {
           for (IntentObserver observer: observers) {
               observer.notify(intent);
           }
       }
    }

    public static void addIntentObserver(IntentObserver intentObserver) {
        // Duplicates are kept, so an observer added twice is notified twice per update.
        observers.add(intentObserver);
    }

    /**
     * Cleans up list of observers
     */
    public static void cleanup() {
        observers.clear();
    }
}
