package com.samsung.knox.rcp.components.host;

import android.os.PersonaManager;
import android.os.RCPManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host wiring: the device framework's "persona" and "rcp" services, which Robolectric lacks, are
 * answered by their stand-ins for the application, activities and services alike.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if ("persona".equals(name)) {
            return new PersonaManager(RuntimeEnvironment.getApplication());
        }
        if ("rcp".equals(name)) {
            return new RCPManager(RuntimeEnvironment.getApplication());
        }
        return super.getSystemService(name);
    }
}
