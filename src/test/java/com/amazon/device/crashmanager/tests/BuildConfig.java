package com.amazon.device.crashmanager.tests;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
