package com.amazon.device.nos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device's network optimization service itself. The network is always free here,
 * so a registration is answered at once with an ACTION_NOS_DATA_TRANSFER broadcast, result
 * RESULT_SUCCESS, to the registered component.
 */
public class NetworkOptimizationService implements NetworkOptimizationManager {
    private static final int DETAIL_NETWORK_AVAILABLE = 0;
    private static final Map<ComponentName, Set<Integer>> sRegistrations = new HashMap<ComponentName, Set<Integer>>();

    private final Context mContext;

    private NetworkOptimizationService(Context context) {
        mContext = context;
    }

    /**
     * The manager through which the given context talks to the service.
     */
    public static NetworkOptimizationManager getManager(Context context) {
        return new NetworkOptimizationService(context);
    }

    @Override
    public int register(TransferCriteria transferCriteria) {
        final ComponentName component = transferCriteria.getComponentName();
        synchronized (sRegistrations) {
            if (!sRegistrations.containsKey(component)) {
                sRegistrations.put(component, new HashSet<Integer>());
            }
            sRegistrations.get(component).add(transferCriteria.getRegistrationID());
        }
        mContext.sendBroadcast(new Intent(ACTION_NOS_DATA_TRANSFER).setComponent(component)
                .putExtra(EXTRA_RESULT_CODE, RESULT_SUCCESS)
                .putExtra(EXTRA_DETAIL_CODE, DETAIL_NETWORK_AVAILABLE));
        return transferCriteria.getRegistrationID();
    }

    @Override
    public void deregister(ComponentName componentName, int registrationID) {
        synchronized (sRegistrations) {
            if (sRegistrations.containsKey(componentName)) {
                sRegistrations.get(componentName).remove(registrationID);
            }
        }
    }

    @Override
    public void deregisterAll(ComponentName componentName) {
        synchronized (sRegistrations) {
            sRegistrations.remove(componentName);
        }
    }
}
