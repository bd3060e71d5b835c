package com.amazon.device.crashmanager;

import android.content.pm.PackageManager;

/**
 * Gives the friendly name of an installed package: its application label.
 */
public class AmazonPackageLookup {
    private final PackageManager mPackageManager;

    public AmazonPackageLookup(PackageManager packageManager) {
        mPackageManager = packageManager;
    }

    /**
     * Returns the application's label, or the name itself when no such package is installed.
     */
    public String packageNameToAmazonFriendlyName(String packageName) {
        try {
            return mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
