package android.content.pm;

import android.content.Context;
import android.os.PersonaManager;

/**
 * Stand-in for the device framework's AbstractPersonaObserver: registers itself with the
 * PersonaManager stand-in, which calls it when its container's state changes.
 */
public abstract class AbstractPersonaObserver {
    private final int mPersonaId;

    public AbstractPersonaObserver(Context context, int personaId, int flags) {
        mPersonaId = personaId;
        PersonaManager.registerObserver(this);
    }

    public int getPersonaId() {
        return mPersonaId;
    }

    public void unregisterPersonaObserver() {
        PersonaManager.unregisterObserver(this);
    }

    public abstract void onStateChange(PersonaState state, PersonaState previous);

    public abstract void onKeyGuardStateChanged(boolean isShowing);

    public abstract void onSessionExpired();
}
