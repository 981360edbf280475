package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

/** Stand-in for the device framework's enterprise manager: hands out a container's manager. */
public class EnterpriseKnoxManager {
    private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        return new KnoxContainerManager(containerId);
    }
}
