package com.amazon.device.nos;

import android.content.ComponentName;

/**
 * Stand-in for the device's NOS client: the component to notify of a data transfer, and its
 * registration id.
 */
public class TransferCriteria {
    private final ComponentName mComponentName;
    private final int mRegistrationID;

    public TransferCriteria(ComponentName componentName, int registrationID) {
        mComponentName = componentName;
        mRegistrationID = registrationID;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public int getRegistrationID() {
        return mRegistrationID;
    }
}
