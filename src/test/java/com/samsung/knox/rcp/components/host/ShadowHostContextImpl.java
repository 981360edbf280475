package com.samsung.knox.rcp.components.host;

import android.content.Intent;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowContextWrapper;

/**
 * Host wiring: the device framework's "persona" and "rcp" services, which Robolectric lacks, are
 * answered by their stand-ins for the application, activities and services alike. One process
 * stands for every user, so a broadcast sent to another user is recorded for the run to deliver
 * as that user, not delivered to the sending user.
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

    /** The system copies a broadcast as it is sent: a sender that reuses the intent changes no earlier one. */
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }

    @Implementation
    @Override
    protected void sendBroadcastAsUser(Intent intent, UserHandle user) {
        intent = new Intent(intent);
        // A negative id (all or current users) or the sender's own user goes through normal
        // delivery.
        if (user.getIdentifier() < 0 || user.getIdentifier() == UserHandle.myUserId()) {
            super.sendBroadcastAsUser(intent, user);
            return;
        }
        ShadowContextWrapper app = Shadow.extract(RuntimeEnvironment.getApplication());
        // Recorded in both lists, so tests that scan all broadcasts see it too. No receiver runs
        // for it.
        app.getBroadcastIntents().add(intent);
        app.getBroadcastIntentsForUser(user).add(intent);
    }
}
