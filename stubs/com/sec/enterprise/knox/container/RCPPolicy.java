package com.sec.enterprise.knox.container;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device framework's RCP policy of one container. Moving files (and contacts) in
 * and out is allowed, as on a device with no policy set, until a run forbids it.
 */
public class RCPPolicy {
    private static final Map<Integer, RCPPolicy> sPolicies = new HashMap<Integer, RCPPolicy>();

    public boolean moveFilesToContainerAllowed = true;
    public boolean moveFilesToOwnerAllowed = true;

    public static synchronized RCPPolicy forContainer(int containerId) {
        RCPPolicy policy = sPolicies.get(containerId);
        if (policy == null) {
            policy = new RCPPolicy();
            sPolicies.put(containerId, policy);
        }
        return policy;
    }

    public static synchronized void reset() {
        sPolicies.clear();
    }

    public boolean isMoveFilesToContainerAllowed() {
        return moveFilesToContainerAllowed;
    }

    public boolean isMoveFilesToOwnerAllowed() {
        return moveFilesToOwnerAllowed;
    }
}
