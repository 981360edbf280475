package com.sec.enterprise.knox.container;

/** Stand-in for the device framework's container manager: hands out the container's RCP policy. */
public class KnoxContainerManager {
    private final int mContainerId;

    public KnoxContainerManager(int containerId) {
        mContainerId = containerId;
    }

    public RCPPolicy getRCPPolicy() {
        return RCPPolicy.forContainer(mContainerId);
    }
}
